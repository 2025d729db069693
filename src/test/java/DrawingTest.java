/*
 * Tests GameScreen's drawing and resource helpers with the game loop stopped, so the test thread
 * is the only caller. The tests cover the buffer's size and position, the clip stack, drawing of
 * images, the buffer and arrows, and the two resource formats. Every check reads static GameScreen
 * state that the single running MIDlet shares with the other test classes in the JVM.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class DrawingTest {
    private GameScreen screen;

    @Before
    public void stopTheLoop() throws Exception {
        // Phone.stopped starts the MIDlet only if no GameScreen exists yet, so this returns the
        // one instance that all tests share.
        screen = Phone.stopped();
    }

    @Test
    public void theBufferIsAtMost180SquareAndCentredAboveTheSoftKeyBar() {
        // MicroEmulator's default phone: 176x220, and a 14 px bar.
        assertEquals(176, GameScreen.screenWidth);
        // The 220 px screen less the 14 px bar leaves 206 rows.
        assertEquals(206, GameScreen.screenHeight);
        assertEquals(176, GameScreen.bufferImage.getWidth());
        // The buffer is 176 wide because the screen is narrower than 180, but it keeps the full
        // 180 rows.
        assertEquals(180, GameScreen.bufferImage.getHeight());
        assertEquals(0, GameScreen.offsetX);
        // (206 - 180) / 2 = 13, which puts the buffer midway in the space above the bar.
        assertEquals(13, GameScreen.offsetY);
    }

    @Test
    public void clipsStackUpTo15DeepAndPopBackToTheScreen() {
        Graphics g = Image.createImage(10, 10).getGraphics();
        GameScreen.resetClip(g);
        // pushClipRect applies the rectangle to g. pushClip takes no Graphics, and the getters
        // read whichever clip is on top.
        GameScreen.pushClipRect(g, 1, 2, 3, 4);
        assertEquals(1, g.getClipX());
        GameScreen.pushClip(5, 6, 7, 8);
        assertEquals(8, GameScreen.getClipHeight());
        // Popping the 5,6,7,8 clip brings back 1,2,3,4, both on g and in the getters.
        GameScreen.popClip(g);
        assertEquals(2, g.getClipY());
        assertEquals(3, GameScreen.getClipWidth());
        GameScreen.popClip(g);
        assertEquals(0, GameScreen.getClipX());
        // Popping the last pushed clip returns to the whole area above the bar: 0,0 and 206 high.
        assertEquals(206, GameScreen.getClipHeight());

        // Twenty pushes onto a 15-deep stack leave the 15th push on top. The next pop exposes the
        // 14th.
        for (int i = 1; i <= 20; i++) {
            GameScreen.pushClip(i, i, i, i);
        }
        assertEquals(15, GameScreen.getClipY());
        GameScreen.popClip(g);
        assertEquals(14, GameScreen.getClipX());
    }

    @Test
    public void imagesBufferAndArrowsAreDrawn() {
        Image image = Phone.grey(176, 200);
        Graphics g = image.getGraphics();
        // A null image has to be accepted without an exception.
        GameScreen.drawImage(g, null, 0, 0, 20);
        GameScreen.bufferGraphics.setColor(0xFF0000);
        GameScreen.bufferGraphics.fillRect(0, 0, 176, 180);
        GameScreen.screenGraphics = g;
        // The 180 buffer rows land on rows 0 to 179 of the target, and row 180 stays grey.
        GameScreen.flushBuffer();
        assertEquals("r".repeat(176), Phone.row(image, 179));
        assertEquals("", Phone.row(image, 180));

        image = Phone.grey(20, 20);
        // Anchor 20 is TOP|LEFT, so the red buffer covers columns 10 to 19.
        GameScreen.drawImage(image.getGraphics(), GameScreen.bufferImage, 10, 0, 20);
        assertEquals(".".repeat(10) + "r".repeat(10), Phone.row(image, 0));
        // Pointing right: the tip at x 18, the base 8 px tall at x 14.
        image = Phone.grey(20, 20);
        // Row 12 is white from x 14 to x 18, while row 8 holds only x 14.
        screen.drawTriangle(image.getGraphics(), 10, 10, 3, 8, 0xFFFFFF);
        assertEquals(".".repeat(14) + "WWWWW", Phone.row(image, 12));
        assertEquals(".".repeat(14) + "W", Phone.row(image, 8));
    }

    @Test
    public void resourcesAreReadByBlockCountAndByEntryTable() throws Exception {
        File root = new File(DrawingTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The first two bytes give a count of 2, and 16 bytes after them come back. The trailing
        // 17 is left out.
        Files.write(new File(root, "blocks.bin").toPath(), new byte[] {0, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        byte[] blocks = GameScreen.loadResource("blocks.bin");
        assertEquals(16, blocks.length);
        assertEquals(16, blocks[15]);
        // A missing resource yields null rather than an exception.
        assertNull(GameScreen.loadResource("missing.bin"));

        // Three entries at offsets 0, 2 and 5 of the data after the table.
        Files.write(new File(root, "pack.bin").toPath(), new byte[] {0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2,
            0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0, 1, 'a', 'b', 'c', 'd', 'e', 'f'});
        InputStream in = GameScreen.openIndexedStream("pack.bin", 1);
        assertEquals(2, GameScreen.indexOffset);
        assertEquals('c', in.read());
        assertEquals('f', GameScreen.openIndexedStream("pack.bin", 2).read());
        assertNull(GameScreen.openIndexedStream("missing.bin", 0));

        // A stream that gives one byte a read is read to the end.
        InputStream slow = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            // Each call hands back at most one byte, so readFully has to loop.
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        byte[] all = new byte[3];
        // all[2] holds 3 only if the third one-byte read was made.
        GameScreen.readFully(slow, all, 3);
        assertEquals(3, all[2]);
    }
}
