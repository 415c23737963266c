import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlopeTest {

    @Test
    public void theRunClimbsTheSlopeAndASlowPushUpItRollsBackDown() throws Exception {
        Phone.toMainMenu();
        Level.newGame();
        short[] player = Level.player();
        // Past the hint signs to the foot of the hill (a slope, four ground blocks, a slope).
        Level.steerTo(610);
        int ground = player[2];

        // Running right, the slope lifts the player onto the top of the hill, without a jump.
        Level.hold(Phone.RIGHT);
        Phone.await(() -> player[1] >= 660);
        assertEquals(ground - 16, player[2]);
        assertFalse((Boolean) Phone.get("airborne"));

        // A short push from the foot carries the player partway up; with no key held, the slope
        // pushes it back down to the left.
        Level.steerTo(625);
        Level.hold(Phone.RIGHT);
        Thread.sleep(200);
        Level.hold(0);
        int[] top = {ground};
        Phone.await(() -> {
            top[0] = Math.min(top[0], player[2]);
            return Level.speed() < 0 && player[2] == ground;
        });
        assertTrue(top[0] < ground - 2);
        assertTrue(top[0] > ground - 16);
    }
}
