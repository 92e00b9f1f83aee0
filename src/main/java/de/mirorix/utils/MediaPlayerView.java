/*
 * Builds the player bar by inflating media_player_view into itself and keeps the views it needs.
 * Callers fetch the buttons and the seek bar through the getters and pass in the duration. Seek
 * bar values are milliseconds, matching the MediaPlayer positions that MediaPlayerThread posts.
 */
package de.mirorix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.R;

/**
 * The audio guide's player bar: back (-15 s), play/pause and forward (+15 s) buttons, a seek bar
 * and the position and duration labels. The owner wires the buttons to its MediaPlayer.
 */
public class MediaPlayerView extends LinearLayout {
	private final View bwdButton, playButton, fwdButton;
	private final SeekBar seekBar;
	private final TextView progressTextView, durationTextView;

	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bar's own layout settings come first; the inflated children are then laid out in a
		// row and centred vertically. The padding is 6 raw pixels on every side.
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(6, 6, 6, 6);
		setBackgroundColor(0xCC333333);
		// With attachToRoot true, the layout's children are added directly to this view, so the
		// findViewById calls below find them; the layout must define all six IDs.
		LayoutInflater.from(context).inflate(R.layout.media_player_view, this, true);
		bwdButton = findViewById(R.id.mediaPlayerBwd);
		playButton = findViewById(R.id.mediaPlayerPlay);
		fwdButton = findViewById(R.id.mediaPlayerFwd);
		seekBar = (SeekBar) findViewById(R.id.mediaPlayerSeekBar);
		progressTextView = (TextView) findViewById(R.id.mediaPlayerProgress);
		durationTextView = (TextView) findViewById(R.id.mediaPlayerDuration);
	}

	public View getBwdButton() {
		return bwdButton;
	}

	public View getPlayButton() {
		return playButton;
	}

	public View getFwdButton() {
		return fwdButton;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public TextView getProgressTextView() {
		return progressTextView;
	}

	/** @param millis length of the loaded audio */
	public void setDuration(int millis) {
		// The seek bar's range equals the audio length, so a progress value is a position in
		// milliseconds.
		seekBar.setMax(millis);
		durationTextView.setText(" / " + millisToMinuteString(millis));
	}

	/** @return "m:ss" */
	public static String millisToMinuteString(int millis) {
		// Integer division drops partial seconds, and negative values become 0: 125999 ms gives
		// 125 s, shown as "2:05", and -1 gives "0:00".
		int seconds = Math.max(0, millis) / 1000;
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}
}
