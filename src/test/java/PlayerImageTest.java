import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayerImageTest {

    @Test(timeout = 60000)
    public void aLargePlayerImageWithItsClearColourSecondIsBuiltWhole() throws Exception {
        Phone.start();
        // Laid out as /joe.bin: colours (yellow, then the clear magenta), width and height, then
        // rows of one bit a pixel, all colour 1. 127 x 128 makes a 180 px square, whose pixel rows
        // fill three stored blocks exactly; the square around the image is colour 0.
        byte[] data = new byte[11 + 16 * 128];
        System.arraycopy(new byte[] {2, -1, -56, 0, -1, 0, -1, 0, 127, 0, -128}, 0, data, 0, 11);
        Arrays.fill(data, 11, data.length, (byte) -1);
        Method createRotatedImage = GameCanvas.class.getDeclaredMethod("createRotatedImage", byte[].class,
                int.class, int.class, int.class, int.class, byte[].class, int.class, int.class, int.class);
        createRotatedImage.setAccessible(true);
        Image image = (Image) createRotatedImage.invoke(null, data, 1, 6, 127, 128, data, 11, 15, 6);
        assertEquals(180, image.getHeight());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 90, 150, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFFFC800, pixel[0]);
    }
}
