import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NemoMidlet in MicroEmulator once per test JVM, as the README's command does but headless.
 */
final class Phone {
    static GameScreen start() throws Exception {
        if (GameScreen.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "NemoMidlet"});
        }
        waitFor("the first frame", () -> GameScreen.scene != -1);
        return GameScreen.instance;
    }

    /** Started, then with its loop ended on the trial prompt, so that the test alone calls into GameScreen. */
    static GameScreen stopped() throws Exception {
        GameScreen screen = start();
        screen.running = false;
        waitFor("the end of the loop", () -> MIDletBridge.getCurrentMIDlet() != NemoMidlet.get());
        return screen;
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }

    /** Row y of the image: W white, B black, r red, . anything else; the trailing dots dropped. */
    static String row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        StringBuilder s = new StringBuilder();
        for (int p : rgb) {
            p &= 0xFFFFFF;
            s.append(p == 0xFFFFFF ? 'W' : p == 0 ? 'B' : p == 0xFF0000 ? 'r' : '.');
        }
        return s.toString().replaceAll("\\.+$", "");
    }

    /** A mutable image of the given size, filled grey. */
    static Image grey(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
