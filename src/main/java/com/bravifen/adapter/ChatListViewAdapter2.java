package com.bravifen.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.ChatActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.TalpicMessage;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.SmileyParser;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatListViewAdapter2 extends TalpicBaseAdapter {
	private List<TalpicMessage> list;
	private LayoutInflater inflater;
	private ChatActivity context;
	private ListView absListView;
	private AsyncPayloadUtil payloadUtil;
	private SmileyParser parser;
	private boolean getViewToLoadImage = true;
	private Global global;
	private long userId = -1;
	private int maxHeight, maxWidth;
	protected String audioPath;
	protected boolean audioPlaying = false;
	protected String playingAudioId;
	protected AudioTool audioTool;
	protected RoundProgressBar audioPlayer;
	private volatile GetSaveAndPlayAudio audioLoad;

	public ChatListViewAdapter2(ChatActivity mActivity, List<TalpicMessage> list) {
		this.context = mActivity;
		this.mActivity = mActivity;
		this.list = list != null ? list : new ArrayList<TalpicMessage>(0);
		this.inflater = LayoutInflater.from(this.mActivity);
		this.payloadUtil = AsyncPayloadUtil.getInstance();
		this.global = mActivity.getGlobal();
		// userId stays -1 for anonymous users, so a row counts as self only when getFrom returns
		// -1.
		if (!mActivity.isAnonymous()) {
			this.userId = global.getUser_2().getFUid();
		}
		// The thumbnail bounds are 80 x 100 dp, converted to pixels for this display.
		maxHeight = CommonUtil.dip2px(mActivity, 100);
		maxWidth = CommonUtil.dip2px(mActivity, 80);
		parser = SmileyParser.getInstance(this.mActivity);

		audioTool = mActivity.getAudioTool();
		audioTool.setOnStateChangedListener(new OnStateChangedListener() {

			@Override
			public void onStateChanged(int mState) {
				// States 5 and 6 from the AudioTool clear the playing flag and stop the tracked
				// bar.
				if (mState == 5 || mState == 6) {
					if (audioPlayer != null) {
						audioPlaying = false;
						audioPlayer.stop();
					}
				}
			}

			@Override
			public void onError(int mError) {
			}

		});
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TalpicMessage getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		// The payload loader needs the same service to fetch images and head icons.
		this.payloadUtil.setService(service);
	}

	@Override
	public View getView(int position, View child, ViewGroup parent) {

		TalpicMessage message = list.get(position);

		boolean isSelf = false;

		if (message.getFrom() == userId) {
			isSelf = true;
		}

		if (child == null) {
			child = createNewView(isSelf);
		} else {
			Object tag = child.getTag();
			// A recycled row is reused only when its holder subclass matches the sender side,
			// because self and default rows inflate different layouts. Otherwise a new view is
			// inflated.
			if (tag instanceof HolderSelf && isSelf || tag instanceof HolderDefault && !isSelf) {

			} else {
				child = createNewView(isSelf);
			}
		}

		String messageId = message.getMid();

		// A new listener is made on every bind so it carries the position currently shown by this
		// view.
		ChatClickListener listener = new ChatClickListener(position);
		Holder holder = getHolder(child, isSelf);

		holder.root.setOnLongClickListener(listener);

		holder.messageTime.setText(TimeUtil.getDisplayString(message.getDate()));

		String attachId = message.getAttachId();

		if (StringUtils.isNotEmpty(attachId)) {
			holder.messageText.setVisibility(View.GONE);
			int type = message.getAttachType();
			if (type == 1) {
				holder.messageImage.setVisibility(View.VISIBLE);
				holder.messagePlayer.setVisibility(View.GONE);
				holder.messageImage.setOnClickListener(listener);
				holder.messageImage.setOnLongClickListener(listener);
				holder.messageImage.setTag(null);
				holder.messageImage.setBackgroundDrawable(null);

				byte[] bytes = FileUtils.getBytes(messageId, 9);

				if (bytes != null && bytes.length > 0) {
					ImageUtil.setImageToMax(holder.messageImage, bytes,
							maxWidth, maxHeight, 3);
				} else if (!messageId.equals(attachId)) {
					// The tag lets the async callback find this ImageView by messageId + attachId.
					// If the view has since been recycled for another message, its tag no longer
					// matches and the callback skips it.
					holder.messageImage.setTag(messageId + attachId);
					// This is true only while the list is idle. During scrolling getView starts
					// no downloads, and visible rows are loaded when scrolling goes idle.
					if (getViewToLoadImage) {
						loadImageByTask(attachId, messageId);
					}
				}

			} else if (type == 2) {
				holder.messageImage.setVisibility(View.GONE);
				holder.messagePlayer.setVisibility(View.VISIBLE);
				holder.messagePlayer.setOnClickListener(listener);

				// audioPlayer follows the playing message across recycling. Its progress is cloned
				// onto the newly bound view and the old view is cancelled, so the animation stays
				// on the row that shows this message.
				if (messageId.equals(playingAudioId)) {
					if (audioPlaying) {
						audioPlayer.cloneProcessTo(holder.messagePlayer);
						audioPlayer.cancel();
						audioPlayer = holder.messagePlayer;

						holder.messagePlayer.setDrawProcessEnable(true);
						holder.messagePlayer.reStart();
						holder.messagePlayer
								.setBackgroundResource(R.drawable.icon_pause);
					} else {
						// Status 3 progress is carried over as paused, while any other status
						// resets the bar.
						if (audioPlayer != null
								&& audioPlayer.getStatus() == 3) {
							audioPlayer.cloneProcessTo(holder.messagePlayer);
							audioPlayer.cancel();
							audioPlayer = holder.messagePlayer;

							holder.messagePlayer.setDrawProcessEnable(true);
							audioPlayer.pause();
						} else {
							holder.messagePlayer.resetStatus();
						}
						holder.messagePlayer
								.setBackgroundResource(R.drawable.icon_play);
					}
				} else {
					holder.messagePlayer
							.setBackgroundResource(R.drawable.icon_play);
					holder.messagePlayer.resetStatus();
				}

				// The listener is attached once per RoundProgressBar and stays with the view
				// through recycling. Statuses 2 and 4 show the pause icon, 3 and 5 show the play
				// icon.
				if (!holder.messagePlayer.hasOnStatusChangeListener()) {
					holder.messagePlayer
							.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {

								@Override
								public void onStatusChange(
										RoundProgressBar progressBar, int status) {
									if (status == 2 || status == 4) {
										progressBar
												.setBackgroundResource(R.drawable.icon_pause);
									} else if (status == 5 || status == 3) {
										progressBar
												.setBackgroundResource(R.drawable.icon_play);
									}
								}
							});
				}
			}
		} else {
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageImage.setVisibility(View.GONE);
			holder.messagePlayer.setVisibility(View.GONE);
			holder.messageText.setText(parser.addSmileySpans(message.getMessage()));
		}
		return child;
	}

	@Override
	public void setList(List<?> list2) {
		// A null list is ignored. A non-null list is kept by reference, not copied.
		if (list2 != null) {
			this.list = (List<TalpicMessage>) list2;
		}
	}

	@Override
	public void addList(List<?> list2) {
		if (list2 != null && !list2.isEmpty()) {
			this.list.addAll((List<TalpicMessage>) list2);
		}
	}

	public void addList(int position, List<TalpicMessage> list2) {
		if (list2 != null) {
			// Inserts at the given index and shifts later items, for example to put a batch before
			// the existing ones.
			this.list.addAll(position, list2);
		}
	}

	public void addItem(TalpicMessage comment) {
		if (comment != null) {
			list.add(comment);
		}
	}

	@Override
	public List<TalpicMessage> getList() {
		return list;
	}

	public void setAbsListView(ListView absListView) {
		this.absListView = absListView;
		if (this.absListView != null) {
			this.absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// getView loads images only while the list is idle. Flinging loads nothing.
					getViewToLoadImage = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						return;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// List positions include header views, so they are shifted to adapter
						// indices and the start is clamped at 0.
						int headerCount = ChatListViewAdapter2.this.absListView
								.getHeaderViewsCount();
						int first = ChatListViewAdapter2.this.absListView
								.getFirstVisiblePosition() - headerCount;
						if (first < 0) {
							first = 0;
						}
						int end = ChatListViewAdapter2.this.absListView
								.getLastVisiblePosition() - headerCount;
						for (int i = first; i <= end; i++) {
							try {
								TalpicMessage msg = ChatListViewAdapter2.this
										.getItem(i);
								String msgId = msg.getMid();
								String attachId = msg.getAttachId();
								if (StringUtils.isNotEmpty(attachId)) {
									boolean hasFile = FileUtils.hasFile(msgId, 9);
									if (!hasFile && !msgId.equals(attachId)) {
										loadImageByTask(attachId, msgId);
									}
								}

								long userId = msg.getFrom();
								if (userId > 0) {
									boolean hasFile = FileUtils.hasFile(
											String.valueOf(userId), 8);
									if (!hasFile) {
										loadUserImageByTask(userId,
												msg.getMid());
									}
								}
							} catch (Exception e) {
							}
						}
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}

			});
		}
	}

	private View createNewView(boolean isSelf) {
		View v = null;
		if (isSelf) {
			v = inflater.inflate(R.layout.chat_listview_item_self_2, null);
		} else {
			v = inflater.inflate(R.layout.chat_listview_item_default_2, null);
		}
		return v;
	}

	private Holder getHolder(View child, boolean isSelf) {
		Object tag = child.getTag();
		Holder holder;

		if (tag instanceof HolderSelf && isSelf || tag instanceof HolderDefault
				&& !isSelf) {
			holder = (Holder) tag;
		} else {
			if (isSelf) {
				holder = new HolderSelf();
			} else {
				holder = new HolderDefault();
			}
			holder.root = child.findViewById(R.id.root);
			holder.messageText = (TextView) child
					.findViewById(R.id.messageText);
			holder.messageImage = (ImageView) child
					.findViewById(R.id.messageImage);
			holder.messagePlayer = (RoundProgressBar) child
					.findViewById(R.id.messagePlayer);

			holder.messageTime = (TextView) child
					.findViewById(R.id.messageTime);
			child.setTag(holder);
		}

		return holder;
	}

	private void loadUserImageByTask(long userId, String msgId) {
		payloadUtil.loadHeadIconByUserId(userId, null, msgId + userId,
				new AsyncPayloadUtil.UserHeadCallback() {

					@Override
					public void getPayloadSuccess(byte[] bytes, long userId,
							Object extraData) {
						if (bytes == null || bytes.length == 0) {
							return;
						}
						Drawable d = ImageUtil.getDrawable(bytes);
						// extraData is the msgId + userId tag. A view is updated and its tag
						// cleared only if it still carries that tag.
						ImageView v = (ImageView) absListView
								.findViewWithTag(extraData);
						if (v != null) {
							v.setBackgroundDrawable(d);
							v.setImageDrawable(null);
							v.setTag(null);
						}
					}
				});
	}

	private void loadImageByTask(String attachId, String msgId) {
		payloadUtil.loadPayloadBytes(attachId, msgId,
				11, msgId + attachId,
				new AsyncPayloadUtil.PayloadCallback() {

					@Override
					public void getPayloadSuccess(byte[] bytes,
							String payloadId, int talpicDataType,
							Object extraData) {
						if (bytes != null) {
							ImageView v = (ImageView) absListView
									.findViewWithTag(extraData);
							if (v != null) {
								ImageUtil.setImageToMax(v, bytes, maxWidth,
										maxHeight, 3);
								// Clearing the tag stops a later callback from matching this view
								// again.
								v.setTag(null);
							}
						}
					}
				});
	}

	protected class ChatClickListener implements View.OnClickListener,
			View.OnLongClickListener {

		private int position;

		public ChatClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			TalpicMessage msg = getItem(position);
			String attachId = msg.getAttachId();
			int attachType = msg.getAttachType();
			switch (v.getId()) {
			case R.id.messageImage:
				if (!StringUtils.isEmpty(attachId)) {
					if (attachType == 1) {
						String msgId = msg.getMid();
						byte[] bytes = FileUtils.getBytes(msgId, 9);
						// If the image file is missing or empty, the bytes stored as type 11 are
						// used. Nothing is shown when both are empty.
						if (bytes == null || bytes.length == 0) {
							TalpicData tData = TalpicDataDAOImpl.getInstance(
									context).getData(msgId, 11);
							if (tData != null) {
								bytes = tData.getData();
							}
						}
						if (bytes != null && bytes.length > 0) {
							context.showImageDialog(msg.getMid(), bytes);
						}
					}
				}
				break;
			case R.id.messagePlayer:
				if (!StringUtils.isEmpty(attachId)) {
					if (attachType == 2) {
						playingAudioId = msg.getMid();
						// Tapping a different player stops the previous one and clears
						// audioPlaying before the new one is toggled.
						if (audioPlayer != v) {
							if (audioPlayer != null) {
								audioPlayer.stop();
								audioTool.stopMedia();
							}
							audioPlaying = false;
							audioPlayer = (RoundProgressBar) v;
						}
						playOrPauseAudio(msg);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			TalpicMessage msg = getItem(position);
			switch (v.getId()) {
			case R.id.root:
				String msgStr = msg.getMessage();
				if (msgStr != null) {
					CommonUtil.copyTextDialog(context, msgStr);
				}
				break;
			case R.id.messageImage:
				String attachId = msg.getAttachId();
				int attachType = msg.getAttachType();
				if (StringUtils.isNotEmpty(attachId)
						|| attachType == 1) {
					String msgId = msg.getMid();
					boolean hasFile = FileUtils.hasFile(msgId, 9);
					// The file is written from the type 11 stored bytes, so the path offered for
					// copying exists on disk.
					if (!hasFile) {
						TalpicData tData = TalpicDataDAOImpl.getInstance(
								context).getData(msgId, 11);
						if (tData != null) {
							byte[] bytes = tData.getData();
							if (bytes != null && bytes.length > 0) {
								try {
									FileUtils.saveFile(bytes, msgId, 9);
									hasFile = true;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					if (hasFile) {
						CommonUtil.copyTextDialog(context, FileUtils
								.getFilePath(msgId, 9));
					}
				}
				break;
			}
			return true;
		}

	}

	private class GetSaveAndPlayAudio extends Thread {

		private TalpicMessage audioMsg;

		public GetSaveAndPlayAudio(TalpicMessage audioMsg) {
			this.audioMsg = audioMsg;
		}

		@Override
		public void run() {
			String path = null;
			String messageId = audioMsg.getMid();
			String attachId = audioMsg.getAttachId();
			if (FileUtils.hasFile(messageId, 1)) {
				path = FileUtils.getFilePath(messageId, 1);
			} else {
				byte[] bytes = null;
				TalpicData tData = TalpicDataDAOImpl.getInstance(context)
						.getData(messageId, 12);
				if (tData != null) {
					bytes = tData.getData();
				} else if (!messageId.equals(attachId)) {
					context.tip(1);
					bytes = service.getFile(1, attachId);
					if (bytes != null && bytes.length > 0) {
						TalpicDataDAOImpl.getInstance(mActivity).updateData(
								messageId, 12,
								bytes, System.currentTimeMillis());
					}
				}
				if (bytes == null || bytes.length == 0) {
					// An empty result gives tip 33 when messageId equals attachId, because no
					// download was tried. Otherwise it gives tip 2.
					if (messageId.equals(attachId)) {
						context.tip(33);
					} else {
						context.tip(2);
					}
				} else {
					try {
						path = FileUtils.saveFile(bytes, messageId, 1);
					} catch (IOException e) {
						context.tip(3);
					}
				}
			}

			// audioPlaying is checked again after loading, so a pause during the download prevents
			// playback. A duration of zero or less also stops playback.
			if (this != audioLoad) {
				return;
			}
			audioPath = path;
			if (StringUtils.isNotEmpty(audioPath) && audioPlaying) {
				int times = CameraTool.timeOfVoice(audioPath);
				if (times > 0) {
					audioPlayer.play(times);
					audioTool.playMedia(audioPath);
				} else {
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

	private void playOrPauseAudio(final TalpicMessage audioMsg) {
		// Statuses 0 and 5 start a fresh load, and only while the server is connected. Statuses 2
		// and 4 pause. Status 3 resumes the audioPath left from the last load.
		if (audioPlayer.getStatus() == 0
				|| audioPlayer.getStatus() == 5) {
			if (context.isServerConnected()) {
				audioPlaying = true;
				audioPlayer.waitLoad();
				audioLoad = new GetSaveAndPlayAudio(audioMsg);
				audioLoad.start();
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
	 * HolderSelf and HolderDefault add no fields. They exist only so instanceof can tell which
	 * layout a recycled view holds.
	 */
	private class Holder {
		private View root;
		private TextView messageText;
		private TextView messageTime;
		private ImageView messageImage;
		private RoundProgressBar messagePlayer;
	}

	private class HolderSelf extends Holder {
		private HolderSelf() {
			super();
		}
	}

	private class HolderDefault extends Holder {
		private HolderDefault() {
			super();
		}
	}
}
