/*
 * Writes a descriptor to a temporary file and starts the phone with it, then checks that its
 * MusicVolume and soft-key lines set the game's volume and soft-key codes, and that the left
 * soft-key code picks a menu entry as FIRE does.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

public class DescriptorTest {

    @Test
    public void volumeAndSoftKeysComeFromTheDescriptor() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        FileWriter writer = new FileWriter(jad);
        // MIDlet-1 names TheMidlet as the class the phone starts.
        writer.write("MIDlet-1: Game, , TheMidlet\nMusicVolume: 30\nSoftkeyL: -21\nSoftkeyR: -22\n");
        writer.close();
        Phone.toMainMenu("--propertiesjad", jad.getPath());
        assertEquals(30, Phone.get("volume"));
        assertArrayEquals(new int[] {-21, -22}, (int[]) Phone.get("softkeyCodes"));

        // The descriptor's left soft key acts as FIRE.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(-21);
        Phone.await(() -> (Integer) Phone.get("activeMenu") == 1);
    }
}
