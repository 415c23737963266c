import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PlayTest {

    @Test
    public void runJumpCollectAndReachTheExitOfTheFirstAct() throws Exception {
        Phone.toMainMenu();
        Level.newGame();
        short[] player = Level.player();

        GameCanvas.instance.keyPressed(Phone.LEFT);
        Phone.await(() -> (Integer) Phone.get("playerSpeedX") < 0);
        // The left edge of the map stops the run.
        Phone.await(() -> player[1] == 38 && (Integer) Phone.get("playerSpeedX") == 0);
        GameCanvas.instance.keyReleased(Phone.LEFT);
        Phone.await(() -> !(Boolean) Phone.get("airborne"));
        int ground = player[2];

        GameCanvas.instance.keyPressed(Phone.UP);
        Phone.await(() -> player[2] < ground - 40);
        GameCanvas.instance.keyReleased(Phone.UP);
        // The ground tiles catch the fall at the height the jump started from.
        Phone.await(() -> !(Boolean) Phone.get("airborne"));
        assertEquals(ground, player[2]);
        assertEquals(38, player[1]);

        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.await(() -> player[1] > 60);
        assertTrue((Integer) Phone.get("playerSpeedX") > 0);
        assertEquals(5, player[3]);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("textStrings"))[71], Phone.caption());
        assertTrue((((int[]) Phone.get("saveData"))[11] & 0x200) != 0);
        // The later hint signs interrupt the run the same way; the items after them are picked up
        // in passing and the exit ends the act.
        while (Level.state() != 14) {
            if (Level.state() == 16) {
                Level.dismiss();
                GameCanvas.instance.keyPressed(Phone.RIGHT);
            }
            Thread.sleep(20);
        }
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertEquals(2, ((int[]) Phone.get("counters"))[0]);
        assertArrayEquals("AAC".toCharArray(), ((char[][]) Phone.get("labelText"))[0]);
        assertTrue(((int[]) Phone.get("bannerOffsets"))[0] > -61);
        assertTrue(new String((char[]) Phone.get("clockChars")).compareTo("00:01") >= 0);

        // The first act is recorded as done without the tally, saved, and the map comes next.
        while (Level.state() != 13) {
            if (Level.state() == 16) {
                Level.dismiss();
            }
            Thread.sleep(20);
        }
        int[][] levels = (int[][]) Phone.get("levelTable");
        assertEquals(1, levels[0][11]);
        assertEquals(1, levels[0][5]);
        assertEquals(1, Phone.get("currentLevel"));
        assertEquals(1, RecordStore.openRecordStore("game", false).getNumRecords());
    }
}
