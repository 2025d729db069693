import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays /<name>.mid for a sound's index, one sound at a time.
 */
public class SoundPlayer
{
    private final String[] names;
    private Player player;
    
    public SoundPlayer(final String[] names) {
        this.names = names;
    }
    
    public void play(final int n) throws Exception {
        this.start(n, 1);
    }
    
    public void playLoop(final int n) throws Exception {
        this.start(n, -1);
    }
    
    private void start(final int n, final int loopCount) throws Exception {
        this.stop();
        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.names[n] + ".mid"), "audio/midi");
        this.player.setLoopCount(loopCount);
        this.player.start();
    }
    
    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
    
    /**
     * The player's state, 400 (Player.STARTED) while a sound plays; 0 when none is open.
     */
    public int getStatus() {
        return (this.player == null) ? 0 : this.player.getState();
    }
}
