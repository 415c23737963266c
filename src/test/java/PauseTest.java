import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void leftSoftKeyPausesToTheMenuAndRightSoftKeyAsksBeforeTheMap() throws Exception {
        Phone.toMainMenu();
        Level.newGame();
        // Standing still at the left edge of the map.
        short[][] sprites = (short[][]) Phone.get("sprites");
        GameCanvas.instance.keyPressed(Phone.LEFT);
        Phone.await(() -> sprites[0][1] == 38 && (Integer) Phone.get("playerSpeedX") == 0
                && !(Boolean) Phone.get("airborne"));
        GameCanvas.instance.keyReleased(Phone.LEFT);
        short[] sign = sprites[1];

        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(11);
        assertEquals(1, Phone.get("stateBeforeMenu"));
        short x = sprites[0][1];
        short y = sprites[0][2];
        Phone.awaitState(2);
        Phone.await(() -> (Integer) Phone.get("animVariant") == 5);
        // Continue is the first entry while a game is paused.
        assertEquals(0, Phone.get("mainMenuCursor"));
        Phone.choose(0);
        Phone.awaitState(1);
        assertEquals(0, Phone.get("currentLevel"));
        // No new countdown and the same objects: the act was not loaded again.
        assertTrue((Integer) Phone.get("countdownTimer") <= 0);
        assertSame(sign, sprites[1]);
        assertEquals(x, sprites[0][1]);
        assertEquals(y, sprites[0][2]);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(9);
        assertSame(((char[][]) Phone.get("textStrings"))[95], Phone.caption());
        // The right soft key answers no: the act goes on.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(1);
        assertEquals(x, sprites[0][1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(9);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
    }
}
