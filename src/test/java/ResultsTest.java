import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class ResultsTest {

    /**
     * Plays act 1 from the map to its exit with these items and points collected: past its last
     * item, the counters are set to them.
     */
    private static void playAct1(int items, int points) throws Exception {
        Level.fromMapToAct(1);
        short[] player = Level.player();
        boolean set = false;
        while ((Integer) Phone.get("state") == 1) {
            GameCanvas.instance.keyPressed(Phone.RIGHT);
            // Act 1's last item, on column 52, ends at x 847.
            if (!set && player[1] > 850) {
                int[] counters = (int[]) Phone.get("counters");
                int[] pending = (int[]) Phone.get("pending");
                counters[0] = items;
                counters[1] = points;
                pending[0] = 0;
                pending[1] = 0;
                set = true;
            }
            Thread.sleep(20);
        }
        Phone.awaitState(14);
    }

    /** Int n of the saved "game" record: the 12 flags, then the level rows of 12. */
    private static int saved(int n) throws Exception {
        byte[] b = RecordStore.openRecordStore("game", false).getRecord(1);
        return (b[4 * n] & 0xff) | (b[4 * n + 1] & 0xff) << 8 | (b[4 * n + 2] & 0xff) << 16 | b[4 * n + 3] << 24;
    }

    private static int saved(int level, int field) throws Exception {
        return saved(12 + 12 * level + field);
    }

    private static int[] results() throws Exception {
        return (int[]) Phone.get("resultValues");
    }

    /** A bit for each row of the tally (0-3) that the phone's screen shows in the selection colour. */
    private static int selectedRows() throws Exception {
        int x = (Integer) Phone.get("resultScrollX") + 123;
        int y = (Integer) Phone.get("resultScrollY") + 127;
        int[] column = new int[61];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(column, 0, 1, x, y, 1, 61);
        int rows = 0;
        for (int n = 0; n < 4; n++) {
            if ((column[20 * n] & 0xFFFFFF) == 0x804080) {
                rows |= 1 << n;
            }
        }
        return rows;
    }

    @Test
    public void tallyWeighsItemsPointsAndTimeKeepsTheBestSavesAndGoesToTheMap() throws Exception {
        Phone.toMainMenu();
        int[][] levels = (int[][]) Phone.get("levelTable");
        levels[0][11] = 1;
        Phone.choose(0);
        Phone.awaitState(13);
        Phone.press(Phone.RIGHT);

        // The tally counts up on its own, one selected row at a time, and then records the act.
        playAct1(60, 500);
        int[] rows = new int[1];
        Phone.await(() -> ((rows[0] = selectedRows()) & 7) != 0);
        assertEquals(1, Integer.bitCount(rows[0]));
        Phone.await(() -> (Integer) Phone.get("screenStep") == 3 && (Integer) Phone.get("animVariant") < 1
                && (Integer) Phone.get("state") == 14);
        int seconds = results()[2];
        assertTrue(seconds > 0);
        int best = 500 + 100 * 60 - 10 * seconds;
        assertEquals(best, results()[3]);
        assertArrayEquals(new int[] {500, 60, seconds, best}, Arrays.copyOf(levels[1], 4));
        assertEquals(1, levels[1][5]);
        assertEquals(2, levels[1][11]);
        assertEquals(best, saved(1, 3));
        assertEquals(2, saved(1, 11));
        assertEquals(1, saved(10));

        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        assertEquals(2, Phone.get("currentLevel"));

        // FIRE skips the tally; a lower result is counted but keeps the best, and 2 is not lowered.
        Phone.press(Phone.LEFT);
        playAct1(1, 100);
        Phone.press(Phone.FIRE);
        Phone.await(() -> levels[1][5] == 2);
        assertEquals(100 + 100 - 10 * results()[2], results()[3]);
        assertArrayEquals(new int[] {500, 60, seconds, best}, Arrays.copyOf(levels[1], 4));
        assertEquals(2, levels[1][11]);
        Phone.await(() -> (Integer) Phone.get("state") == 14 && (Integer) Phone.get("animVariant") < 1);
        assertEquals(2, saved(1, 5));
        assertEquals(best, saved(1, 3));
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        assertEquals(2, Phone.get("currentLevel"));
    }
}
