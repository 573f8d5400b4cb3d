package net.obdemex.sg.audio;

import net.obdemex.sg.data.LocalizedPOI;

/**
 * Adapter for SGAudioPlayerListener. Extend this class to only
 * need a subset of listener methods.
 */
public abstract class SGAudioPlayerAdapter implements SGAudioPlayerListener {

	/*
	 * (non-Javadoc)
	 * @see net.obdemex.sg.audio.SGAudioPlayerListener
	 * #trackStarted(net.obdemex.sg.data.LocalizedPOI, int, int, java.lang.String)
	 */
	@Override
	public void trackStarted(LocalizedPOI id, int startTime, int playbackTime,
			String trigger) {}

	/*
	 * (non-Javadoc)
	 * @see net.obdemex.sg.audio.SGAudioPlayerListener
	 * #trackPaused(net.obdemex.sg.data.LocalizedPOI, int)
	 */
	@Override
	public void trackPaused(LocalizedPOI id, int pauseTime) {}

	/*
	 * (non-Javadoc)
	 * @see net.obdemex.sg.audio.SGAudioPlayerListener
	 * #trackFinished(net.obdemex.sg.data.LocalizedPOI, boolean)
	 */
	@Override
	public void trackFinished(LocalizedPOI id, boolean wasForcedToPlay) {}

	/*
	 * (non-Javadoc)
	 * @see net.obdemex.sg.audio.SGAudioPlayerListener
	 * #playerIdle()
	 */
	@Override
	public void playerIdle() {}

	/*
	 * (non-Javadoc)
	 * @see net.obdemex.sg.audio.SGAudioPlayerListener
	 * #playbackError(net.obdemex.sg.data.LocalizedPOI, java.lang.Throwable)
	 */
	@Override
	public void playbackError(LocalizedPOI id, Throwable ex) {}

}
