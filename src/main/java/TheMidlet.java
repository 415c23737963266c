import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas and runs its loop.
 */
public final class TheMidlet extends MIDlet {
    public static TheMidlet instance;
    private GameCanvas canvas;

    public TheMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
        }
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.shutdown();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
