import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NemoMidlet extends MIDlet
{
    public static ActivationService activation = new ActivationService();
    private static NemoMidlet midlet;
    private GameScreen screen;
    
    public static NemoMidlet get() {
        return NemoMidlet.midlet;
    }
    
    protected void startApp() {
        NemoMidlet.midlet = this;
        if (this.screen == null) {
            this.screen = new GameScreen();
            this.screen.startThread();
            // Showing the canvas calls sizeChanged, whose resizeBuffers needs the font that run()
            // makes, so it is shown only once run() has made the buffers.
            while (GameScreen.bufferImage == null) {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception ex) {}
            }
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(final boolean b) {
    }
}
