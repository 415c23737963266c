/*
 * Opens main-menu entry 6 twice. The first time, the right soft key returns to the menu. The
 * second time, the left soft key writes one record to the "game" store and reaches state 57, where
 * the right soft key ends the MIDlet and clears its loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void rightSoftKeyReturnsToTheMenuAndLeftSavesThenTheLastScreenQuits() throws Exception {
        Phone.toMainMenu();
        Phone.choose(6);
        Phone.awaitState(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);

        // Choosing again only works once the menu has settled at animVariant 5.
        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        Phone.choose(6);
        Phone.awaitState(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(57);
        assertEquals(1, RecordStore.openRecordStore("game", false).getNumRecords());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> MIDletBridge.getMIDletContext(TheMidlet.instance) == null);
        assertNull(Phone.get("thread"));
    }
}
