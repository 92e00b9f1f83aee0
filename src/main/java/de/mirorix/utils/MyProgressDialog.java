/*
 * Builds an alert dialog from the progress_dialog layout and keeps its views in fields.
 * setBytesToLoad stores a total, which is the only state shared across threads. setLoadedBytes
 * turns a loaded count into a percentage on the primary or secondary bar and into the two labels,
 * and bytesToString formats the sizes for those labels. The getters hand out the views so callers
 * can change the parts and texts directly.
 */
package de.mirorix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.R;

/**
 * A download progress dialog: a message, optionally a checklist of three phases, a progress bar
 * with a primary and a secondary progress, the percentage and the loaded/total bytes.
 */
public class MyProgressDialog extends AlertDialog {

	private TextView dialogMessage, percentTextView, bytesTextView;
	private CheckedTextView partOneTextView, partTwoTextView, partThreeTextView;
	private ProgressBar progressBar, progressBarSmall;
	/** set from the background thread, read on the UI thread */
	private volatile long bytesToLoad;

	/**
	 * @param threeParts true shows the three phases; the first one is marked as current
	 */
	public MyProgressDialog(Context context, String message, boolean threeParts) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
		dialogMessage = (TextView) view.findViewById(R.id.progressDialogMessage);
		partOneTextView = (CheckedTextView) view.findViewById(R.id.progressDialogPartOne);
		partTwoTextView = (CheckedTextView) view.findViewById(R.id.progressDialogPartTwo);
		partThreeTextView = (CheckedTextView) view.findViewById(R.id.progressDialogPartThree);
		progressBar = (ProgressBar) view.findViewById(R.id.progressDialogBar);
		progressBarSmall = (ProgressBar) view.findViewById(R.id.progressDialogBarSmall);
		percentTextView = (TextView) view.findViewById(R.id.progressDialogPercent);
		bytesTextView = (TextView) view.findViewById(R.id.progressDialogBytes);
		dialogMessage.setText(message);
		// With three parts the first label is made bold as the current one; otherwise the whole
		// parts container is hidden, so the part getters still return views that are just not
		// visible.
		if (threeParts) {
			partOneTextView.setTypeface(null, Typeface.BOLD);
		} else {
			view.findViewById(R.id.progressDialogParts).setVisibility(View.GONE);
		}
		setView(view);
		// Not cancelable, so the back key does not close the dialog while it is shown.
		setCancelable(false);
	}

	/**
	 * Only stores the total (may be called from a background thread); -1 means unknown.
	 */
	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}

	/**
	 * Shows the loaded bytes on bar 1 (primary progress) or 2 (secondary progress) and in the
	 * labels.
	 */
	public void setLoadedBytes(long loaded, int bar) {
		// Reads the volatile total once so the checks and the division below all use the same
		// value.
		long total = bytesToLoad;
		// A total of zero or the unknown -1 gives 0 and an empty percent label; otherwise 512 of
		// 2048 bytes gives 25, and more loaded than total, such as 3000 of 2000, is capped at 100.
		int percent = total > 0 ? (int) Math.min(100, loaded * 100 / total) : 0;
		if (bar == 2) {
			progressBar.setSecondaryProgress(percent);
		} else {
			progressBar.setProgress(percent);
		}
		percentTextView.setText(total > 0 ? percent + " %" : "");
		bytesTextView.setText(total > 0 ? bytesToString(loaded) + " / " + bytesToString(total) : bytesToString(loaded));
	}

	public void resetProgressOne() {
		setLoadedBytes(0, 1);
	}

	/**
	 * Human-readable size like '512 B', '3,4 MB'.
	 */
	public static String bytesToString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB" };
		// Divides until the value is under 1024 or the unit is GB, the largest one: 3565158 bytes
		// gives 3481.6 KB, then 3.4 MB; larger sizes stay in GB, so 5 TB reads 5120.0 GB.
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// The decimal separator follows the default locale.
		return String.format("%.1f %s", value, units[unit]);
	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}

	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}

	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}

	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}

	public TextView getPercentTextView() {
		return percentTextView;
	}

	public TextView getBytesTextView() {
		return bytesTextView;
	}
}
