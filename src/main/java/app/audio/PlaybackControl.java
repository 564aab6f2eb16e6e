package app.audio;

/**
 * This interface defines the common control elements for an Audio or Video Player.
 */
public interface PlaybackControl {
	/** Format constant used to indicate a WAV resource. */
	public static final int FORMAT_WAV = 1;

	/** Format constant used to indicate an MP3 resource. */
	public static final int FORMAT_MP3 = 2;

	/** Format constant used to indicate an AMR resource. */
	public static final int FORMAT_AMR = 3;

	/** Format constant used to indicate an MIDI resource. */
	public static final int FORMAT_MIDI = 4;

	/** Start playback using the current resource. */
	public void play();

	/** Stop playback. */
	public void stop();

	/** Release any player resources. */
	public void release();

	/**
	 * Set the player volume.
	 * @param volume Volume level 0-10.
	 */
	public void setVolume(int volume);

	/** @return The current volume level. */
	public int getVolume();

	/**
	 * Set the resource name.
	 * @param resourceName A valid J2ME resource locator, eg "/audio.wav".
	 */
	public void setResourceName(String resourceName);
}
