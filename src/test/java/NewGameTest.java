import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    private static char[] text(int index) throws Exception {
        return ((char[][]) Phone.get("textStrings"))[index];
    }

    @Test
    public void withASaveNewGameAsksMayClearBestResultsAndCountsDownIntoTheFirstAct() throws Exception {
        // Without a save there is no question: the first act starts at once. Running it to the
        // exit leaves the save.
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.awaitState(16);
        Level.dismiss();
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("countdownTimer") <= 0);
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        while (Level.state() != 13) {
            if (Level.state() == 16) {
                Level.dismiss();
                GameCanvas.instance.keyPressed(Phone.RIGHT);
            }
            Thread.sleep(20);
        }
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        // Keys are ignored until the map has loaded; then the right soft key leaves it for the
        // main menu.
        Phone.await(() -> !(Boolean) Phone.get("frozen"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);
        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        int[][] levels = (int[][]) Phone.get("levelTable");
        assertEquals(1, levels[0][11]);
        // With the save, Continue is shown as the first entry.
        assertEquals(0, Phone.get("mainMenuCursor"));
        // A best result of act 3, as the results tally records one.
        levels[3][0] = 120;
        levels[3][1] = 7;
        levels[3][2] = 40;
        levels[3][3] = 420;

        Phone.choose(1);
        Phone.awaitState(9);
        assertSame(text(96), Phone.caption());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);
        assertEquals(1, levels[0][11]);
        assertEquals(420, levels[3][3]);

        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        Phone.choose(1);
        Phone.awaitState(9);
        assertSame(text(96), Phone.caption());
        Phone.press(Phone.FIRE);
        Phone.await(() -> Phone.get("captionText") == text(3));
        assertEquals(9, Level.state());
        Phone.press(Phone.FIRE);

        // The countdown of the first act: 5000 ms of 3-2-1-GO that FIRE cuts to 100. (No greeting
        // this time: the end of the first run used it up.)
        Phone.awaitState(1);
        int timer = (Integer) Phone.get("countdownTimer");
        assertTrue(timer > 100 && timer <= 5000);
        for (int level = 0; level < levels.length; level++) {
            assertEquals(0, levels[level][11]);
        }
        assertEquals(0, levels[3][0]);
        assertEquals(0, levels[3][1]);
        assertEquals(0, levels[3][2]);
        assertEquals(0, levels[3][3]);
        assertEquals(1, levels[0][5]);
        assertEquals(0, Phone.get("currentLevel"));
        assertEquals(0, ((int[]) Phone.get("saveData"))[10]);
        for (String image : new String[] {"countdownImageA", "countdownImageB", "countdownImageC", "countdownImageD"}) {
            assertNotNull(Phone.get(image));
        }
        Phone.press(Phone.FIRE);
        assertTrue((Integer) Phone.get("countdownTimer") <= 100);
        Phone.await(() -> (Integer) Phone.get("countdownTimer") <= 0);
        assertEquals(1, Level.state());
        short[] player = ((short[][]) Phone.get("sprites"))[0];
        assertEquals(48, player[1]);
    }
}
