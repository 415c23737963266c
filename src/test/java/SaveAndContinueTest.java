import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveAndContinueTest {

    @Test
    public void progressSavedAfterAnActIsRestoredOnTheNextStartAndContinueGoesOnFromIt() throws Exception {
        Phone.toMainMenu();
        assertEquals(1, Phone.get("mainMenuCursor"));
        Phone.choose(1);
        Phone.await(() -> (Integer) Phone.get("state") == 1 || (Integer) Phone.get("state") == 16);
        short[] player = ((short[][]) Phone.get("sprites"))[0];
        // Abilities and lives as pickups leave them in the player's fields.
        player[19] = 1;
        player[21] = 2;
        // Act 0 to its exit: messages closed with FIRE, then RIGHT held once the countdown is over;
        // its results save the game and open the map.
        while ((Integer) Phone.get("state") != 13) {
            int state = (Integer) Phone.get("state");
            if (state == 16) {
                Thread.sleep(400);
                Phone.press(Phone.FIRE);
            } else if (state == 1 && (Integer) Phone.get("countdownTimer") <= 0) {
                GameCanvas.instance.keyPressed(Phone.RIGHT);
            }
            Thread.sleep(50);
        }
        int[] act0 = ((int[][]) Phone.get("levelTable"))[0].clone();
        assertEquals(1, act0[11]);
        int[] flags = ((int[]) Phone.get("saveData")).clone();

        TheMidlet.instance.quit();
        Phone.set("playerName", "");
        Phone.set("volume", 0);
        Phone.set("backlightOn", false);
        Phone.toMainMenu();

        assertArrayEquals(act0, ((int[][]) Phone.get("levelTable"))[0]);
        int[] restored = (int[]) Phone.get("saveData");
        assertEquals(flags[0], restored[0]);
        assertEquals(flags[1], restored[1]);
        assertEquals(flags[2] + 1, restored[2]);
        assertEquals(1, restored[3]);
        player = ((short[][]) Phone.get("sprites"))[0];
        assertEquals(1, player[19]);
        assertEquals(2, player[21]);
        assertEquals("Player", Phone.get("playerName"));
        assertEquals(50, Phone.get("volume"));
        assertEquals(true, Phone.get("backlightOn"));

        // The menu now starts on Continue, which opens the map at the level after act 0.
        assertEquals(0, Phone.get("mainMenuCursor"));
        Phone.choose(0);
        Phone.awaitState(13);
        assertEquals(1, Phone.get("currentLevel"));
    }
}
