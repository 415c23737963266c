/*
 * Hides the canvas behind another screen, as an incoming call would, then shows it again. This
 * stops the menu track and raises the continue prompt, and FIRE on that prompt goes back to the
 * menu with track 3 playing again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class InterruptTest {

    @Test
    public void hiddenCanvasStopsTheMusicAndAKeyOnThePromptResumesIt() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("currentMusic") == 3);

        Display display = Display.getDisplay(TheMidlet.instance);
        display.setCurrent(new Form("Incoming call"));
        Phone.await(() -> (Integer) Phone.get("currentMusic") == -1 && (Integer) Phone.get("state") == 16);
        display.setCurrent(GameCanvas.instance);
        Phone.await(() -> display.getCurrent() == GameCanvas.instance);
        assertEquals("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", new String((char[]) Phone.caption()));
        // A key counts only once the prompt has shown for 350 ms after its first paint.
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.awaitState(2);
        Phone.await(() -> (Integer) Phone.get("currentMusic") == 3);
    }
}
