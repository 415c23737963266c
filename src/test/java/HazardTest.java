import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class HazardTest {

    /** The contact type that resolveMove gives for a move of the player from (x, y) to (toX, toY). */
    private static int contact(int x, int y, int toX, int toY) throws Exception {
        short[] player = Level.player();
        player[1] = (short) x;
        player[2] = (short) y;
        Phone.set("playerSpeedX", Integer.signum(toX - x) * 16);
        Phone.set("playerSpeedY", Integer.signum(toY - y) * 16);
        // The game loop leaves its sprite index past the last sprite; the player is sprite 0.
        Phone.set("currentSpriteIndex", 0);
        Method resolveMove = GameCanvas.class.getDeclaredMethod("resolveMove", int.class, int.class);
        resolveMove.setAccessible(true);
        resolveMove.invoke(null, toX, toY);
        return (Integer) Phone.get("contactType");
    }

    @Test
    public void thePoolsBankIsAWallFromTheWaterAndTheWaterTakesEveryLife() throws Exception {
        Level.toAct(2);
        short[] player = Level.player();
        assertEquals(1, player[20]);

        // Paused, so that only these moves touch the player. The pool fills map columns 34-36 of
        // rows 20-22; its left bank is column 33. A foot point moves down and left across the
        // top of a ground tile's row and past its right edge.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(2);
        short x = player[1];
        short y = player[2];
        // With ground below on both sides, it lands (4).
        assertEquals(4, contact(504, 289, 489, 299));
        // Over the bank's edge with the water beside it, it meets the bank's side (2), and so does
        // a move up and left out of the water into the bank.
        assertEquals(2, contact(552, 289, 537, 299));
        assertEquals(2, contact(564, 315, 549, 309));
        player[1] = x;
        player[2] = y;
        Phone.set("playerSpeedX", 0);
        Phone.set("playerSpeedY", 0);
        Phone.choose(0);
        Phone.awaitState(1);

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
        assertSame(((char[][]) Phone.get("textStrings"))[94], Phone.caption());
        Level.dismiss();
        Phone.awaitState(13);
    }
}
