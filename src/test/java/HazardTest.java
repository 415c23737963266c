import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {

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
    public void deadlyWaterTakesEveryLifeAndTheActEndsOnTheMap() throws Exception {
        toAct(2);
        short[] player = player();
        assertEquals(1, player[20]);

        // Over the foe standing before the pool, then into the water.
        steerTo(400);
        hold(Phone.RIGHT);
        Phone.await(() -> speed() >= 40);
        jumpTo(530);
        assertEquals(1, player[20]);
        int ground = player[2];
        steerTo(565);
        Phone.await(() -> player[20] < 0);
        assertTrue(player[2] > ground);
        assertEquals(2, player[22]);
        assertEquals(1, ((int[][]) Phone.get("levelTable"))[2][6]);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("fontGlyphs"))[94], Phone.get("captionText"));
        dismiss();
        Phone.awaitState(13);
    }
}
