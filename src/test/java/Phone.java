import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts the game through its MIDlet in MicroEmulator's headless host, presses keys as the phone
 * does and reads the canvas's state.
 */
final class Phone {

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TheMidlet"});
        await(() -> TheMidlet.instance != null
                && Display.getDisplay(TheMidlet.instance).getCurrent() instanceof GameCanvas);
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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
