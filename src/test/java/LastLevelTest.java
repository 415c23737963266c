import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

    @Test
    public void fullMarksInLevelsOneToNineOpenTheLastLevelWhichPlaysToItsExit() throws Exception {
        Phone.toMainMenu();
        // Progress as a saved game holds it once levels 1 to 9 are played with all their items:
        // their full marks, and the abilities and charges that their pickups gave.
        int[][] levels = (int[][]) Phone.get("levelTable");
        levels[0][11] = 1;
        for (int i = 1; i <= 9; i++) {
            levels[i][11] = 2;
        }
        Phone.choose(0);
        Phone.awaitState(13);
        short[] player = Level.player();
        player[19] = 0xff;
        player[21] = 5;
        Level.fromMapToAct(10);

        // Its pickup gives a charge.
        Level.steerTo(78);
        Level.jumpTo(118, () -> false);
        Phone.awaitState(16);
        Level.dismiss();
        assertEquals(2, player[20]);

        // A dash past the statics breaks the wall: a charge for the dash and one for the wall.
        byte[] chunks = (byte[]) Phone.get("blockIndex");
        int wallChunk = 2 * (Integer) Phone.get("mapChunkCols") + 2;
        assertEquals(60, chunks[wallChunk]);
        Level.steerTo(200);
        // A double press of RIGHT while still drifting left would brake instead.
        Level.hold(Phone.RIGHT);
        Phone.await(() -> Level.speed() > 0);
        Level.hold(0);
        Thread.sleep(300);
        Level.doubleTap(Phone.RIGHT);
        Phone.await(() -> Level.sprite(24) == null);
        assertEquals(35, chunks[wallChunk]);
        assertEquals(0, player[20]);

        // On to the exit, its results and back to the map.
        Level.hold(Phone.RIGHT);
        Phone.awaitState(14);
        Level.hold(0);
        Phone.await(() -> (Integer) Phone.get("screenStep") == 3 && (Integer) Phone.get("animVariant") < 1);
        assertEquals(1, levels[10][5]);
        assertEquals(1, levels[10][11]);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);
        assertEquals(10, Phone.get("currentLevel"));
    }
}
