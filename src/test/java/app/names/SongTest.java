/*
 * Tests song playback by driving the app through its menu commands: playing to the end, stopping,
 * applying the volume from the song settings, and an AudioPlayer restarting and releasing its
 * player. boot() runs before each test, and the song player is read from the engine's song field.
 * Because playback state changes asynchronously, the tests poll the player's state with waitFor.
 */
package app.names;

import static app.names.Phone.*;
import static org.junit.Assert.*;

import app.audio.AudioPlayer;
import app.audio.PlaybackControl;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SongTest {

    @Before
    public void setUp() {
        boot();
    }

    private AudioPlayer song() {
        return (AudioPlayer) field(engine, "song");
    }

    /**
     * A null player counts as not yet reached, so this also waits for the player to be created.
     */
    private static void waitForState(AudioPlayer song, int state) {
        waitFor(() -> song.player != null && song.player.getState() == state);
    }

    @Test
    public void playSongStartsTheTuneUntilItsEnd() {
        menu(app.playSongCmd);
        assertTrue(engine.speakerOn);
        waitForState(song(), Player.STARTED);
        // the player is dropped at the end of the media
        waitFor(() -> song().player == null);
        menu(app.stopSongCmd);
        assertFalse(engine.speakerOn);
    }

    @Test
    public void stopSongStopsThePlayer() {
        menu(app.playSongCmd);
        waitForState(song(), Player.STARTED);
        Player player = song().player;
        menu(app.stopSongCmd);
        assertFalse(engine.speakerOn);
        waitFor(() -> player.getState() != Player.STARTED);
    }

    @Test
    public void theVolumeChosenInSongSettingsIsTheLevelOfTheNextPlay() {
        menu(app.songSettingsCmd);
        // The settings form may appear after the command returns, so wait until it is the current
        // screen.
        waitFor(() -> current() != null && current() == field(engine, "songForm"));
        Form form = (Form) current();
        assertEquals(8, ((Gauge) form.get(0)).getValue());
        ((Gauge) form.get(0)).setValue(3);
        press(engine, "okCommand", form);
        // a new player is made for the next play; it keeps the volume once it has started
        song().setResourceName("/song.mid");
        menu(app.playSongCmd);
        waitForState(song(), Player.STARTED);
        // The volume is checked only once the started player exposes a VolumeControl.
        assertNotNull(song().player.getControl("VolumeControl"));
        assertEquals(3, song().getVolume());
        menu(app.stopSongCmd);
        // Restores the engine volume to 8, the level the gauge showed, for later tests.
        engine.volume = 8;
    }

    @Test
    public void aStoppedPlayerRestartsAndANewResourceReleasesIt() {
        AudioPlayer player = new AudioPlayer("/song.mid", PlaybackControl.FORMAT_MIDI);
        player.play();
        waitForState(player, Player.STARTED);
        Player first = player.player;
        player.stop();
        // Stopping leaves the player prefetched rather than closed, so the next play reuses the
        // same instance.
        waitFor(() -> first.getState() == Player.PREFETCHED);
        player.play();
        waitForState(player, Player.STARTED);
        assertSame(first, player.player);
        // Setting a resource, even the same name, closes the current player and clears the
        // reference.
        player.setResourceName("/song.mid");
        assertNull(player.player);
        assertEquals(Player.CLOSED, first.getState());
    }
}
