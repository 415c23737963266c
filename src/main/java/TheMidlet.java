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
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this, display);
        }
        // The loop starts once the canvas is shown, so it has no need to ask for the screen again
        // (the emulator hides and shows a canvas that is set current twice).
        display.setCurrent(canvas);
        display.callSerially(new Runnable() {
            public void run() {
                canvas.startThread();
            }
        });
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
