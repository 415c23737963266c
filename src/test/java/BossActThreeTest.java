import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossActThreeTest {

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

    /**
     * Phone.toMainMenu, also answering the "press a key to continue" prompt that the game raises
     * when the phone hides its canvas while it starts (a repeated setCurrent does that).
     */
    private static void toMainMenu() throws Exception {
        Phone.start();
        Phone.await(() -> state() == 4 || state() == 11 || (Boolean) Phone.get("busy2"));
        if ((Boolean) Phone.get("busy2")) {
            dismiss();
            Phone.await(() -> state() == 4 || state() == 11);
        }
        if (state() == 4) {
            Phone.press(Phone.FIRE);
        }
        Phone.awaitState(2);
        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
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
        toMainMenu();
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

    /** Runs to x and stops there, steering with LEFT and RIGHT (the player keeps any speed). */
    private static void steerTo(int x) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (state() == 16) {
                dismiss();
            }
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

    /** Jumps and steers in the air toward x until the player lands or done holds. */
    private static void jumpTo(int x, Phone.Condition done) throws Exception {
        hold(Phone.UP);
        Phone.await(() -> (Boolean) Phone.get("airborne"));
        for (int i = 0; i < 100 && ((Boolean) Phone.get("airborne") || i < 5) && !done.holds(); i++) {
            int wanted = Math.max(-128, Math.min(128, (x - player()[1]) * 3));
            hold(speed() < wanted - 8 ? Phone.RIGHT : speed() > wanted + 8 ? Phone.LEFT : 0);
            Thread.sleep(20);
        }
        hold(0);
    }

    /** The first object of this type. */
    private static short[] sprite(int type) throws Exception {
        for (short[] sprite : (short[][]) Phone.get("sprites")) {
            if (sprite != null && sprite[0] == type) {
                return sprite;
            }
        }
        return null;
    }

    @Test
    public void bossRisesStrikesWhereThePlayerStoodAndSinksAfterThreeStomps() throws Exception {
        toAct(3);
        short[] player = player();
        short[] boss = sprite(13);
        // Hidden under the ground: a box of no height.
        assertEquals(0, boss[9]);
        int hiddenY = boss[2];

        // The door sign before it starts the scene in which the boss rises.
        steerTo(540);
        Phone.await(() -> boss[9] >= 46);
        Phone.await(() -> state() == 1);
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
            steerTo(600);
            final int left = hits;
            jumpTo(690, () -> boss[13] < left);
            Phone.await(() -> boss[13] < left || !(Boolean) Phone.get("airborne"));
            assertEquals(hits - 1, boss[13]);
        }
        assertEquals(4, boss[3]);
        Phone.awaitState(14);
        assertEquals(0, player[20]);
    }
}
