/*
 * Tests when the game's sound selection starts, restarts or stops the player. With the loop
 * stopped, each processPending call stands in for one frame's work. Every request is made with
 * setSelection, cancelSelection or updateEnergy and takes effect only when processPending runs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    private static final int STARTED = 400;

    @Test
    public void selectionsPlayStopAndFollowTheEnergy() throws Exception {
        Phone.stopped();
        GameScreen.initGame(null, null);
        SoundPlayer player = GameScreen.soundPlayer;

        // The true argument asks for a loop, and lastSelection and lastLooping record the request.
        GameScreen.setSelection(3, true);
        GameScreen.processPending();
        assertEquals(STARTED, player.getStatus());
        assertEquals(3, GameScreen.lastSelection);
        assertTrue(GameScreen.lastLooping);

        // The same looping selection is left playing.
        GameScreen.setSelection(3, true);
        GameScreen.processPending();
        // mode reads 0 after the repeated request has been processed.
        assertEquals(0, GameScreen.mode);

        // Another one stops the first, then starts on the next frame.
        GameScreen.setSelection(5, false);
        // A different selection takes two frames: the first closes the old player and the second
        // starts the new one.
        GameScreen.processPending();
        assertNotEquals(STARTED, player.getStatus());
        GameScreen.processPending();
        assertEquals(STARTED, player.getStatus());
        assertEquals(5, GameScreen.lastSelection);

        // Cancelling stops the player on the next frame.
        GameScreen.cancelSelection();
        GameScreen.processPending();
        assertNotEquals(STARTED, player.getStatus());

        GameScreen.setSelection(2, true);
        GameScreen.processPending();
        // Energy 0 stops the sound. Raising it to 30 restarts the last selection, 2, without a new
        // setSelection.
        GameScreen.updateEnergy(0);
        GameScreen.processPending();
        assertNotEquals(STARTED, player.getStatus());
        GameScreen.updateEnergy(30);
        GameScreen.processPending();
        assertEquals(STARTED, player.getStatus());
        assertEquals(2, GameScreen.lastSelection);
    }

    @Test
    public void nothingPlaysWhileBlockedOrWithNoEnergyAndAMissingSoundIsSwallowed() throws Exception {
        Phone.stopped();
        GameScreen.initGame(null, null);
        // While blocked is set, a selection starts nothing.
        GameScreen.blocked = true;
        GameScreen.setSelection(1, true);
        GameScreen.processPending();
        assertNotEquals(STARTED, GameScreen.soundPlayer.getStatus());
        GameScreen.blocked = false;
        GameScreen.energy = 0;
        GameScreen.setSelection(1, true);
        GameScreen.processPending();
        assertNotEquals(STARTED, GameScreen.soundPlayer.getStatus());
        // Energy is put back before the next case, which would otherwise be silenced by energy 0.
        GameScreen.energy = 75;

        // This index is one past soundNames, and processPending has to swallow the failure instead
        // of throwing.
        GameScreen.setSelection(GameScreen.soundNames.length, false);
        GameScreen.processPending();
        assertNotEquals(STARTED, GameScreen.soundPlayer.getStatus());
    }
}
