/*
 * Checks that the main-menu cursor wraps from entry 1 up to 6 and back down to 1, and that entry 2
 * ends the MIDlet and clears the loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class MainMenuTest {

    @Test
    public void upAndDownWrapAndMoreGamesLeavesTheGame() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        assertEquals(6, Phone.get("mainMenuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("mainMenuCursor"));
        Phone.choose(2);
        Phone.await(() -> MIDletBridge.getMIDletContext(TheMidlet.instance) == null);
        assertNull(Phone.get("thread"));
    }
}
