import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossActThreeTest {

    @Test
    public void bossRisesStrikesWhereThePlayerStoodAndSinksAfterThreeStomps() throws Exception {
        Level.toAct(3);
        short[] player = Level.player();
        short[] boss = Level.sprite(13);
        // Hidden under the ground: a box of no height.
        assertEquals(0, boss[9]);
        int hiddenY = boss[2];

        // The door sign before it starts the scene in which the boss rises.
        Level.steerTo(540);
        Phone.await(() -> boss[9] >= 46);
        Phone.await(() -> Level.state() == 1);
        assertTrue(boss[2] < hiddenY);
        assertEquals(3, boss[13]);

        // It aims at the spot where the player stands, then strikes it.
        Phone.await(() -> boss[3] == 5);
        assertTrue(Math.abs(player[1] - 19 - (Integer) Phone.get("alertX")) <= 2);
        Phone.await(() -> player[20] == 0);
        assertEquals(2, boss[3]);
        assertEquals(2, player[22]);

        // Three stomps from above; the last one sinks it and the act ends.
        for (int hits = 3; hits > 0; hits--) {
            Level.steerTo(600);
            final int left = hits;
            Level.jumpTo(690, () -> boss[13] < left);
            Phone.await(() -> boss[13] < left || !(Boolean) Phone.get("airborne"));
            assertEquals(hits - 1, boss[13]);
        }
        assertEquals(4, boss[3]);
        Phone.awaitState(14);
        assertEquals(0, player[20]);
    }
}
