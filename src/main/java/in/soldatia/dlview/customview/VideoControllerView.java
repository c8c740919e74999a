/*
 * Inflates its own layout and drives a player that it receives as a MediaPlayerControl.
 * setMediaPlayer must therefore be called before any button or the bar is used. show() copies the
 * position, duration and play state into the bar, the two time labels and the pause icon, then
 * schedules the view to hide. Each pause tap and each user drag calls show() again, which pushes
 * the hiding back. The bar works in thousandths of the duration in both directions: show() turns
 * the position into a bar value, and a drag turns the bar value back into a seek.
 */
package in.soldatia.dlview.customview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import in.soldatia.dlview.R;

import java.util.Locale;

/**
 * Play/pause, seek bar, times and fullscreen controls laid over the bottom of a video. A show
 * lasts three seconds.
 */
public class VideoControllerView extends FrameLayout {
	/**
	 * Set by setMediaPlayer. show() returns early while it is null.
	 */
	private MediaPlayerControl player;
	private ImageButton pauseButton;
	private SeekBar progress;
	private TextView currentTime;
	private TextView endTime;
	/**
	 * One shared instance, so that removeCallbacks in show() can cancel the hide that is already
	 * pending.
	 */
	private final Runnable hide = () -> setVisibility(GONE);

	public VideoControllerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this);
		pauseButton = findViewById(R.id.pause);
		progress = findViewById(R.id.mediacontroller_progress);
		currentTime = findViewById(R.id.time_current);
		endTime = findViewById(R.id.time);
		// Hidden until the first show().
		setVisibility(GONE);
		pauseButton.setOnClickListener(v -> {
			if (player.isPlaying()) {
				player.pause();
			} else {
				player.start();
			}
			// Refreshes the icon to the new play state and restarts the three-second timer.
			show();
		});
		// The bar counts in thousandths of the duration, whatever the video's length.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// show() calls setProgress, which reports here with fromUser false. Only drags
				// seek, so refreshing the bar never moves playback.
				if (fromUser) {
					// The long keeps the product from overflowing int on long videos. Example:
					// value 500 on a 60000 ms video seeks to 60000 * 500 / 1000 = 30000 ms.
					player.seekTo((int) ((long) player.getDuration() * value / 1000));
					show();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.fullscreen).setOnClickListener(v -> player.toggleFullScreen());
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
	}

	/**
	 * Adds the controls across the bottom of the video's container.
	 */
	public void setAnchorView(ViewGroup view) {
		// Full width and content height, pinned to the bottom of the container.
		view.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * Shows the controls with the player's current state; does nothing before setMediaPlayer.
	 */
	public void show() {
		if (player == null) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A duration of zero or less, before the player knows its length, leaves the bar where it
		// was instead of dividing by zero.
		if (duration > 0) {
			// Example: 10000 ms into 60000 ms gives 1000 * 10000 / 60000 = 166.
			progress.setProgress((int) (1000L * position / duration));
		}
		currentTime.setText(stringForTime(position));
		endTime.setText(stringForTime(duration));
		pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		setVisibility(VISIBLE);
		// Cancelling first means repeated calls leave a single pending hide, three seconds after
		// the latest call.
		removeCallbacks(hide);
		postDelayed(hide, 3000);
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on; e.g. 65000 gives 1:05.
	 */
	public String stringForTime(int timeMs) {
		// Integer division drops the leftover milliseconds. Example: 3599999 ms gives 3599 s,
		// shown as 59:59, and 3725000 ms gives 1 h, 2 min and 5 s, shown as 1:02:05.
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			// Locale.ROOT keeps the digits and separators the same whatever the device's language
			// is.
			return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
	}

	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}
}
