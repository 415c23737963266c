/*
 * Checks that the menu has no music player until entry 3 is chosen and FIRE is pressed, which
 * starts track 3. A second FIRE stops the track and drops the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class MusicTest {

    @Test
    public void menuTrackPlaysWhenMusicIsSwitchedOnAndStopsWhenOff() throws Exception {
        Phone.toMainMenu();
        assertNull(Phone.get("musicPlayer"));
        Phone.choose(3);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("currentMusic") == 3);
        assertEquals(Player.STARTED, ((Player) Phone.get("musicPlayer")).getState());

        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("currentMusic") == -1);
        assertNull(Phone.get("musicPlayer"));
    }
}
