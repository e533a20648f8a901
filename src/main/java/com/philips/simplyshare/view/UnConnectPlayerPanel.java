/*
 * Reuses the full player layout as a reduced panel for a renderer, hiding the tabs, browse, time
 * texts, progress, repeat and random images and transport buttons, so only play/pause, the mute
 * icon and volume remain. Once a renderer is given, the panel registers a queue observer, draws
 * the current play state and volume, and then sends play/pause taps and volume changes to it. A
 * tap on the panel itself notifies the close listener and unregisters the observer. Only the
 * constructor taking a close listener inflates views; the two attribute-set constructors leave
 * every view field null.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

public class UnConnectPlayerPanel extends DragableRelativeLayout {

	private static final String TAG = "UnConnectPlayerPanel";

	private Button nowplaying;
	private Button shareList;
	private ImageButton playOrPause;
	private ImageView muteButton;
	private SeekBar volumeProgressBar;

	/**
	 * Only the listener constructor computes this; it decides whether the tab buttons exist to be
	 * hidden.
	 */
	private boolean isPad = false;
	private OnCloseListener onCloseListener;
	private IRenderer iRenderer;

	/**
	 * Acts only on play-state changes; the other callbacks are left empty.
	 */
	IRenderer.QueueObserver queueObserver = new IRenderer.QueueObserver() {

		@Override
		public void onVolumeChange(int percent) {
		}

		@Override
		public void onTrackChange(int playindex) {
		}

		@Override
		public void onPlayStateChange(int playindex, IRenderer.RendererPlayState newstate) {
			// Posting runs the image change on the UI thread whichever thread delivers the
			// callback; the state is read again from the renderer when the runnable runs, not
			// taken from newstate.
			post(new Runnable() {
				@Override
				public void run() {
					// compareTo returns 0 only for the same enum constant, so only the playing
					// state shows the pause image, and every other state shows play.
					if (iRenderer.getRendererDeviceState().compareTo(
							IRenderer.RendererPlayState.RENDERER_PLAYING) == 0) {
						Log.i(TAG, "is playing");
						playOrPause
								.setBackgroundResource(R.drawable.btn_player_pause);
					} else {
						Log.i(TAG, "is pause");
						playOrPause
								.setBackgroundResource(R.drawable.btn_player_play);
					}
				}
			});
		}

		@Override
		public void onPlayPositionChange(String currentPosition,
				String duration, float percentComplete) {
		}

		@Override
		public void onMetadataChange(ListItem m) {
		}

		@Override
		public void onError(IRenderer.RendererQueueError error) {
		}
	};

	public UnConnectPlayerPanel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnConnectPlayerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnConnectPlayerPanel(Context context,
			OnCloseListener onCloseListener) {
		super(context);
		isPad = ComputeTool.isPad(context);
		this.onCloseListener = onCloseListener;
		setupView();
	}

	public void setupView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent, so the layout's views become children of the panel
		// and are found with this.findViewById.
		inflater.inflate(R.layout.music_player_new, this);

		if (!isPad) {
			nowplaying = (Button) this
					.findViewById(R.id.playing_panel_now_playing);
			shareList = (Button) this
					.findViewById(R.id.playing_panel_share_list);

			// INVISIBLE keeps the space these views take, so the remaining controls stay where the
			// full player layout puts them.
			nowplaying.setVisibility(View.INVISIBLE);
			shareList.setVisibility(View.INVISIBLE);
		}

		playOrPause = (ImageButton) this.findViewById(R.id.pause);
		volumeProgressBar = (SeekBar) this.findViewById(R.id.volumeProgress);
		muteButton = (ImageView) this.findViewById(R.id.volumnIcon);

		this.findViewById(R.id.currentTimeText).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.playing_panel_browse).setVisibility(
				View.INVISIBLE);
		this.findViewById(R.id.totalTimeText).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.playingProgress).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.repeatImage).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.randomImage).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.play_back).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.stop).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.play_next).setVisibility(View.INVISIBLE);
		if (isPad) {
			this.findViewById(R.id.sharelist_total_songs_label).setVisibility(
					View.INVISIBLE);
			this.findViewById(R.id.sharelist_total_songs_label).setVisibility(
					View.INVISIBLE);
		}

		// Fires for taps on the panel that no child handles; unregistering stops the observer from
		// updating this panel after it closes.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onCloseListener != null) {
					onCloseListener.onClose();
				}

				if (iRenderer != null) {
					iRenderer.unregisterListener(queueObserver);
				}
			}
		});

		playOrPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// true makes checkPlayingState send pause or resume; the button image changes
				// later, when the renderer reports the new state to the observer.
				checkPlayingState(true);
			}
		});

		volumeProgressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The volume is sent once, when the user lets go of the thumb, not on each
						// progress step.
						checkVolume(true);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}

	/**
	 * With isControl true the renderer's current state is inverted; with false only the button
	 * image is redrawn. Nothing happens before a renderer is set.
	 */
	public void checkPlayingState(boolean isControl) {
		if (iRenderer != null) {
			if (iRenderer.getRendererDeviceState().compareTo(
					IRenderer.RendererPlayState.RENDERER_PLAYING) == 0) {
				Log.i(TAG, "is playing");

				if (isControl) {
					iRenderer.pause(true);
				} else {
					playOrPause
							.setBackgroundResource(R.drawable.btn_player_pause);
				}
			} else {
				Log.i(TAG, "is pause");

				if (isControl) {
					iRenderer.resume(true);
				} else {
					playOrPause
							.setBackgroundResource(R.drawable.btn_player_play);
				}
			}
		}
	}

	/**
	 * For example, with isControl true and the bar at 0, the mute icon shows pressed and 0 is sent
	 * as the volume; with false and a renderer at 35, the icon shows the common image and the bar
	 * moves to 35.
	 */
	public void checkVolume(boolean isControl) {
		if (iRenderer != null) {
			Log.i(TAG, "checkVolume:" + iRenderer.getVolumePercent());

			if (isControl) {
				if (volumeProgressBar.getProgress() == 0) {
					muteButton.setBackgroundResource(R.drawable.btn_mute_pressed);
				} else {
					muteButton.setBackgroundResource(R.drawable.btn_mute_common);
				}

				iRenderer.setVolumePercent(volumeProgressBar.getProgress());
			} else {
				// get volume from iRenderer
				if (iRenderer.getVolumePercent() == 0) {
					muteButton.setBackgroundResource(R.drawable.btn_mute_pressed);
				} else {
					muteButton.setBackgroundResource(R.drawable.btn_mute_common);
				}
				volumeProgressBar.setProgress(iRenderer.getVolumePercent());
			}
		}
	}

	public void setIRenderer(IRenderer iRenderer) {
		this.iRenderer = iRenderer;
		// A null renderer is still stored, and the two checks that follow then do nothing.
		if (this.iRenderer != null) {
			iRenderer.registerListener(queueObserver);
		}
		// false only syncs the button image and volume bar from the renderer, without sending
		// commands.
		checkPlayingState(false);
		checkVolume(false);
	}

	public interface OnCloseListener {
		void onClose();
	}
}
