/*
 * Starts the MIDlet and passes once the canvas's startTime moves on, showing its loop runs.
 */
import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheCanvasAndRunsTheGameLoop() throws Exception {
        Phone.start();
        long first = (Long) Phone.get("startTime");
        Phone.await(() -> (Long) Phone.get("startTime") > first);
    }
}
