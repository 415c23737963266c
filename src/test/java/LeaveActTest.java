import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeaveActTest {

    @Test
    public void anActLeftWhileTheBossWaitsToTurnLeavesTheNextActRunning() throws Exception {
        // The boss of act 9 stands with its back to the player and turns after ten seconds.
        Level.toAct(9);
        Phone.await(() -> (Integer) Phone.get("bossTurnTimer") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(9);
        Phone.press(Phone.FIRE);
        Phone.awaitState(13);

        // Act 0 has no boss to turn: its clock runs on past those ten seconds.
        Phone.set("currentLevel", 0);
        Phone.press(Phone.FIRE);
        Phone.awaitState(1);
        Phone.press(Phone.FIRE);
        Phone.await(() -> new String((char[]) Phone.get("clockChars")).compareTo("00:11") >= 0);
        assertEquals(1, Phone.get("state"));
    }
}
