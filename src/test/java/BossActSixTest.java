import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossActSixTest {

    @Test
    public void bossRisesShootsAndSinksWhenBothSwitchesArePressedBeforeTheSign() throws Exception {
        Level.toAct(6);
        short[] player = Level.player();
        short[] boss = Level.sprite(16);
        int hiddenY = boss[2];

        // The first switch, a jump over the second, and the sign: the boss rises but stays, as
        // only one switch is down.
        Level.steerTo(3297);
        assertEquals(1, Phone.get("triggerTimer"));
        Level.hold(Phone.RIGHT);
        Phone.await(() -> Level.speed() >= 40);
        Level.jumpTo(3425, () -> false);
        Level.steerTo(3425);
        Phone.await(() -> boss[9] >= 46);
        Phone.await(() -> Level.state() == 1);
        assertTrue(boss[2] < hiddenY);
        assertEquals(1, Phone.get("triggerTimer"));

        // Its shots fly left from in front of it and hit the player standing in their way.
        Level.steerTo(3470, () -> (Boolean) Phone.get("alertActive"));
        assertTrue((Integer) Phone.get("alertX") < boss[1]);
        Level.steerTo(3470, () -> player[20] == 0);
        Phone.await(() -> player[20] == 0);
        assertEquals(2, player[22]);

        // Back onto the second switch by the sign, in one jump while the hit still shields the
        // player: it sinks and the act ends.
        Level.jumpTo(3398, () -> false);
        Phone.await(() -> boss[3] == 4);
        Phone.awaitState(14);
        assertEquals(0, player[20]);
    }
}
