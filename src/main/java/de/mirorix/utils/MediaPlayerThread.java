/*
 * Polls the player's position every 500 ms and posts it to the seek bar until it is stopped,
 * interrupted, or the player is released. The flags are changed under the thread's own monitor,
 * and the loop reads them there. The sleep happens outside the monitor, so the owner can take it
 * between polls.
 */
package de.mirorix.utils;

import android.media.MediaPlayer;
import android.widget.SeekBar;

/**
 * Moves the player bar's seek bar along with the playing audio, every half second. Paused, it
 * waits on its own monitor: the owner calls resumeMe() or stopMe() and then notify() while
 * holding it. The position is set on the UI thread, because the seek bar's listener updates a
 * label.
 */
public class MediaPlayerThread extends Thread {
	private final MediaPlayer player;
	private final SeekBar seekBar;
	private volatile boolean paused = false;
	private boolean stopped = false;

	public MediaPlayerThread(MediaPlayer player, MediaPlayerView view) {
		this.player = player;
		this.seekBar = view.getSeekBar();
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (this) {
					// A loop rather than an if guards against spurious wake-ups. resumeMe and
					// stopMe do not notify, so without the owner's notify a paused thread keeps
					// waiting.
					while (paused && !stopped)
						wait();
					if (stopped)
						return;
					// getCurrentPosition throws IllegalStateException once the player is released,
					// which ends run below.
					final int position = player.getCurrentPosition();
					seekBar.post(new Runnable() {
						@Override
						public void run() {
							// a pause meanwhile (e.g. on completion) keeps the position it set
							if (!paused)
								seekBar.setProgress(position);
						}
					});
				}
				// The sleep is outside the synchronized block, so pauseMe, resumeMe and stopMe
				// never wait out a full half second.
				sleep(500);
			}
		} catch (InterruptedException e) {
			// ends the thread
		} catch (IllegalStateException e) {
			// the player was released
		}
	}

	public synchronized void pauseMe() {
		paused = true;
	}

	public synchronized void resumeMe() {
		paused = false;
	}

	public synchronized void stopMe() {
		stopped = true;
	}
}
