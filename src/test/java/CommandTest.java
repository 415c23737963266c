import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class CommandTest {

    @Test
    public void commandOnAnotherScreenShowsTheCanvasAndRunsANewLoop() throws Exception {
        Phone.toMainMenu();
        Thread before = (Thread) Phone.get("thread");
        Display display = Display.getDisplay(TheMidlet.instance);
        Form form = new Form("Form");
        display.setCurrent(form);
        Phone.await(() -> display.getCurrent() == form);

        GameCanvas.instance.commandAction(new Command("OK", Command.OK, 1), form);
        Phone.await(() -> display.getCurrent() == GameCanvas.instance);
        Thread after = (Thread) Phone.get("thread");
        assertNotSame(before, after);
        // Hiding the canvas raised the continue prompt; a key closes it once it has shown for 350 ms
        // after its first paint, which a loaded machine may draw late.
        Phone.awaitState(16);
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.awaitState(2);
        before.join(5000);
        long frame = (Long) Phone.get("startTime");
        Phone.await(() -> (Long) Phone.get("startTime") > frame);
        assertSame(after, Phone.get("thread"));
    }
}
