import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnergyTest {

    private static int held;

    private static short[] player() throws Exception {
        return ((short[][]) Phone.get("sprites"))[0];
    }

    private static int state() throws Exception {
        return (Integer) Phone.get("state");
    }

    private static int speed() throws Exception {
        return (Integer) Phone.get("encodeIndex");
    }

    /** Closes the message on screen once a key counts (after about 400 ms), as a player would. */
    private static void dismiss() throws Exception {
        Thread.sleep(400);
        Phone.press(Phone.FIRE);
        held = 0;
        Phone.await(() -> state() != 16);
    }

    /**
     * New game, then from the world map into the act, as FIRE on its node does; past the
     * countdown.
     */
    private static void toAct(int act) throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.awaitState(16);
        dismiss();
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("alertTimer") <= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(9);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        Phone.set("currentLevel", act);
        Phone.press(Phone.FIRE);
        Phone.awaitState(1);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("alertTimer") <= 0);
    }

    /** Keeps one key down, as a thumb on the keypad does. */
    private static void hold(int key) throws Exception {
        if (held == key) {
            return;
        }
        if (held != 0) {
            GameCanvas.instance.keyReleased(held);
        }
        held = key;
        if (key != 0) {
            GameCanvas.instance.keyPressed(key);
        }
    }

    /**
     * Runs to x and stops there, steering with LEFT and RIGHT (the player keeps any speed); a hit
     * ends the run.
     */
    private static void steerTo(int x) throws Exception {
        for (int i = 0; i < 400 && player()[22] == 0; i++) {
            int distance = x - player()[1];
            if (Math.abs(distance) < 6 && Math.abs(speed()) < 16) {
                break;
            }
            int wanted = Integer.signum(distance)
                    * Math.max(24, Math.min(96, Math.abs(distance) * 2));
            hold(speed() < wanted - 8 ? Phone.RIGHT : speed() > wanted + 8 ? Phone.LEFT : 0);
            Thread.sleep(30);
        }
        hold(0);
    }

    /** Jumps and steers in the air to come down at x. */
    private static void jumpTo(int x) throws Exception {
        hold(Phone.UP);
        Phone.await(() -> (Boolean) Phone.get("airborne"));
        for (int i = 0; i < 100 && ((Boolean) Phone.get("airborne") || i < 5); i++) {
            int wanted = Math.max(-128, Math.min(128, (x - player()[1]) * 3));
            hold(speed() < wanted - 8 ? Phone.RIGHT : speed() > wanted + 8 ? Phone.LEFT : 0);
            Thread.sleep(20);
        }
        hold(0);
    }

    @Test
    public void itemGivesTheJetJumpWhichSpendsTheChargeAndAFoeTakesTheLastLife() throws Exception {
        toAct(1);
        short[] player = player();
        assertEquals(1, player[20]);
        assertEquals(0, player[19] & 1);

        // Items are taken by landing on them.
        steerTo(110);
        jumpTo(150);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("fontGlyphs"))[187], Phone.get("captionText"));
        dismiss();
        assertEquals(1, player[19] & 1);

        // Up twice within 300 ms: the second press adds 256 more upward speed in the air and
        // spends the charge.
        steerTo(150);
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
        steerTo(270);
        hold(Phone.RIGHT);
        Phone.await(() -> speed() >= 40);
        jumpTo(400);
        steerTo(430);
        Phone.await(() -> player[20] < 0);
        assertEquals(2, player[22]);
        assertEquals(1, ((int[][]) Phone.get("levelTable"))[1][6]);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("fontGlyphs"))[94], Phone.get("captionText"));
        dismiss();
        Phone.awaitState(13);
    }
}
