import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts the game through its MIDlet in MicroEmulator's headless host, presses keys as the phone
 * does and reads the canvas's state.
 */
final class Phone {

    private static String home;

    interface Condition {
        boolean holds() throws Exception;
    }

    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet with record stores kept in files under a home folder of this test run. */
    static void start(String... options) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--rms", "file", "--appclassloader", "system", "TheMidlet"}, 0,
                args, options.length, 5);
        Headless.main(args);
        await(() -> TheMidlet.instance != null
                && Display.getDisplay(TheMidlet.instance).getCurrent() instanceof GameCanvas);
    }

    /** Starts the game and waits for the main menu, skipping the intro with FIRE. */
    static void toMainMenu(String... options) throws Exception {
        start(options);
        await(() -> (Integer) get("state") == 4 || (Integer) get("state") == 11);
        // The intro takes FIRE only between its pictures; a player presses again until it does.
        while ((Integer) get("state") == 4) {
            press(FIRE);
        }
        awaitState(2);
        await(() -> (Integer) get("animVariant") == 5);
    }

    /** Moves the main menu cursor to the entry and presses FIRE on it. */
    static void choose(int entry) throws Exception {
        while ((Integer) get("mainMenuCursor") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits up to a minute: the results screen alone plays for about 20 s on a quick machine. */
    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + get("state"));
            }
            Thread.sleep(20);
        }
    }

    static void awaitState(int state) throws Exception {
        await(() -> ((Integer) get("state")) == state);
    }

    /** The caption on screen; a message sets its state just before its caption. */
    static Object caption() throws Exception {
        await(() -> get("captionText") != null);
        return get("captionText");
    }

    static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
