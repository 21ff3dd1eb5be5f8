package com.bravifen.adapter;

import android.content.Intent;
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
import com.bravifen.activity.UserActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.SmileyParser;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatListViewAdapter extends TalpicBaseAdapter {
	private List<TalpicMessage> list;
	private int maxHeight;
	private int maxWidth;
	private boolean getViewToLoadImage = true;
	private ListView absListView;
	private long userId = -1;
	private ChatActivity context;
	private SmileyParser parser;
	private LayoutInflater inflater;
	private AsyncPayloadUtil payloadUtil;

	// audio
	private Global global;
	protected AudioTool audioTool;
	protected boolean audioPlaying = false;
	protected RoundProgressBar audioPlayer;
	private volatile GetSaveAndPlayAudio audioLoad;
	protected String audioPath;
	protected String playingAudioId;// 当前播放语音的消息ID..

	public ChatListViewAdapter(ChatActivity context, List<TalpicMessage> list) {
		this.context = context;
		this.mActivity = context;
		// A null list becomes an empty one, so getCount and getItem never dereference null.
		this.list = list == null ? new ArrayList<TalpicMessage>(0) : list;
		this.inflater = LayoutInflater.from(mActivity);
		this.payloadUtil = AsyncPayloadUtil.getInstance();
		this.global = context.getGlobal();

		// In anonymous mode userId stays -1, so isSelf holds only for messages whose sender id is
		// -1.
		if (!context.isAnonymous()) {
			this.userId = global.getUser_2().getFUid();
		}

		this.maxHeight = CommonUtil.dip2px(context, 100.0F);
		this.maxWidth = CommonUtil.dip2px(context, 80.0F);
		this.parser = SmileyParser.getInstance(mActivity);

		// 录音播放..
		this.audioTool = context.getAudioTool();

		audioTool.setOnStateChangedListener(new OnStateChangedListener() {
			@Override
			public void onStateChanged(int state) {
				// AudioTool states 5 and 6 both end playback, so the flag is cleared and the
				// active bar is stopped. With no bar yet, the flag stays unchanged.
				if (state == PLAY_STOP || state == PLAY_OVER) {
					if (audioPlayer != null) {
						audioPlaying = false;
						audioPlayer.stop();
					}
				}
			}

			@Override
			public void onError(int code) {
			}
		});
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TalpicMessage getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void setTalpicService(TalpicService talpicService) {
		super.setTalpicService(talpicService);
		payloadUtil.setService(talpicService);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalpicMessage msg = list.get(position);
		boolean isSelf = msg.getFrom() == userId;

		if (convertView == null) {
			convertView = createNewView(isSelf);
		} else {
			Object obj = convertView.getTag();

			// The holder subclass in the tag records which layout the view was inflated from. A
			// recycled view of the other layout is discarded rather than rebound, because self and
			// default rows use different layouts.
			if ((obj instanceof HolderSelf && isSelf)
					|| (obj instanceof HolderDefault && !isSelf)) {
				// reuse the view as it is
			} else {
				convertView = createNewView(isSelf);
			}
		}

		final String messageId = msg.getMid();
		ChatClickListener l = new ChatClickListener(position);
		final Holder holder = getHolder(convertView, isSelf);

		holder.root.setOnLongClickListener(l);

		// userImage
		holder.userHeadImage.setTag(null);
		holder.userHeadImage.setOnClickListener(l);

		// This shadows the field: here it is the message sender, not the current user.
		long userId = msg.getFrom();

		if (userId > 0) {
			byte[] bytes = FileUtils.getBytes(String.valueOf(userId), 8);

			if (bytes != null && bytes.length > 0) {
				holder.userHeadImage.setBackgroundDrawable(ImageUtil
						.getDrawable(bytes));
				holder.userHeadImage.setImageDrawable(null);
			} else {
				// The key is messageId + userId, the same string passed to loadUserImageByTask.
				// Its callback finds the view through findViewWithTag, for example "m7" and 42
				// give "m742".
				holder.userHeadImage.setTag(messageId + userId);
				holder.userHeadImage.setImageResource(ImageUtil
						.randomHeadBySex(null, msg.getFromName()));

				// While the list is scrolling this flag is false, and loading is left to the idle
				// handler in setAbsListView.
				if (getViewToLoadImage) {
					loadUserImageByTask(userId, messageId);
				}
			}
		} else {
			holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(
					null, msg.getFromName()));
		}

		holder.userNickName.setText(msg.getFromName());
		holder.messageTime.setText(TimeUtil.getDisplayString(msg.getDate()));

		String attachId = msg.getAttachId();

		if (StringUtils.isNotEmpty(attachId)) {
			// image or audio
			holder.messageText.setVisibility(View.GONE);

			// image or voice
			int type = msg.getAttachType();

			// image
			if (type == 1) {
				holder.messageImage.setVisibility(View.VISIBLE);
				holder.messagePlayer.setVisibility(View.GONE);
				holder.messageImage.setOnClickListener(l);
				holder.messageImage.setOnLongClickListener(l);
				// A recycled view drops its last message's picture and the tag of a load still
				// pending for it.
				holder.messageImage.setTag(null);
				holder.messageImage.setBackgroundDrawable(null);// 设置背景为空

				byte[] bytes = FileUtils.getBytes(messageId, 9);

				if (bytes != null && bytes.length > 0) {
					ImageUtil.setImageToMax(holder.messageImage, bytes,
							maxWidth, maxHeight, 3);
				} else {
					// An attachId equal to the messageId marks a message still being sent (see
					// GetSaveAndPlayAudio), so there is nothing to fetch.
					if (!messageId.equals(attachId)) {
						holder.messageImage.setTag(messageId + attachId);
						if (getViewToLoadImage) {
							loadImageByTask(attachId, messageId);
						}
					}
				}

			}
			// voice
			else if (type == 2) {
				holder.messageImage.setVisibility(View.GONE);
				holder.messagePlayer.setVisibility(View.VISIBLE);

				holder.messagePlayer.setOnClickListener(l);

				// 设置播放进度条的状态
				if (messageId.equals(this.playingAudioId)) {
					// 如果正在播放
					if (audioPlaying) {
						// The playing message is now bound to a different RoundProgressBar. Its
						// progress is copied over, the old bar is cancelled and audioPlayer moves
						// to the visible bar, so later stop and pause calls reach it.
						audioPlayer.cloneProcessTo(holder.messagePlayer);
						audioPlayer.cancel();
						audioPlayer = holder.messagePlayer;
						holder.messagePlayer.setDrawProcessEnable(true);
						holder.messagePlayer.reStart();
						holder.messagePlayer
								.setBackgroundResource(R.drawable.icon_pause);
					} else {
						// 如果不在播放,但是audioPlayer状态为等待播放
						if (audioPlayer != null
								&& audioPlayer.getStatus() == 3) {
							audioPlayer.cloneProcessTo(holder.messagePlayer);
							audioPlayer.cancel();
							audioPlayer = holder.messagePlayer;
							holder.messagePlayer.setDrawProcessEnable(true);
							audioPlayer.pause();
						} else {
							// 如果不在播放,audioPlayer状态不是等待播放
							holder.messagePlayer.resetStatus();
						}

						holder.messagePlayer
								.setBackgroundResource(R.drawable.icon_play);
					}
				} else {
					// 如果不是当前所播放
					holder.messagePlayer
							.setBackgroundResource(R.drawable.icon_play);
					holder.messagePlayer.resetStatus();
				}

				// 播放状态刷新..
				if (!holder.messagePlayer.hasOnStatusChangeListener()) {
					holder.messagePlayer
							.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {

								@Override
								public void onStatusChange(
										RoundProgressBar roundProgressBar,
										int status) {
									if (status == 2 || status == 4) {
										roundProgressBar
												.setBackgroundResource(R.drawable.icon_pause);
									} else if (status == 5 || status == 3) {
										roundProgressBar
												.setBackgroundResource(R.drawable.icon_play);
									}
								}
							});
				}
			}
		}
		// text
		else {
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageImage.setVisibility(View.GONE);
			holder.messagePlayer.setVisibility(View.GONE);

			holder.messageText.setText(parser.addSmileySpans(msg.getMessage()));
		}

		return convertView;
	}

	@Override
	public void setList(List<?> list) {
		if (list != null) {
			// This keeps the caller's list rather than a copy, so later add and remove calls
			// change it. A null list is ignored.
			this.list = (List<TalpicMessage>) list;
		}
	}

	@Override
	public void addList(List<?> list) {
		if (list != null && !list.isEmpty()) {
			this.list.addAll((Collection<? extends TalpicMessage>) list);
		}
	}

	public void addList(int position, List<TalpicMessage> list) {
		if (list != null) {
			// Throws IndexOutOfBoundsException when position is outside 0..size.
			this.list.addAll(position, list);
		}
	}

	public void addItem(TalpicMessage comment) {
		if (comment != null) {
			this.list.add(comment);
		}
	}

	public void removeAll() {
		if (this.list != null) {
			list.clear();
		} else {
			this.list = new ArrayList<TalpicMessage>(0);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// This re-enables loading from getView, which the scroll listener turned off, so rows
		// bound after a data change fetch their images again.
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}

		super.notifyDataSetChanged();
	}

	@Override
	public List<TalpicMessage> getList() {
		return this.list;
	}

	public void setAbsListView(ListView _absListView) {
		this.absListView = _absListView;

		if (absListView != null) {
			absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any scroll state change turns off loading in getView. The idle state loads
					// only the visible rows, and the flag stays false until notifyDataSetChanged.
					getViewToLoadImage = false;
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						int headerCount = absListView.getHeaderViewsCount();
						// Header rows are not in the adapter list. For example, with 1 header,
						// first visible 0 and last visible 5, indexes 0..4 are loaded.
						int first = absListView.getFirstVisiblePosition()
								- headerCount;
						first = first < 0 ? 0 : first;
						int last = absListView.getLastVisiblePosition()
								- headerCount;

						for (int i = first; i <= last; i++) {
							// Positions past the end of the list, such as footer rows, throw in
							// getItem and are skipped by the catch.
							try {
								TalpicMessage msg = getItem(i);
								final String msgId = msg.getMid();
								final String attachId = msg.getAttachId();
								boolean hasFile = true;

								if (StringUtils.isNotEmpty(attachId)) {
									hasFile = FileUtils.hasFile(msgId, 9);

									if (!hasFile && !msgId.equals(attachId)) {
										loadImageByTask(attachId, msgId);
									}
								}

								long userId = msg.getFrom();

								if (userId > 0) {
									hasFile = FileUtils.hasFile(
											String.valueOf(userId), 8);

									if (!hasFile) {
										loadUserImageByTask(userId, msg.getMid());
									}
								}
							} catch (Exception e) {
							}
						}
						break;
					default:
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
		View v;

		if (isSelf) {
			v = inflater.inflate(R.layout.chat_listview_item_self, null);
		} else {
			v = inflater.inflate(R.layout.chat_listview_item_default, null);
		}

		return v;
	}

	/**
	 * Views are looked up only when the tag does not already hold a holder of the matching kind.
	 */
	private Holder getHolder(View convertView, boolean isSelf) {
		Object obj = convertView.getTag();
		Holder holder;

		if ((obj instanceof HolderSelf && isSelf)
				|| (obj instanceof HolderDefault && !isSelf)) {
			holder = (Holder) obj;
		} else {
			if (isSelf) {
				holder = new HolderSelf();
			} else {
				holder = new HolderDefault();
			}

			holder.root = convertView.findViewById(R.id.root);
			holder.userHeadImage = (ImageView) convertView
					.findViewById(R.id.userHeadImage);
			holder.userNickName = (TextView) convertView
					.findViewById(R.id.userNickName);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.messageText);
			holder.messageImage = (ImageView) convertView
					.findViewById(R.id.messageImage);
			holder.messagePlayer = (RoundProgressBar) convertView
					.findViewById(R.id.messagePlayer);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.messageTime);
			convertView.setTag(holder);
		}

		return holder;
	}

	/**
	 * 聊天条目的点击和长按处理
	 */
	protected class ChatClickListener implements View.OnClickListener,
			View.OnLongClickListener {
		private int position;

		/**
		 * The position is captured at bind time. getView creates a new listener on every bind, so
		 * it follows the row.
		 */
		public ChatClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			TalpicMessage msg = getItem(position);
			String attachId = msg.getAttachId();
			int attachType = msg.getAttachType();

			switch (v.getId()) {
			case R.id.userHeadImage: {
				TalpicModel.TM_User.Builder b = TalpicModel.TM_User.newBuilder();
				b.setFUid(msg.getFrom());
				b.setFName(msg.getFromName());

				Intent intent = new Intent(mActivity, UserActivity.class);
				intent.putExtra("INTENT_USER_INFO", b.build());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
				break;
			}
			case R.id.messageImage:
				if (StringUtils.isEmpty(attachId)) {
				} else if (attachType == 1) {
					String msgId = msg.getMid();
					byte[] bytes = FileUtils.getBytes(msgId, 9);

					// The image file comes first, then the stored data record.
					if (bytes == null || bytes.length == 0) {
						TalpicData tData = TalpicDataDAOImpl
								.getInstance(context).getData(msgId, 11);

						if (tData != null) {
							bytes = tData.getData();
						}
					}

					if (bytes != null && bytes.length > 0) {
						context.showImageDialog(msg.getMid(), bytes);
					}
				}
				break;
			// 点击语音图标控件，开始播放或者停止播放语音
			case R.id.messagePlayer:
				if (StringUtils.isEmpty(attachId)) {
				} else if (attachType == 2) {
					// This is set before playback so getView can reattach the progress bar when
					// the row is rebound.
					playingAudioId = msg.getMid();

					// Switching to another message stops the previous bar and clears the flag
					// before playOrPauseAudio reads the new bar's status.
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
				operationChatItem(position, msg);
				break;
			case R.id.messageImage: {
				String attachId = msg.getAttachId();
				int attachType = msg.getAttachType();

				if (StringUtils.isNotEmpty(attachId) || attachType == 1) {
					String msgId = msg.getMid();
					boolean hasFile = FileUtils.hasFile(msgId, 9);

					if (!hasFile) {
						TalpicData tData = TalpicDataDAOImpl
								.getInstance(context).getData(msgId, 11);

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
						CommonUtil.copyTextDialog(context,
								FileUtils.getFilePath(msgId, 9));
					}
				}
				break;
			}
			default:
				break;
			}

			// Returning false leaves the long click unconsumed.
			return false;
		}
	}

	private class Holder {
		private View root;
		private ImageView userHeadImage;
		private TextView userNickName;
		private ImageView messageImage;
		private TextView messageText;
		private RoundProgressBar messagePlayer;
		private TextView messageTime;
	}

	private class HolderDefault extends Holder {
	}

	private class HolderSelf extends Holder {
	}

	private void loadUserImageByTask(final long userId, final String msgId) {
		payloadUtil.loadHeadIconByUserId(userId, null, msgId + userId,
				new AsyncPayloadUtil.UserHeadCallback() {
					@Override
					public void getPayloadSuccess(byte[] data, long userId,
							Object obj) {
						if (data != null && data.length != 0) {
							Drawable d = ImageUtil.getDrawable(data);
							// absListView must already be set through setAbsListView before any
							// load completes.
							ImageView v = (ImageView) absListView
									.findViewWithTag(obj);

							if (v != null) {
								v.setBackgroundDrawable(d);
								v.setImageDrawable(null);
								// The tag is cleared so a later callback with the same key cannot
								// overwrite this view.
								v.setTag(null);
							}
						}
					}
				});
	}

	private void loadImageByTask(final String attachId, final String msgId) {
		payloadUtil.loadPayloadBytes(attachId, msgId, 11, msgId
						+ attachId, new AsyncPayloadUtil.PayloadCallback() {
					@Override
					public void getPayloadSuccess(byte[] data, String id,
							int type, Object obj) {
						if (data != null) {
							ImageView v = (ImageView) absListView
									.findViewWithTag(obj);

							if (v != null) {
								ImageUtil
										.setImageToMax(v, data, maxWidth,
												maxHeight, 3);
								v.setTag(null);
							}
						}
					}
				});
	}

	// 长按弹出层
	public void operationChatItem(final int removePosition, final TalpicMessage msg) {
		if (msg != null) {
			final String msgStr = msg.getMessage();
			final String copy = getString(R.string.copy_chat);
			final String del = getString(R.string.delete_chat);

			TalpicAlertUtil.showAlert(context, null, new String[] { copy, del },
					null, new TalpicAlertUtil.OnAlertItemClick() {

						@Override
						public void onClick(int whichButton) {
							switch (whichButton) {
							case 0:
								CommonUtil.copyText(context, msgStr == null ? "" : msgStr);
								break;
							case 1:
								int line = TalpicMessageDAOImpl.getInstance(
										context).deleteMessageByLocalId(
										msg.getLocalId());

								// The row is removed from the list only when the database delete
								// touched at least one row.
								if (line > 0) {
									list.remove(removePosition);

									if (absListView != null) {
										ChatListViewAdapter.this.notifyDataSetChanged();
										absListView.invalidateViews();
									} else {
										ChatListViewAdapter.this.notifyDataSetChanged();
									}
								}
							default:
								break;
							}
						}
					});
		}
	}

	// 播放或停止播放
	private void playOrPauseAudio(final TalpicMessage audioMsg) {
		// 当前状态为：未下载或者播放完毕，则下载或播放
		if (audioPlayer.getStatus() == 0
				|| audioPlayer.getStatus() == 5) {
			// Without a server connection a status of 0 or 5 changes nothing.
			if (context.isServerConnected()) {
				// The flag is set before the thread starts, and the thread plays only if it is
				// still true. A pause or stop in between therefore cancels playback.
				audioPlaying = true;
				audioPlayer.waitLoad();
				audioLoad = new GetSaveAndPlayAudio(audioMsg);
				audioLoad.start();
			}
			// 当前状态为：正在播放，则停止播放，并且把播放图片切换成暂停播放
		} else if (audioPlayer.getStatus() == 2
				|| audioPlayer.getStatus() == 4) {
			audioTool.pauseMedia();
			audioPlaying = false;
			audioPlayer.pause();
			// 当前状态：已暂停，则重开播放
		} else if (audioPlayer.getStatus() == 3) {
			audioPlaying = true;
			// 进入重新读取该mp3，并且再一次播放
			audioTool.playMedia(audioPath);
			audioPlayer.reStart();
		}
	}

	// 下载语音，并且播放
	private class GetSaveAndPlayAudio extends Thread {
		private TalpicMessage audioMsg;

		public GetSaveAndPlayAudio(TalpicMessage audioMsg) {
			this.audioMsg = audioMsg;
		}

		@Override
		public void run() {
			// A failed load leaves the path null, so it cannot play the previous message's file.
			String path = null;

			final String messageId = audioMsg.getMid();
			final String attachId = audioMsg.getAttachId();

			if (FileUtils.hasFile(messageId, 1)) {
				path = FileUtils.getFilePath(messageId, 1);
			} else {
				byte[] bytes = null;

				// The lookup order is local file, then stored data record, then server. Downloaded
				// bytes are stored in the database and then written to a file.
				TalpicData tData = TalpicDataDAOImpl
						.getInstance(context)
						.getData(messageId, 12);

				if (tData != null) {
					bytes = tData.getData();
				} else {
					// The server is never asked for a message that is still being sent.
					if (!messageId.equals(attachId)) {
						// 请求下载数据
						context.tip(1);
						bytes = service.getFile(1, attachId);

						if (bytes != null && bytes.length > 0) {
							TalpicDataDAOImpl.getInstance(mActivity)
									.updateData(messageId, 12, bytes,
											System.currentTimeMillis());
						}
					}
				}

				if (bytes != null && bytes.length != 0) {
					try {
						path = FileUtils.saveFile(bytes, messageId, 1);
					} catch (IOException e) {
						context.tip(3);
					}
				} else {
					// attachId 等于messageId表明正在发送
					if (messageId.equals(attachId)) {
						context.tip(33);
					} else {
						context.tip(2);
					}
				}
			}

			// A load that another tap has replaced leaves the bar and the path to the newer one.
			if (this != audioLoad) {
				return;
			}
			audioPath = path;
			// 网络不佳或者找不到文件是同等处理的
			if (StringUtils.isNotEmpty(audioPath) && audioPlaying) {
				int times = CameraTool.timeOfVoice(audioPath);// 获取播放时间的总长

				// A non-positive duration is handled like a missing file: playback and the bar are
				// stopped.
				if (times > 0) {
					audioPlayer.play(times);// 显示并且播放进度条
					audioTool.playMedia(audioPath);// 播放语音
				} else {
					// 如果在播放时，获取播放时间有误，则进行如下处理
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
