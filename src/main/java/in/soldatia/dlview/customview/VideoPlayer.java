/*
 * Plays one video through a MediaPlayer drawn on a SurfaceView, acts as the control backend for
 * VideoControllerView, and records which spans of the video were watched as BreakPoints. The
 * caller builds it, sets a CloseVideo listener and calls setup; the surface callback then prepares
 * the player asynchronously, and onPrepared attaches the controller, seeks to the resume position
 * and starts. Each seek closes the span from startPoint to the current position. A back press or
 * the end of playback closes the last span, stores the list in views and hands views to the
 * listener.
 */
package in.soldatia.dlview.customview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import in.soldatia.dlview.models.BreakPoints;
import in.soldatia.dlview.models.VideoDao;
import in.soldatia.dlview.models.Views;

import java.io.IOException;
import java.util.ArrayList;

public class VideoPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		VideoControllerView.MediaPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

	/**
	 * Must be set before backPressed, onCompletion or toggleFullScreen run, since all three call
	 * it.
	 */
	private CloseVideo closeVideoListener;
	private ProgressBar progressBar;
	private Views views;
	private String TAG = VideoPlayer.class.getSimpleName();
	private Context context;
	VideoControllerView controller;
	private SurfaceView videoSurface;
	private SurfaceHolder videoHolder;
	MediaPlayer player;
	private VideoDao videoDao;
	/**
	 * Resume position in milliseconds, applied by the seek in onPrepared.
	 */
	int lastDuration;
	/**
	 * Start, in milliseconds, of the span being watched now; it begins at 0 and only seekTo
	 * changes it.
	 */
	private int startPoint = 0;
	FrameLayout frameLayout;
	private ArrayList<BreakPoints> breakPointsList = new ArrayList<>();

	public VideoPlayer(Context mContext, SurfaceView videoSurface, FrameLayout frameLayout, Views mViews, ProgressBar progressBar) {
		this.videoSurface = videoSurface;
		this.context = mContext;
		this.frameLayout = frameLayout;
		this.views = mViews;
		this.progressBar = progressBar;
	}

	/**
	 * Closes the current span at the player's position and reports it, so it needs the player and
	 * must run before finished(), which releases and nulls it.
	 */
	public void backPressed() {
		BreakPoints breakPoints = new BreakPoints(startPoint, player.getCurrentPosition());
		breakPointsList.add(breakPoints);
		views.setBreakPointsList(breakPointsList);
		Log.e("Views Data ", new Gson().toJson(views));
		closeVideoListener.closeVideo(views);
	}

	public void finished() {
		player.release();
		player = null;
	}

	/**
	 * RENDERING_START and BUFFERING_END hide the progress bar and BUFFERING_START shows it; other
	 * codes leave it unchanged.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
			progressBar.setVisibility(View.GONE);
		}
		if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
			progressBar.setVisibility(View.GONE);
		}
		return false;
	}

	public interface CloseVideo {
		void closeVideo(Views views);

		void changeOrientation();
	}

	public void setCloseVideoListener(CloseVideo closeVideoListener) {
		this.closeVideoListener = closeVideoListener;
	}

	/**
	 * Must be called before the surface is created, since surfaceCreated uses player. Data source
	 * errors are only printed, leaving a player that surfaceCreated cannot prepare.
	 */
	public void setup(VideoDao videoDao, int lastDuration) {
		this.videoDao = videoDao;
		this.lastDuration = lastDuration;
		videoHolder = videoSurface.getHolder();
		videoHolder.addCallback(this);
		player = new MediaPlayer();
		controller = new VideoControllerView(context);
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(context, Uri.parse(videoDao.getVideoUrl()));
			player.setOnPreparedListener(this);
			player.setOnInfoListener(this);
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.e("On Surface Changed", " Called");
	}

	/**
	 * Preparing only once the surface exists ensures the video has a display to render to;
	 * prepareAsync then leads to onPrepared. A player without a data source, or one already
	 * prepared when the surface comes back, only takes the new display.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
		try {
			player.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.e("LAst duration", player.getCurrentPosition() + "");
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		try {
			controller.setMediaPlayer(this);
			controller.setAnchorView(frameLayout);
			// Seeking before start makes playback begin at lastDuration rather than at 0.
			player.seekTo(lastDuration);
			player.setScreenOnWhilePlaying(true);
			player.start();
			player.setOnCompletionListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// Buffer progress is not tracked, so the controller always sees 0.
		return 0;
	}

	/**
	 * This and getDuration return 0 when the player call throws, such as after finished() has
	 * nulled player.
	 */
	@Override
	public int getCurrentPosition() {
		try {
			return player.getCurrentPosition();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		try {
			return player.getDuration();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean isPlaying() {
		try {
			return player.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void pause() {
		player.pause();
	}

	/**
	 * Before moving, records the span from startPoint to the current position with the smaller
	 * value first, then starts a new span at pos. Example: startPoint 10000, position 25000, seek
	 * to 5000 adds (10000, 25000) and sets startPoint to 5000; with startPoint 30000 and position
	 * 20000 the span is stored as (20000, 30000).
	 */
	@Override
	public void seekTo(int pos) {
		BreakPoints breakPoints;
		if (startPoint > player.getCurrentPosition()) {
			breakPoints = new BreakPoints(player.getCurrentPosition(), startPoint);
		} else {
			breakPoints = new BreakPoints(startPoint, player.getCurrentPosition());
		}
		startPoint = pos;
		Log.e(TAG + " Current Duration ", controller.stringForTime(player.getCurrentPosition()) + " Seek To " + controller.stringForTime(pos));
		Log.e(TAG + " Current Duration ", player.getCurrentPosition() + " Seek To " + pos);
		Log.e(TAG + " Break Points ", new Gson().toJson(breakPoints));
		// Only spans whose getDifference() is not negative are kept.
		if (breakPoints.getDifference() >= 0) {
			breakPointsList.add(breakPoints);
		}
		player.seekTo(pos);
	}

	@Override
	public void start() {
		player.start();
	}

	/**
	 * Orientation changes are left to the listener, and isFullScreen always answers false.
	 */
	@Override
	public void toggleFullScreen() {
		Log.e("Full Screen", "Clicked+");
		closeVideoListener.changeOrientation();
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	public void touchPressed() {
		controller.show();
	}

	/**
	 * Closes the final span at the full duration and reports it, like backPressed; errors are only
	 * printed.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		try {
			BreakPoints breakPoints = new BreakPoints(startPoint, player.getDuration());
			breakPointsList.add(breakPoints);
			views.setBreakPointsList(breakPointsList);
			Log.e("Views Data ", new Gson().toJson(views));
			closeVideoListener.closeVideo(views);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
