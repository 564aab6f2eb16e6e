package app.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class represents a Audio player. It uses the J2ME Media API.
 */
public class AudioPlayer   implements PlayerListener, PlaybackControl {
	public Player player;

	private boolean active = false;
	private VolumeControl volumeControl = null;
	private int volume = 0;

	private String resourceName = null;
	private int format = FORMAT_WAV;

	/**
	 * Create an Audio Player
	 * @param resourceName
	 * 	The name of the resource.
	 * @param format
	 * 	The format of the resource, eg {@link #FORMAT_WAV}.
	 */
	public AudioPlayer(String resourceName, int format) {
		this.resourceName = resourceName;
		this.format = format;
	}

	/**
	 * Receives events and notices from the player.
	 * @param player
	 * 	The source player.
	 * @param eventName
	 * 	A descriptive name of the event.
	 * @param eventData
	 * 	Optional additional event data.
	 */
	public void playerUpdate(Player player, String eventName, Object eventData) {
		System.out.println("EVENT: " + eventName);

		try {
			System.out.println("EVENT: " + eventName);

			// If the player reached the end of the media, clear the player.
			if (eventName == PlayerListener.END_OF_MEDIA) {
				// Player is done, release it.
				releasePlayer();
				clearPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts playing using the current resource.
	 */
	public void play() {

		// Playback setup can block while the resource is read and prefetched, so it runs off the
		// calling thread.
		new Thread(new Runnable() {
			public void run() {
				startPlayback();
			}
		}).start();
	}

	/**
	 * Perform the actual play operation.
	 */
	private synchronized void startPlayback() {
		System.out.println("Player: Starting player: " + resourceName);

		try {
			// A player left PREFETCHED by stop() is restarted as is, without reopening the
			// resource stream.
			if (player != null && player.getState() == Player.PREFETCHED) {
				// ready to go.
				player.start();
			} else {
				// dispose of any existing player
				releasePlayer();

				// get the audio input stream
				InputStream is = getClass().getResourceAsStream(resourceName);

				// create the audio player.
				if (format == FORMAT_WAV) {
					try {
						// Some devices only accept one of the two WAV content types, so the second
						// is tried when the first raises MediaException.
						player = Manager.createPlayer(is, "audio/x-wav");
					} catch (MediaException e) {
						player = Manager.createPlayer(is, "audio/wav");
					}
				} else if (format == FORMAT_MP3) {
					player = Manager.createPlayer(is, "audio/mp3");					
				} else if (format == FORMAT_AMR) {
					player = Manager.createPlayer(is, "audio/amr");					
				} else if (format == FORMAT_MIDI) {
					player = Manager.createPlayer(is, "audio/midi");
				}

				// Make sure we know when the playback has completed.
				player.addPlayerListener(this);

				// Make sure the audio player is ready.
				player.realize();
				player.prefetch();

				// Get the volume control.
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
				// VolumeControl takes 0-100, so the 0-10 volume is scaled by ten; volume 8 gives
				// level 80.
				volumeControl.setLevel(volume * 10);
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearPlayer();
		}
	}

	/**
	 * Ensure all resources are released.
	 */
	synchronized void releasePlayer() {
		try {
			if (player != null) {
				// Each step moves the player down one state, so the checks run in this order:
				// STARTED to PREFETCHED, PREFETCHED to REALIZED, and only then close().
				if (player.getState() == Player.STARTED) {
					player.stop();
				}

				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}

				if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
					player.close();
				}
			}

			volumeControl = null;
			player = null;
		} catch (Exception e) {			
			// Whatever the failure, the references are dropped so the next play() builds a new
			// player.
			clearPlayer();
		}
	}

	/**
	 * Drop the references to the current player and its volume control.
	 */
	public void clearPlayer() {
		volumeControl = null;
		player = null;
	}

	/**
	 * Releases the current player and its resources in the background.
	 */
	public void release() {
		new Thread(new Runnable() {
			public void run() {
				releasePlayer();
			}
		}).start();
	}

	/**
	 * Stops the current player and its playback.
	 */
	public void stop() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (AudioPlayer.this) {
					try {
						// Make sure we have an active player.
						if (player != null && player.getState() == Player.STARTED) {
							// stop() leaves the player PREFETCHED, so a following play() resumes
							// quickly; any other state releases it.
							player.stop();
						} else {
							// Release resources.
							releasePlayer();
						}
					} catch (MediaException e) {
						clearPlayer();
					}
				}
			}
		}).start();
	}

	/**
	 * Adjust the player volume.
	 * @param volume
	 * 	The new player volume (0-10)
	 */
	public void setVolume(int volume) {
		// Record the new value.
		this.volume = volume;

		// If we have a volume control, update it.
		if (volumeControl != null) { 
			volumeControl.setLevel(this.volume * 10);
		}
	}

	/**
	 * @return The current player volume.
	 */
	public int getVolume() {
		return volume;
	}

	/**
	 * Set the name of the resource to play.
	 * @param resourceName
	 * 	The resource name (eg /audio.wav).
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
		// Releasing the player forces the next play() to load the new resource instead of
		// restarting the prefetched one.
		releasePlayer();
	}
}
