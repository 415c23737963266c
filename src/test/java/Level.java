/**
 * Plays an act as a thumb on the keypad does: reaches it through a new game and the world map,
 * holds keys, steers the player and closes messages.
 */
final class Level {

    private static int held;

    static short[] player() throws Exception {
        return ((short[][]) Phone.get("sprites"))[0];
    }

    static int state() throws Exception {
        return (Integer) Phone.get("state");
    }

    static int speed() throws Exception {
        return (Integer) Phone.get("playerSpeedX");
    }

    /** Closes the message on screen once a key counts (after about 400 ms), as a player would. */
    static void dismiss() throws Exception {
        Thread.sleep(400);
        Phone.press(Phone.FIRE);
        held = 0;
        Phone.await(() -> state() != 16);
    }

    /**
     * New game, then from the world map into the act, as FIRE on its node does; past the
     * countdown.
     */
    static void toAct(int act) throws Exception {
        Phone.toMainMenu();
        fromMenuToAct(act);
    }

    /** New game from the main menu on screen: its message, then act 0 past the countdown. */
    static void newGame() throws Exception {
        Phone.choose(1);
        Phone.awaitState(16);
        dismiss();
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("countdownTimer") <= 0);
    }

    /** As toAct, from the main menu on screen. */
    static void fromMenuToAct(int act) throws Exception {
        newGame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(9);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        Phone.set("currentLevel", act);
        fromMapToAct(act);
    }

    /** On the world map: right to the act's node, FIRE on it, then past the countdown. */
    static void fromMapToAct(int act) throws Exception {
        while ((Integer) Phone.get("currentLevel") < act) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.awaitState(1);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("countdownTimer") <= 0);
    }

    /** Keeps one key down, as a thumb on the keypad does. */
    static void hold(int key) throws Exception {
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

    /** Two presses of the key, well within the 300 ms of a double press. */
    static void doubleTap(int key) throws Exception {
        hold(0);
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }

    /** Runs to x and stops there, steering with LEFT and RIGHT (the player keeps any speed). */
    static void steerTo(int x) throws Exception {
        steerTo(x, () -> false);
    }

    /** Runs to x and stops there, or stops steering once done holds. */
    static void steerTo(int x, Phone.Condition done) throws Exception {
        for (int i = 0; i < 400 && !done.holds(); i++) {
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
    static void jumpTo(int x, Phone.Condition done) throws Exception {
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
    static short[] sprite(int type) throws Exception {
        for (short[] sprite : (short[][]) Phone.get("sprites")) {
            if (sprite != null && sprite[0] == type) {
                return sprite;
            }
        }
        return null;
    }

    private Level() {
    }
}
