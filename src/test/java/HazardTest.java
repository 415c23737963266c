import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {

    @Test
    public void deadlyWaterTakesEveryLifeAndTheActEndsOnTheMap() throws Exception {
        Level.toAct(2);
        short[] player = Level.player();
        assertEquals(1, player[20]);

        // Over the foe standing before the pool, then into the water.
        Level.steerTo(400, () -> player[22] != 0);
        Level.hold(Phone.RIGHT);
        Phone.await(() -> Level.speed() >= 40);
        Level.jumpTo(530, () -> false);
        assertEquals(1, player[20]);
        int ground = player[2];
        Level.steerTo(565, () -> player[22] != 0);
        Phone.await(() -> player[20] < 0);
        assertTrue(player[2] > ground);
        assertEquals(2, player[22]);
        assertEquals(1, ((int[][]) Phone.get("levelTable"))[2][6]);
        Phone.awaitState(16);
        assertSame(((char[][]) Phone.get("fontGlyphs"))[94], Phone.caption());
        Level.dismiss();
        Phone.awaitState(13);
    }
}
