import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

    private static int phase() throws Exception {
        return (Integer) Phone.get("captionIndex");
    }

    @Test
    public void lastActEndsInCreditsThatAdvanceOnTimeOrFireAndReturnToTheMap() throws Exception {
        Phone.toMainMenu();
        // Progress as a saved game holds it: act 0 and levels 1 to 8 passed.
        int[][] levels = (int[][]) Phone.get("levelTable");
        for (int i = 0; i <= 8; i++) {
            levels[i][11] = 1;
        }
        Phone.choose(0);
        Phone.awaitState(13);
        Level.fromMapToAct(9);

        // Act 9: the switch arms the trigger, and each pass over the trigger hits the boss until it
        // bursts and the act ends.
        int trigger = Level.sprite(20)[1];
        int button = Level.sprite(23)[1];
        boolean left = true;
        while ((Integer) Phone.get("state") != 14) {
            int state = (Integer) Phone.get("state");
            if (state == 16) {
                Thread.sleep(400);
                Phone.press(Phone.FIRE);
            } else if (state == 1) {
                int at = ((short[][]) Phone.get("sprites"))[0][1];
                if (left && at < trigger - 8 || !left && at > button + 36) {
                    left = !left;
                }
                GameCanvas.instance.keyPressed(left ? Phone.LEFT : Phone.RIGHT);
            }
            Thread.sleep(50);
        }
        // FIRE skips the tally, and FIRE on the finished results of act 9 opens the credits.
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("state") == 14 && (Integer) Phone.get("screenStep") == 3
                && (Integer) Phone.get("animVariant") < 1);
        Phone.press(Phone.FIRE);
        Phone.awaitState(17);
        long start = System.currentTimeMillis();
        assertEquals("Credits, caption 1.", new String((char[]) Phone.caption()));

        Phone.await(() -> phase() == 1);
        long shown = System.currentTimeMillis() - start;
        assertTrue("caption shown " + shown + " ms", shown > 3000 && shown < 5000);
        assertEquals("Credits, caption 2.", new String((char[]) Phone.caption()));

        // FIRE goes on to the next caption at once, and past the last one to the map.
        for (int next = 2; next <= 7; next++) {
            long pressed = System.currentTimeMillis();
            Phone.press(Phone.FIRE);
            final int expected = next;
            Phone.await(() -> phase() == expected);
            assertTrue("caption " + next + " took " + (System.currentTimeMillis() - pressed) + " ms",
                    System.currentTimeMillis() - pressed < 1000);
        }
        assertEquals("Credits, caption 8.", new String((char[]) Phone.caption()));
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
    }
}
