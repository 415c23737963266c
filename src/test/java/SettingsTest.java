/*
 * Changes the music, volume, backlight and border options through the settings menu by key
 * presses, leaves through the back row, then checks the bytes of the "prefs" record store and that
 * a restart reads them back. The helpers find a row by its option code in settingsRowIds and wait
 * for each change to show in the canvas's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SettingsTest {

    /** Moves the settings cursor to the row with this option code. */
    private static void row(int code) throws Exception {
        // Stops after ten DOWN presses, so a code that is not there fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 10 && ((byte[]) Phone.get("settingsRowIds"))[(Integer) Phone.get("settingsCursor")] != code; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(code, ((byte[]) Phone.get("settingsRowIds"))[(Integer) Phone.get("settingsCursor")]);
    }

    private static void toggle(int code, String field) throws Exception {
        row(code);
        boolean before = (Boolean) Phone.get(field);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Boolean) Phone.get(field) != before);
    }

    @Test
    public void optionsChangeAndBackStoresThemForTheNextStart() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.await(() -> (Integer) Phone.get("activeMenu") == 1);

        toggle(21, "musicOn");
        // Keys pressed while the track loads are dropped, so the test waits for it as a player would.
        Phone.await(() -> (Integer) Phone.get("currentMusic") == 3);
        row(23);
        Phone.press(Phone.LEFT);
        assertEquals(40, Phone.get("volume"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(60, Phone.get("volume"));
        toggle(25, "backlightOn");
        row(26);
        for (int border = 1; border <= 4; border++) {
            Phone.press(Phone.FIRE);
            // Each FIRE steps borderSize up by one from 0 and wraps after 3, so presses 1 to 4
            // give 1, 2, 3, 0.
            final int expected = border % 4;
            Phone.await(() -> (Integer) Phone.get("borderSize") == expected);
        }
        Phone.press(Phone.FIRE);
        row(28);
        Phone.press(Phone.FIRE);
        Phone.await(() -> (Integer) Phone.get("activeMenu") == 0);

        byte[] stored = RecordStore.openRecordStore("prefs", false).getRecord(1);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 1, 60}, stored);

        // The statics outlive quit in this JVM, so zeroing them first leaves only the stored
        // record to bring back 60 and 1.
        TheMidlet.instance.quit();
        Phone.set("volume", 0);
        Phone.set("borderSize", 0);
        Phone.toMainMenu();
        assertEquals(60, Phone.get("volume"));
        assertEquals(1, Phone.get("borderSize"));
        assertEquals(false, Phone.get("backlightOn"));
    }
}
