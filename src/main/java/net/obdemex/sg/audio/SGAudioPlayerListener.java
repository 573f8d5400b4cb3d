package net.obdemex.sg.audio;

import net.obdemex.sg.data.LocalizedPOI;

/**
 * Interface for providing notification
 * of important event with track playback.
 */
public interface SGAudioPlayerListener {

	/**
	 * Function informs player that poi
	 * playback has started or resumed.
	 *
	 * @param poi current poi.
	 * @param startTime current playback position.
	 * @param playbackTime track duration.
	 * @param trigger playback trigger (like "manual").
	 */
	public void trackStarted(LocalizedPOI poi, int startTime, int playbackTime, String trigger);
	
	/**
	 * Fires when function goes to pause
	 * state.
	 *
	 * @param poi current poi.
	 * @param pauseTime position in the audio stream where player has been paused.
	 */
	public void trackPaused(LocalizedPOI poi, int pauseTime);
	
	/**
	 * Fires when track playback is finished.
	 *
	 * @param poi current poi.
	 * @param wasForcedToPlay whether the track goes to the excursion history.
	 */
	public void trackFinished(LocalizedPOI poi, boolean wasForcedToPlay);
	
	/**
	 * Fires when player has became an idle state.
	 */
	public void playerIdle();
	
	/**
	 * Fires when some error occurs during playback.
	 *
	 * @param poi current poi.
	 * @param ex error.
	 */
	public void playbackError(LocalizedPOI poi, Throwable ex);
	
}
