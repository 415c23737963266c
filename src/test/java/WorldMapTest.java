import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {

    private static int level() throws Exception {
        return (Integer) Phone.get("currentLevel");
    }

    @Test
    public void mapMovesOverPassedLevelsLocksTheLastLevelAndStartsTheChosenAct() throws Exception {
        Phone.toMainMenu();
        // Progress as a saved game holds it: act 0 and levels 1 and 2 passed, level 3 not.
        int[][] levels = (int[][]) Phone.get("levelTable");
        levels[0][11] = 1;
        levels[1][11] = 2;
        levels[2][11] = 1;
        Phone.choose(0);
        Phone.awaitState(13);
        assertEquals(0, level());

        for (int expected = 1; expected <= 3; expected++) {
            Phone.press(Phone.RIGHT);
            assertEquals(expected, level());
        }
        Phone.press(Phone.RIGHT);
        assertEquals(3, level());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(1, level());
        Phone.press(Phone.LEFT);
        assertEquals(1, level());

        // The menu key leaves the map for the menu, and Continue comes back to the same level.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2);
        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        Phone.choose(0);
        Phone.awaitState(13);
        assertEquals(1, level());

        // Level 10 stays shut while level 9 has fewer than 50 items: its message shows instead.
        for (int i = 1; i <= 9; i++) {
            levels[i][11] = i < 9 ? 2 : 1;
        }
        while (level() < 10) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.awaitState(16);
        assertEquals("Get 50 items in levels 1 to 9\\to open the last level.",
                new String((char[]) Phone.caption()));
        Thread.sleep(400);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        Thread.sleep(200);
        assertEquals(13, Phone.get("state"));
        assertEquals(0, ((int[]) Phone.get("saveData"))[10]);

        levels[9][11] = 2;
        Phone.press(Phone.FIRE);
        Phone.awaitState(19);
        Phone.awaitState(1);
        assertEquals(10, level());
        assertEquals(10, ((int[]) Phone.get("saveData"))[10]);
    }
}
