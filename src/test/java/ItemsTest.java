import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ItemsTest {

    @Test
    public void runningThroughAnActPicksUpEveryItemAndTheTallyGivesItsFullMark() throws Exception {
        Level.toAct(8);
        List<short[]> items = new ArrayList<>();
        for (short[] sprite : (short[][]) Phone.get("sprites")) {
            if (sprite != null && (sprite[0] == 4 || sprite[0] == 5)) {
                items.add(sprite);
            }
        }
        assertTrue(items.size() >= 50);

        // Running right to the exit, under the pickup and the alert, picks up every item.
        Level.hold(Phone.RIGHT);
        Phone.awaitState(14);
        Level.hold(0);
        List<short[]> left = Arrays.asList((short[][]) Phone.get("sprites"));
        for (short[] item : items) {
            assertFalse(left.contains(item));
        }

        // The tally counts them, with any coins a gem burst into, and records the full mark.
        Phone.await(() -> (Integer) Phone.get("screenStep") == 3 && (Integer) Phone.get("animVariant") < 1);
        int counted = ((int[]) Phone.get("resultValues"))[1];
        assertTrue(counted >= items.size());
        int[] act = ((int[][]) Phone.get("levelTable"))[8];
        assertEquals(counted, act[1]);
        assertEquals(2, act[11]);
    }
}
