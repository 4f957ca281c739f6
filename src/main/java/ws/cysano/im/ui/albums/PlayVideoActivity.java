/*
 * Plays the video whose URI string arrives in the intent extra "path", using a VideoView with a
 * MediaController. onCreate binds the view, attaches listeners and parses the URI. onStart loads
 * and starts it, onPause saves the position and stops, and onResume reloads when stopped and
 * restores the position.
 */
package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * play video
 */
public class PlayVideoActivity extends BaseActivity {

	public VideoView videoView;
	public MediaController mediaController;
	public Uri videoUri;
	/**
	 * Position in milliseconds to restore in onResume; -1 means nothing is pending.
	 */
	public int savedPosition = 0;

	public boolean destroyed = false;

	/**
	 * Set in onPause so onResume reloads the URI after stopPlayback.
	 */
	private boolean playbackStopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_play_video);

		bindViews();
		setupListeners();
		// bindViews must run first, since both following calls use videoView.
		initPlayback();

	}

	public final void bindViews() {
		videoView = (VideoView) findViewById(R.id.videoView);

	}

	public final void initPlayback() {
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);

		Intent intent = getIntent();
		String path = intent.getStringExtra("path");

		videoUri = Uri.parse(path);

	}

	public final void setupListeners() {

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				if (!destroyed) {
					// At the end of playback the video rewinds and shows the controls, unless the
					// activity is already destroyed.
					videoView.seekTo(0);
					mediaController.show();
				}

			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {

				Logger.logInfo("PlayVideoActivity", "error arg1=" + what + " arg2=" + extra);

				videoView.seekTo(videoView.getDuration());

				mediaController.show();

				// Returning false leaves the error unhandled, so VideoView continues with its own
				// error handling.
				return false;
			}

		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onPause() {
		savedPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		playbackStopped = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		if (playbackStopped) {
			videoView.setVideoURI(videoUri);
			videoView.start();
			playbackStopped = false;
		}
		// On first launch this seeks to 0; afterwards the -1 marker skips it until onPause saves
		// again.
		if (savedPosition >= 0) {
			videoView.seekTo(savedPosition);
			savedPosition = -1;
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		Logger.logInfo("PlayVideoActivity", "videoView start!!");
		videoView.setVideoURI(videoUri);
		videoView.start();
		playbackStopped = false;
		super.onStart();
	}

}
