import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnergyTest {

    @Test
    public void itemGivesTheJetJumpWhichSpendsTheChargeAndAFoeTakesTheLastLife() throws Exception {
        Level.toAct(1);
        short[] player = Level.player();
        assertEquals(1, player[20]);
        assertEquals(0, player[19] & 1);

        // Items are taken by landing on them.
        Level.steerTo(110, () -> player[22] != 0);
        Level.jumpTo(150, () -> false);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("textStrings"))[187], Phone.caption());
        Level.dismiss();
        assertEquals(1, player[19] & 1);

        // Up twice within 300 ms: the second press adds 256 more upward speed in the air and
        // spends the charge.
        Level.steerTo(150, () -> player[22] != 0);
        int ground = player[2];
        GameCanvas.instance.keyPressed(Phone.UP);
        Phone.await(() -> (Boolean) Phone.get("airborne"));
        GameCanvas.instance.keyReleased(Phone.UP);
        GameCanvas.instance.keyPressed(Phone.UP);
        GameCanvas.instance.keyReleased(Phone.UP);
        Phone.await(() -> player[20] == 0);
        assertEquals(12, player[3]);
        int top = ground;
        while ((Boolean) Phone.get("airborne")) {
            top = Math.min(top, player[2]);
            Thread.sleep(10);
        }
        // A plain jump rises about 75 pixels.
        assertTrue(top < ground - 120);

        // Past the spring, over the booster, and into the foe patrolling before the exit.
        Level.steerTo(270, () -> player[22] != 0);
        Level.hold(Phone.RIGHT);
        Phone.await(() -> Level.speed() >= 40);
        Level.jumpTo(400, () -> false);
        Level.steerTo(430, () -> player[22] != 0);
        Phone.await(() -> player[20] < 0);
        assertEquals(2, player[22]);
        assertEquals(1, ((int[][]) Phone.get("levelTable"))[1][6]);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("textStrings"))[94], Phone.caption());
        Level.dismiss();
        Phone.awaitState(13);
    }
}
