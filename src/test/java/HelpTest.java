import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    private static int firstLine() throws Exception {
        return ((int[]) Phone.get("captionLayout"))[3];
    }

    @Test
    public void helpPagesDownAndUpAndBothScreensReturnToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.await(() -> (Integer) Phone.get("state") == 16 && (Integer) Phone.get("menuTargetState") == 7);
        // A key counts once a page has shown for 350 ms after its first paint, which a loaded
        // machine may draw late.
        Thread.sleep(1000);
        assertEquals(0, firstLine());
        // The first page ends at a page break ('~'); paging back walks over it to the first line.
        Phone.press(Phone.DOWN);
        Phone.await(() -> firstLine() > 0);
        Thread.sleep(1000);
        Phone.press(Phone.UP);
        Phone.await(() -> firstLine() == 0);
        Thread.sleep(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);

        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        Phone.choose(5);
        Phone.await(() -> (Integer) Phone.get("state") == 16 && (Integer) Phone.get("menuTargetState") == 8);
        assertTrue(new String((char[]) Phone.caption()).contains("@"));
        Thread.sleep(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);
    }
}
