/*
 * Binds a list row's picture and audio payloads to an image view and a round progress bar, and
 * drives one shared audio player across recycled rows. initAudioPictureAdapter must run before the
 * other methods, because it sets payloadUtil, baseActivity and audioTool and hooks the audio
 * tool's state callback. Row binding either shows a cached picture or queues a background load,
 * and moves live playback progress onto whichever recycled bar now shows the playing payload. A
 * click records the payload id and the bar, then playOrPauseAudio steps the bar's status, and
 * loads run on worker threads numbered so only the newest result plays.
 */
package com.bravifen.base;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravifen.R;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.widget.RoundProgressBar;

import java.io.IOException;
import java.util.List;

public abstract class TalpicAudioPictureBaseAdapter extends TalpicBaseAdapter {
	private BaseActivity baseActivity;
	
	/**
	 *  checked for load image or return  
	 */
	protected boolean getViewToLoadImage = true;
	/**
	 * click to stop or stop current playing audio.
	 */
	protected RoundProgressBar audioPlayer;
	/**
	 * FFid of the payload last clicked for playback; binding compares each row against it to find
	 * the bar that must take over the progress.
	 */
	protected String playingAudioId;
	/**
	 * Set true when a load or replay starts, and false on stop, end, pause or a failed load;
	 * binding reads it to choose between restarting and pausing a moved bar.
	 */
	protected boolean audioPlaying = false;
	protected AudioTool audioTool;
	/**
	 * Local path from the last finished load, reused when a bar in status 3 is clicked so the file
	 * is not fetched again.
	 */
	protected String audioPath;
	protected AsyncPayloadUtil payloadUtil;
	private ListView absListView;
	private MenuBaseActivity menuBaseActivity;

	@Override
	public void notifyDataSetChanged() {
		// Turns per-row image loading back on, because the scroll listener switches it off on
		// every scroll state change.
		getViewToLoadImage = true;
		super.notifyDataSetChanged();
	}

	/**
	 * init tool of audio load audio or play , stop 
	 * @param baseActivity
	 */
	protected void initAudioPictureAdapter(BaseActivity baseActivity) {
		payloadUtil = AsyncPayloadUtil.getInstance();
		payloadUtil.setService(service);
		this.baseActivity = baseActivity;
		audioTool = baseActivity.getAudioTool();
		if(baseActivity instanceof MenuBaseActivity){
			menuBaseActivity = (MenuBaseActivity)baseActivity;
		}
		// Only stop or end-of-play events reset the current bar, and only when one is set; errors
		// are ignored and leave the bar as it was.
		audioTool.setOnStateChangedListener(new OnStateChangedListener() {

			@Override
			public void onStateChanged(int state) {
				if ((state == PLAY_STOP || state == PLAY_OVER) 
						&& audioPlayer != null) {
					audioPlaying = false;
					audioPlayer.stop();
				}
			}

			@Override
			public void onError(int error) {
			}
		});
	}

	protected void initAudioPlayerAndPicture(int position,
			TalpicModel.TM_Payload audioPayload,
			TalpicModel.TM_Payload picturePayload,
			AudioPictureHolder holder) {
		// picture;
		if (picturePayload != null) {
			// Bytes found locally under type 6 are decoded at once; otherwise the view is tagged
			// with the FFid so loadImageByTask can find it later through findViewWithTag, even
			// when the load itself is deferred during scrolling.
			byte[] data = FileUtils.getBytes(picturePayload.getFFid(), 6);
			if (data != null && data.length > 0) {
				holder.itemPicture.setImageBitmap(ImageUtil.getBitmap(data));
			} else {
				holder.itemPicture.setTag(picturePayload.getFFid());
				if (getViewToLoadImage) {
					loadImageByTask(picturePayload.getFFid());
				}
			}
		}

		// audio
		if (audioPayload != null) {
			// A new listener is made on each bind so it captures the current position, and its
			// constructor looks up that row's audio payload immediately.
			RoundProgressBarClickListener clickListener = new RoundProgressBarClickListener(position);
			holder.itemAudioRoundBar.setOnClickListener(clickListener);
			// Because rows are recycled, the bar now showing the playing payload may not be
			// audioPlayer; progress is cloned onto it and audioPlayer is repointed so later clicks
			// and state callbacks reach the visible bar.
			if (audioPayload.getFFid().equals(playingAudioId)) {
				if (audioPlaying) {
					audioPlayer.cloneProcessTo(holder.itemAudioRoundBar);
					audioPlayer.cancel();
					audioPlayer = holder.itemAudioRoundBar;
					holder.itemAudioRoundBar.setDrawProcessEnable(true);
					holder.itemAudioRoundBar.reStart();
					holder.itemAudioRoundBar
							.setBackgroundResource(R.drawable.icon_pause);
				} else {
					// When the payload is not playing, progress moves over only if the old bar has
					// status 3; any other case resets the new bar.
					if (audioPlayer != null
							&& audioPlayer.getStatus() == 3) {
						audioPlayer.cloneProcessTo(holder.itemAudioRoundBar);
						audioPlayer.cancel();
						audioPlayer = holder.itemAudioRoundBar;
						holder.itemAudioRoundBar.setDrawProcessEnable(true);
						audioPlayer.pause();
					} else {
						holder.itemAudioRoundBar.resetStatus();
					}
					holder.itemAudioRoundBar
							.setBackgroundResource(R.drawable.icon_play);
				}
			} else {
				// Every other row gets the play icon and a reset, clearing state a recycled view
				// may carry from the playing row.
				holder.itemAudioRoundBar
						.setBackgroundResource(R.drawable.icon_play);
				holder.itemAudioRoundBar.resetStatus();
			}
			// The check keeps one status listener per bar across recycling; it shows the pause
			// icon for status 2 or 4 and the play icon for 5 or 3, and leaves the icon alone for
			// any other status.
			if (!holder.itemAudioRoundBar.hasOnStatusChangeListener()) {
				holder.itemAudioRoundBar
						.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {

							@Override
							public void onStatusChange(RoundProgressBar rpb,
									int status) {
								if (status == 2
										|| status == 4) {
									rpb.setBackgroundResource(R.drawable.icon_pause);
								} else if (status == 5
										|| status == 3) {
									rpb.setBackgroundResource(R.drawable.icon_play);
								}
							}
						});
			}
		}
	}

	@Override
	public void setTalpicService(TalpicService service){
		super.setTalpicService(service);
		// payloadUtil is only assigned in initAudioPictureAdapter, so this call must come after
		// it.
		payloadUtil.setService(service);
	}
	
	public void setAbsListView(ListView _absListView) {
		absListView = _absListView;
		if (absListView != null) {
			absListView
					.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Any state change, idle included, disables loading in getView; the
							// idle branch then loads what is visible, and notifyDataSetChanged
							// re-enables it.
							getViewToLoadImage = false;
							switch (scrollState) {
							case SCROLL_STATE_IDLE:
								if(menuBaseActivity != null){
									menuBaseActivity.autoShowBottomMenuGroup();
								}
								// Visible positions count header rows, so the header count is
								// subtracted from the first one: with one header and first visible
								// 0, start is -1 and is clamped to 0. An exception on any row is
								// swallowed and the loop goes on.
								int headerCount = absListView.getHeaderViewsCount();
								int start = absListView.getFirstVisiblePosition() - headerCount;
								if(start < 0) start = 0;
								int end = absListView.getLastVisiblePosition();
								for (int i = start; i <= end; i++) {
									try {
										TalpicModel.TM_Item_Info item = (TalpicModel.TM_Item_Info) getItem(i);
										TalpicModel.TM_Payload picturePayload = null;
										List<TalpicModel.TM_Payload> files = item.getFFilesList();
										for (TalpicModel.TM_Payload p : files) {
											// The first payload with type number 1 is taken as the
											// picture, and it is fetched only when no local file
											// of type 6 exists.
											if (p.getFType().getNumber() == 1) {
												picturePayload = p;
												break;
											}
										}
										boolean loadImage = false;
										if (picturePayload != null) {
											boolean exist = FileUtils
													.hasFile(
															picturePayload
																	.getFFid(),
															6);
											loadImage = !exist;
										}
										if (loadImage) {
											loadImageByTask(picturePayload
													.getFFid());
										}
									} catch (Exception e) {
									}
								}
								break;

							default:
								if(menuBaseActivity != null){
									menuBaseActivity.cancleAutoShowBottomMenuGroup();
								}
								break;
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							
						}
					});
			// Shows or hides the bottom menu by finger direction: with a reference y of 100, a
			// move to 94 is 6 up, over 5, so the menu hides and 94 becomes the reference. Lifting
			// resets the reference to 0, and a 0 reference is replaced by the next move's y.
			if(menuBaseActivity != null){
				absListView.setOnTouchListener(new View.OnTouchListener() {
					private float top;
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							top = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							float mTop = event.getY();
							if(top == 0) top = mTop;
							if((top - mTop)>5.0f){
								menuBaseActivity.showOrHideBottoMenuGroup(false);
								top = mTop;
							}else if((top - mTop)<-5.0f){
								menuBaseActivity.showOrHideBottoMenuGroup(true);
								top = mTop;
							}
							break;
						case MotionEvent.ACTION_UP:
							top = 0;
							break;
						}
						// Returning false leaves the event to the list, so scrolling still works.
						return false;
					}
				});
			}
		}
	}

	protected void loadImageByTask(final String payloadId) {
		// On success the view still tagged with this id is looked up in the list and its tag is
		// cleared; if the row was rebound to another id, no view matches and the bytes are
		// dropped.
		payloadUtil.loadPayloadBytes(payloadId, payloadId,
				7, null,
				new AsyncPayloadUtil.PayloadCallback() {

					@Override
					public void getPayloadSuccess(byte[] data,
							String payloadId, int talpicDataType, Object object) {
						if (data != null) {
							ImageView img = (ImageView) absListView
									.findViewWithTag(payloadId);
							if (img != null) {
								img.setImageBitmap(ImageUtil.getBitmap(data));
								img.setTag(null);
							}
						}
					}
				});
	}

	public class AudioPictureHolder {
		public ImageView itemPicture;
		public RoundProgressBar itemAudioRoundBar;

		protected AudioPictureHolder() {
		}
	}

	/**
	 * Handles clicks on one row's bar; init keeps the last payload of type Audio in the row's
	 * files, whereas playOrPauseAudio(int) takes the first.
	 */
	protected class RoundProgressBarClickListener implements
			View.OnClickListener {
		private int position;
		private TalpicModel.TM_Payload audioPayload;

		public RoundProgressBarClickListener(int position) {
			super();
			this.position = position;
			init();
		}

		private void init() {
			TalpicModel.TM_Item_Info item = (TalpicModel.TM_Item_Info) getItem(position);
			if(item.getFFilesList() != null){
				for (TalpicModel.TM_Payload p : item.getFFilesList()) {
					if (p.getFType() == TalpicModel.TM_Payload.Type.Audio) {
						audioPayload = p;
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.itemAudioRoundBar:
				if (audioPayload != null) {
					playingAudioId = audioPayload.getFFid();
					// Clicking a different bar stops the old bar and the media, then makes the
					// clicked bar current before its status is stepped.
					if (audioPlayer != v) {
						if (audioPlayer != null) {
							audioPlayer.stop();
							audioTool.stopMedia();
						}
						audioPlaying = false;
						audioPlayer = (RoundProgressBar) v;
					}
					playOrPauseAudio(audioPayload);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * audio play button click;
	 */
	public void playOrPauseAudio(int position){
		TalpicModel.TM_Item_Info item = (TalpicModel.TM_Item_Info) getItem(position);
		if(item.getFFilesList() != null){
			for (TalpicModel.TM_Payload p : item.getFFilesList()) {
				if (p.getFType() == TalpicModel.TM_Payload.Type.Audio) {
					playOrPauseAudio(p);
					break;
				}
			}
		}
	}
	
	/**
	 * audio play button click;
	 * @param audioItem
	 */
	private void playOrPauseAudio(TalpicModel.TM_Payload audioItem) {
		// audioPlayer must already be set, as the click listener does. Status 0 or 5 starts a new
		// load, but only while the server is connected; 2 or 4 pauses; 3 plays audioPath again and
		// restarts the bar.
		if (audioPlayer.getStatus() == 0
				|| audioPlayer.getStatus() == 5) {
			if (baseActivity.isServerConnected()) {
				audioPlaying = true;
				audioPlayer.waitLoad();
				new GetSaveAndPlayAudio(audioItem).start();
			}
		} else if (audioPlayer.getStatus() == 2
				|| audioPlayer.getStatus() == 4) {
			audioTool.pauseMedia();
			audioPlaying = false;
			audioPlayer.pause();
		} else if (audioPlayer.getStatus() == 3) {
			audioPlaying = true;
			audioTool.playMedia(audioPath);
			audioPlayer.reStart();
		}
	}

	/**
	 * get audio saveing data;
	 */
	private volatile int audioLoadSeq;

	private class GetSaveAndPlayAudio extends Thread {
		private TalpicModel.TM_Payload audio;
		private int seq;

		public GetSaveAndPlayAudio(TalpicModel.TM_Payload audio) {
			this.audio = audio;
			this.seq = ++audioLoadSeq;
		}

		@Override
		public void run() {
			// Starts empty so a failed load never replays the previous file.
			String path = null;
			// load audio
			if (FileUtils.hasFile(audio.getFFid(), 1)) {
				path = FileUtils.getFilePath(audio.getFFid(), 1);
			} else {
				baseActivity.tip(1);
				TalpicData tData = TalpicDataDAOImpl.getInstance(baseActivity).getData(audio.getFFid(), 10);
				byte[] bytes;
				if (tData != null) {
					bytes = tData.getData();
				}else{
					bytes = service.getFile(1, audio.getFFid());
					if(bytes != null && bytes.length > 0)TalpicDataDAOImpl.getInstance(mActivity).updateData(audio.getFFid(), 10, bytes, System.currentTimeMillis());
				}
				if (bytes == null || bytes.length == 0) {
					baseActivity.tip(2);
				} else {// save audio to a local file
					try {
						path = FileUtils.saveFile(bytes, audio.getFFid(), 1);
					} catch (IOException e) {
						baseActivity.tip(3);
					}
				}
			}
			// A newer load has started, so this result is dropped.
			if (seq != audioLoadSeq) {
				return;
			}
			audioPath = path;
			// Playback needs a path, audioPlaying still true and a positive length from
			// timeOfVoice; every other outcome stops the media and the bar.
			if (StringUtils.isNotEmpty(audioPath) && audioPlaying) {
				int time = CameraTool.timeOfVoice(audioPath);
				if(time > 0){
					audioPlayer.play(time);
					audioTool.playMedia(audioPath);
				}else{
					audioPlaying = false;
					audioTool.stopMedia();
					audioPlayer.stop();
				}
			} else {
				audioPlaying = false;
				audioTool.stopMedia();
				audioPlayer.stop();
			}
		}
	}

}
