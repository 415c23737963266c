import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossActNineTest {

    @Test
    public void bossWalksOntoThePlayerAndBurstsAfterThreeSwitchedHitsFromTheTrigger() throws Exception {
        Level.toAct(9);
        short[] player = Level.player();
        short[] boss = Level.sprite(17);
        short[] trigger = Level.sprite(20);
        short[] button = Level.sprite(23);
        int start = boss[1];
        assertEquals(3, boss[13]);

        // The item on the way adds a life.
        Level.steerTo(660);
        Level.jumpTo(615, () -> false);
        Phone.awaitState(16);
        Level.dismiss();
        assertEquals(2, player[20]);

        // The button arms the trigger, and the trigger hits the boss.
        Phone.Condition armed = () -> (Integer) Phone.get("triggerTimer") > 0;
        Level.steerTo(button[1] - 24, armed);
        Level.steerTo(trigger[1] + 8, () -> boss[13] == 2);

        // Running on into the boss costs a life.
        Level.steerTo(boss[1] + 40, () -> player[22] != 0);
        Phone.await(() -> player[20] == 1);
        assertEquals(2, player[22]);

        // It turns to the player and walks toward it; the button and trigger hit it twice more,
        // and the last hit bursts it and ends the act.
        Level.steerTo(button[1] - 24, armed);
        Level.steerTo(trigger[1] + 8, () -> boss[13] == 1);
        Phone.await(() -> boss[1] > start);
        Level.steerTo(button[1] - 24, armed);
        Level.steerTo(trigger[1] + 8, () -> boss[13] == 0);
        // It bursts: state 4, ten bursts, then the results.
        Phone.await(() -> boss[3] == 4);
        assertEquals(0, boss[13]);
        Phone.awaitState(14);
        assertEquals(1, player[20]);
    }
}
