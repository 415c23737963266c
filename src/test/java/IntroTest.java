import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {

    @Test
    public void loadingThenIntroThatFireSkipsThenMenuIconsFlyIn() throws Exception {
        Phone.start();
        Phone.awaitState(5);
        Phone.awaitState(4);
        while ((Integer) Phone.get("state") == 4) {
            Phone.press(Phone.FIRE);
        }
        Phone.awaitState(11);
        Phone.await(() -> (Integer) Phone.get("screenStep") >= 1);
        Phone.awaitState(2);
        // No save and no paused game: Continue is hidden and the cursor starts on New game.
        assertEquals(1, Phone.get("mainMenuCursor"));
    }
}
