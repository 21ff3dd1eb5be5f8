package com.bravifen.adapter;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.CommentActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel.TM_Comment;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload.Type;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AsyncPayloadUtil.PayloadCallback;
import com.bravifen.util.AsyncPayloadUtil.UserHeadCallback;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.SmileyParser;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.RoundProgressBar.OnStatusChangeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论数据的ListView适配器内容类
 */
public class CommentListViewAdapter extends TalpicBaseAdapter {

	private CommentActivity context;
	private List<TM_Comment> list;
	private LayoutInflater inflater;
	private Integer limit;

	// 0. wait , 1. loading , 2. over
	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;

	private ListView absListView;
	private boolean getViewToLoadImage = true;
	private AsyncPayloadUtil payloadUtil;

	// 字符样式的解析器
	private SmileyParser parser;
	private int maxHeight;
	private int maxWidth;
	private int continueLoad = LOAD_STATUS_WAIT;
	private String itemId; // 评论的内容的ID 主消息的ID
	private Constant.LoadMoreType itemType; // 加载更多的数据类型

	protected String playingAudioId;
	protected String audioPath;
	protected boolean audioPlaying = false;
	protected AudioTool audioTool;
	protected RoundProgressBar audioPlayer;
	private volatile GetSaveAndPlayAudio audioLoad;

	private long authorId;

	public CommentListViewAdapter(CommentActivity context,
			List<TM_Comment> commentList) {
		this.context = context;
		this.mActivity = context;
		// A null list becomes an empty list, so later calls never need a null check.
		this.list = commentList == null ? new ArrayList<TM_Comment>(0)
				: commentList;
		inflater = LayoutInflater.from(mActivity);
		payloadUtil = AsyncPayloadUtil.getInstance();
		// Bounds in pixels for comment image thumbnails: 100dp high and 80dp wide.
		maxHeight = CommonUtil.dip2px(context, 100);
		maxWidth = CommonUtil.dip2px(context, 80);
		parser = SmileyParser.getInstance(mActivity);
		this.audioTool = context.getAudioTool();
		this.audioTool.setOnStateChangedListener(new OnStateChangedListener() {
			@Override
			public void onError(int errorResID) {

			}

			@Override
			public void onStateChanged(int state) {
				// On state 5 or 6 from the audio tool, the active bar is reset and audioPlaying is
				// cleared.
				if (state == PLAY_STOP || state == PLAY_OVER) {
					if (audioPlayer != null) { // 重置滚动条状态
						audioPlaying = false;
						audioPlayer.stop();
					}
				}
			}
		});
	}

	@Override
	public int getCount() {
		int count = list.size();
		// The load-more row takes one extra slot at the top only while more data may exist and at
		// least one comment is shown. An empty list shows no load-more row at all.
		if (count > 0 && continueLoad != LOAD_STATUS_OVER) {
			count += 1;
		}
		return count;
	}

	@Override
	public TM_Comment getItem(int position) {
		return list.get(position);
	}

	public void removeItem(int position) {
		// No notification is sent; the caller must refresh the view.
		list.remove(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		payloadUtil.setService(service);
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
	}

	public int getContinueLoad() {
		return continueLoad;
	}

	@Override
	public View getView(int _position, View convertView, ViewGroup parent) {

		int position = _position;
		// Position 0 is the load-more row while loading is not over. Its view carries no Holder
		// tag, so if it comes back as convertView for a comment, the tag check below inflates a
		// new comment view.
		if (position == 0 && continueLoad != LOAD_STATUS_OVER) {
			// 显示加载更多的的条目（无数据变动）
			convertView = inflater.inflate(R.layout.load_more, null);
			TextView tv = (TextView) convertView
					.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
		} else {
			if (continueLoad != LOAD_STATUS_OVER) {
				// Shift past the load-more row so position becomes a list index. For example,
				// adapter position 3 maps to list.get(2).
				position--;
			}
			// 加载评论内容
			TM_Comment comment = list.get(position);
			boolean isSelf = authorId == comment.getFAuthorId(); // 是否是自己发的评论

			if (convertView == null) {
				convertView = createNewView(isSelf);
			} else {
				// 若是自己的and当前显示非自己的 或者 非自己的and当前是自己的，需要重新加载视图
				Object tag = convertView.getTag();
				// The self and other layouts differ, so a recycled view is reused only when its
				// Holder subclass matches this comment's author.
				if ((tag instanceof HolderSelf && isSelf)
						|| (tag instanceof HolderDefault && !isSelf)) {
				} else {
					convertView = createNewView(isSelf);
				}
			}
			String commentId = comment.getFId();
			Holder holder = getHolder(convertView, isSelf); // 获取视图的存储对象
			// 设置组件值

			holder.userHeadImage.setTag(null);
			String avatarId = comment.getFAuthorAvatar();
			String authorName = comment.getFAuthorName();
			long userId = comment.getFAuthorId();

			// 初始化头像值
			byte[] headData = null;
			TalpicData data = TalpicDataDAOImpl.getInstance(mActivity).getData(
					String.valueOf(userId), 8);
			if (data != null) {
				headData = data.getData();
			}
			if (headData != null && headData.length > 0) {
				holder.userHeadImage.setImageDrawable(ImageUtil
						.getDrawable(headData));
			} else {
				// 头像标签内容为评论的内容ID+评论者的ID，判断内容是否和此标签值一致，以确保是正确的头像
				holder.userHeadImage.setTag(commentId + userId);
				holder.userHeadImage.setImageResource(ImageUtil
						.randomHeadBySex(null, authorName));
				// After the first scroll state change, downloads are no longer started from here.
				// The scroll listener starts them for visible rows once scrolling stops.
				if (getViewToLoadImage) {
					loadUserImageByTask(userId, avatarId, commentId);
				}
			}
			holder.userNickName.setText(comment.getFAuthorName()); // 显示发表评论的作者名称
			holder.commentTime.setText(TimeUtil.getDisplayString(comment
					.getFCdate()));// 显示发表时间
			TM_Payload attach = comment.getFFile(); // 显示图片或语音或文字

			// position is already a list index here, so the listener can pass it straight to
			// getItem.
			CommentClickListener l = new CommentClickListener(position);

			holder.replyComment.setOnClickListener(l); // 设置回复监听器

			if (attach != null && StringUtils.isNotEmpty(attach.getFFid())) { // 有附件（图片或语音）
				Type type = attach.getFType();
				String payloadId = attach.getFFid();
				String replyToName = comment.getFReplyToName();
				// 回复的人的名字 不为空则显示回复部分的内容
				if (StringUtils.isNotEmpty(replyToName)) {
					holder.messageText.setVisibility(View.VISIBLE);
					holder.messageText.setText("");
					holder.messageText.append(getString(R.string.reply));
					replyToName = "@" + replyToName;
					SpannableStringBuilder spannable = new SpannableStringBuilder(
							replyToName);
					ForegroundColorSpan span = new ForegroundColorSpan(
							mActivity.getResources().getColor(
									R.color.talpicBlue));
					spannable.setSpan(span, 0, replyToName.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.messageText.append(spannable);
					holder.messageText.append(":");
				} else { // 若无回复部分内容，无需显示文本部分 null || ""
					holder.messageText.setVisibility(View.GONE);
				}
				if (type == Type.Image) { // 图片
					holder.messageImage.setVisibility(View.VISIBLE);
					holder.messagePlayer.setVisibility(View.GONE);
					holder.messageImage.setOnClickListener(l);
					byte[] imageData = null;
					data = TalpicDataDAOImpl.getInstance(mActivity).getData(
							commentId, 13);
					if (data != null) {
						imageData = data.getData();
					}
					holder.messageImage.setTag(null);
					holder.messageImage.setImageDrawable(null);
					if (imageData != null && imageData.length > 0) {
						ImageUtil.setImageToMax(holder.messageImage, imageData,
								maxWidth, maxHeight, 3);
					} else if (!commentId.equals(payloadId)) {
						// 标签为commentId+payloadId的值
						holder.messageImage.setTag(commentId + payloadId);
						holder.messageImage.setBackgroundDrawable(null);
						if (getViewToLoadImage) {
							loadImageByTask(payloadId, commentId);
						}
					}
				} else if (type == Type.Audio) { // 语音文件
					holder.messageImage.setVisibility(View.GONE);
					holder.messagePlayer.setVisibility(View.VISIBLE);
					holder.messagePlayer.setOnClickListener(l);
					// The row of the comment being played may have been recycled into a new view.
					// Progress is cloned onto the new bar and the old bar is cancelled, so only
					// one bar tracks playback.
					if (commentId.equals(playingAudioId)) {
						if (audioPlaying) {
							audioPlayer.cloneProcessTo(holder.messagePlayer);
							audioPlayer.cancel();
							audioPlayer = holder.messagePlayer;
							holder.messagePlayer.setDrawProcessEnable(true);
							holder.messagePlayer.reStart();
							holder.messagePlayer
									.setBackgroundResource(R.drawable.icon_pause);
						} else {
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
					// The listener is attached once per bar and survives recycling. It only swaps
					// the play and pause icons by status.
					if (!holder.messagePlayer.hasOnStatusChangeListener()) {
						holder.messagePlayer
								.setOnStatusChangeListener(new OnStatusChangeListener() {
									@Override
									public void onStatusChange(RoundProgressBar v,
											int newStatus) {
										if (newStatus == 2
												|| newStatus == 4) {
											v.setBackgroundResource(R.drawable.icon_pause);
										} else if (newStatus == 5
												|| newStatus == 3) {
											v.setBackgroundResource(R.drawable.icon_play);
										}
									}
								});
					}
				}
			} else { // 仅显示文本内容
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageImage.setVisibility(View.GONE);
				holder.messagePlayer.setVisibility(View.GONE);
				String replyToName = comment.getFReplyToName();
				holder.messageText.setText("");
                // 显示回复的名字和回复的内容
				if (StringUtils.isNotEmpty(replyToName)) {
					holder.messageText.append(getString(R.string.reply));
					replyToName = "@" + replyToName;
					SpannableStringBuilder spannable = new SpannableStringBuilder(
							replyToName);
					ForegroundColorSpan span = new ForegroundColorSpan(mActivity
							.getResources().getColor(R.color.talpicBlue));
					spannable.setSpan(span, 0, replyToName.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.messageText.append(spannable);
					holder.messageText.append(":");
				}
				holder.messageText.append(parser.addSmileySpans(comment
						.getFText()));
			}
		}
		return convertView;
	}

	@Override
	public void setList(List<?> list) {
		// A null list is ignored, and the current list stays in place.
		if (list != null) {
			this.list = (List<TM_Comment>) list;
		}
	}

	public void addList(List<?> list) {
		if (!(list == null || list.isEmpty())) {
			this.list.addAll((List<TM_Comment>) list);
		}
	}

	public void addList(int position, List<TM_Comment> list) {
		if (list != null) {
			this.list.addAll(position, list);
		}
	}

	public void addItem(TM_Comment comment) {
		if (comment != null) {
			this.list.add(comment);
		}
	}

	public List<TM_Comment> getList() {
		return this.list;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return this.itemId;
	}

	public void setItemType(LoadMoreType itemType) {
		this.itemType = itemType;
	}

	public LoadMoreType getItemType() {
		return this.itemType;
	}

	/**
	 * 设置列表内容变化，并将load_more标签复原
	 */
	@Override
	public void notifyDataSetChanged() {
		// Any external refresh re-enables the load-more row. Use notifyDataSetChanged(true) to
		// keep the state set by the load-more callback.
		continueLoad = CommentListViewAdapter.LOAD_STATUS_WAIT;
		super.notifyDataSetChanged();
	}

	/**
	 * true skips the reset of continueLoad in the public override; false goes through it.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod) {
		if (callSuperMethod) {
			super.notifyDataSetChanged();
		} else {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 设置ListView实例，并设置滚动时的监听器
	 * @param _absListView ListView
	 */
	public void setAbsListView(ListView _absListView) {
		this.absListView = _absListView;
		if (absListView != null) {
			absListView.setOnScrollListener(new OnScrollListener() {

				/**
				 * 滚动状态变化时的监听内容
				 */
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// From this point getView stops starting image downloads.
					getViewToLoadImage = false;
					switch (scrollState) {
					case 0:// 停止或已经停止滚动
						// Visible positions include header views and the load-more row, so those
						// are subtracted before indexing the list. The try/catch keeps one failing
						// row from ending the loop over the visible rows.
						int headerCount = absListView.getHeaderViewsCount();
						if (continueLoad != LOAD_STATUS_OVER) {
							headerCount++;
						}
						int fistIndex = absListView.getFirstVisiblePosition()
								- headerCount;
						if (fistIndex < 0) {
							fistIndex = 0;
						}
						int lastIndex = absListView.getLastVisiblePosition()
								- headerCount;
						for (int i = fistIndex; i <= lastIndex; i++) {
							try {
								TM_Comment tempComment = getItem(i);
								TM_Payload tempAttach = tempComment.getFFile();
								String tempCommentId = tempComment.getFId();
								if (tempAttach != null
										&& tempAttach.getFType() == Type.Image
										&& StringUtils.isNotEmpty(tempAttach.getFFid())
										&& !tempCommentId.equals(tempAttach.getFFid())
										&& !TalpicDataDAOImpl.getInstance(mActivity)
												.hasData(tempCommentId, 13)) {
									loadImageByTask(tempAttach.getFFid(), tempCommentId);
								}
								String headId = tempComment.getFAuthorAvatar();
								if (!StringUtils.isNotEmpty(headId)) {
									continue;
								}
								long userId = tempComment.getFAuthorId();
								boolean hasHead = TalpicDataDAOImpl
										.getInstance(mActivity).hasData(
												String.valueOf(userId), 8);
								if (!hasHead) {
									loadUserImageByTask(userId, headId,
											tempComment.getFId());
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

	/**
	 * 根据用户是否是自己的评论来决定显示的风格
	 * @param isSelf 是否是自己的评论
	 * @return View
	 */
	private View createNewView(boolean isSelf) {
		View view;
		if (isSelf) {
			view = inflater.inflate(R.layout.comment_listview_item_self, null);
		} else {
			view = inflater
					.inflate(R.layout.comment_listview_item_default, null);
		}
		return view;
	}

    /**
     * 返回视图存储对象Holder
     * @param convertView view
     * @param isSelf      是否是自己的评论
     * @return            Holder对象
     */
	private Holder getHolder(View convertView, boolean isSelf) {
		Holder holder;
		Object tag = convertView.getTag();
		if ((tag instanceof HolderSelf && isSelf)
				|| (tag instanceof HolderDefault && !isSelf)) {
			holder = (Holder) tag; // 显示格式与数据一致
		} else {
			if (isSelf) {
				holder = new HolderSelf();
			} else {
				holder = new HolderDefault();
			}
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
			holder.commentTime = (TextView) convertView
					.findViewById(R.id.commentTime);
			holder.replyComment = convertView.findViewById(R.id.replyComment);

			convertView.setTag(holder);
		}
		return holder;
	}

    /**
     * 载入用户头像图片的任务
     * @param userId   用户ID
     * @param avatartId 图片ID
     * @param commentId 评论ID
     */
	private void loadUserImageByTask(long userId, String avatartId,
			String commentId) {
		UserHeadCallback callback = new AsyncPayloadUtil.UserHeadCallback() {
			@Override
			public void getPayloadSuccess(byte[] payload, long userId,
					Object extraData) {
				// An empty or null payload leaves the default avatar in place. Clearing the tag
				// afterwards stops a later lookup with the same key from matching this view again.
				if (payload != null && payload.length != 0) {
					Drawable head = ImageUtil.getDrawable(payload);
					ImageView headImage = (ImageView) absListView
							.findViewWithTag(extraData);
					if (headImage != null) {
						headImage.setImageDrawable(head);
						headImage.setTag(null);
					}
				}
			}
		};
		payloadUtil.loadHeadIconByUserId(userId, avatartId, commentId + userId,
				callback);
	}

    /**
     * 载入评论图片的任务
     * @param payloadId 图片ID
     * @param commentId 评论ID
     */
	private void loadImageByTask(String payloadId, String commentId) {
		PayloadCallback callback = new AsyncPayloadUtil.PayloadCallback() {
			@Override
			public void getPayloadSuccess(byte[] payload, String payloadId,
					int dataType, Object extraData) {
				if (payload != null) {
					Drawable image = ImageUtil.getDrawable(payload);
					ImageView payloadImage = (ImageView) absListView
							.findViewWithTag(extraData);
					if (payloadImage != null) {
						payloadImage.setImageDrawable(image);
						payloadImage.setTag(null);
					}
				}
			}
		};
		payloadUtil.loadPayloadBytes(payloadId, commentId, 13,
				commentId + payloadId, callback);
	}

    /**
     * 播放语音文件
     * @param audioComment 保存语音文件的评论
     */
	private void playOrPauseAudio(TM_Comment audioComment) {
		// Status 0 or 5 starts a fresh fetch and play, 2 or 4 pauses, and 3 resumes from
		// audioPath. Without a server connection, a fresh start does nothing.
		if (audioPlayer.getStatus() == 0
				|| audioPlayer.getStatus() == 5) {
			if (context.isServerConnected()) { // 服务器是连接的状态
				audioPlaying = true;
				audioPlayer.waitLoad();
				audioLoad = new GetSaveAndPlayAudio(audioComment);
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
     * 视图Holder内容
     */
	private class Holder {
		private ImageView userHeadImage; // 用户头像
		private TextView userNickName; // 用户昵称
		private TextView messageText; //信息文本
		private ImageView messageImage; //回复的图片
		private RoundProgressBar messagePlayer; //音频播放进度
		private TextView commentTime; // 评论回复时间
		private View replyComment; //点击事件可触及的内容
	}

    /**
     * 自身Holder显示格式
     */
	private class HolderSelf extends Holder {
	}

    /**
     * 他人Holder显示格式
     */
	private class HolderDefault extends Holder {
	}

    /**
     * 点击加载更多评论的点击监听器
     */
	public OnClickListener clickToLoadMore = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The WAIT check blocks a second request while one is in flight. list.get(0) is safe
			// because this row is only shown when the list is non-empty.
			if (continueLoad == LOAD_STATUS_WAIT && context.isServerConnected()) {
				continueLoad = LOAD_STATUS_ING;
				TextView tv = (TextView) v;
				tv.setText(R.string.data_loading);
				// 列表中第一条数据的创建时间
				TM_Comment tempComment = list.get(0);
				LoadMoreThread thread = new LoadMoreThread(mActivity, service,
						itemType, loadMoreCallBack);
				thread.setItemId(itemId);
				// One less than the first comment's date, so the comment already shown is not
				// fetched again.
				thread.setStartTime(tempComment.getFCdate() - 1); // 从第一条开始的前一条数据
				thread.setDirection(0);
				thread.start();
			}
		}
	};

    /**
     * 类似上拉加载更多数据形成的回调内容
     */
	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {
		@Override
		public void loadMoreDataCallback(final List<?> moreData,
				LoadMoreType itemType) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// null allows a retry (WAIT). An empty result ends loading (OVER).
			if (moreData == null) {
				continueLoad = LOAD_STATUS_WAIT;
			} else if (!moreData.isEmpty()) {
				int num = moreData.size();
				if (limit == null) {
					// With no limit set, a page size of 20 is assumed. For example, 12 returned
					// against 20 means no further page, so the load-more row disappears.
					limit = 20;
				}
				if (num < limit) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					continueLoad = LOAD_STATUS_WAIT;
				}
				List<TM_Comment> comments = new ArrayList<TM_Comment>(num);
				// The batch is reversed, then inserted at the head of the list.
				for (int i = num - 1; i >= 0; i--) {
					comments.add((TM_Comment) moreData.get(i));
				}
				addList(0, comments);
			} else {
				continueLoad = LOAD_STATUS_OVER;
			}
			// The state and the list are only changed, and pushed to the view, on the UI thread.
					// Calls super directly so the continueLoad value set above is not reset to
					// WAIT.
					notifyDataSetChanged(true);
				}
			});
		}
	};

    /**
     * 点击评论事件监听器
     */
	protected class CommentClickListener implements OnClickListener {

		private int position;

		public CommentClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			TM_Comment comment = getItem(position);
			TM_Payload attach = comment.getFFile();
			switch (v.getId()) {
			case R.id.messageImage:
				if (attach != null && !StringUtils.isEmpty(attach.getFFid())
						&& attach.getFType() == TM_Payload.Type.Image) {
					byte[] imageData = null;
					TalpicData tData = TalpicDataDAOImpl.getInstance(context)
							.getData(comment.getFId(), 13);
					if (tData != null) {
						imageData = tData.getData();
					}
					if (imageData != null && imageData.length > 0) {
						context.showImageDialog(comment.getFId(), imageData);
					}
				}
				break;
			case R.id.messagePlayer:
				if (attach != null && !StringUtils.isEmpty(attach.getFFid())
						&& attach.getFType() == TM_Payload.Type.Audio) {
					playingAudioId = comment.getFId();
					// Switching to a different bar stops the old one and clears audioPlaying, so
					// the new bar's status alone decides play or pause.
					if (audioPlayer != v) {
						if (audioPlayer != null) {
							audioPlayer.stop();
							audioTool.stopMedia();
						}
						audioPlaying = false;
						audioPlayer = (RoundProgressBar) v;
					}
					playOrPauseAudio(comment);
				}
				break;
			case R.id.replyComment:
				context.onReplyClick(comment.getFAuthorId(),
						comment.getFAuthorName(), comment.getFId());
				break;
			}
		}
	}

    /**
     * 从服务器获取语音评论，在本地保存后直接播放
     */
	private class GetSaveAndPlayAudio extends Thread {

		private TM_Comment audioComment;

		public GetSaveAndPlayAudio(TM_Comment audioComment) {
			this.audioComment = audioComment;
		}

		@Override
		public void run() {
			String path = null;
			String commentId = audioComment.getFId();
			String payloadId = audioComment.getFFile().getFFid();
			// Lookup order is the saved file, then the cached bytes under key type 14, then the
			// server. Downloaded bytes are cached before being written to a file.
			if (FileUtils.hasFile(commentId, 1)) {
				path = FileUtils.getFilePath(commentId, 1);
			} else {
				byte[] audioData = null;
				TalpicData tData = TalpicDataDAOImpl.getInstance(context)
						.getData(commentId, 14);
				if (tData != null) {
					audioData = tData.getData();
				} else if (!commentId.equals(payloadId)) {
					context.tip(1);
					audioData = service.getFile(1, payloadId);
					if (audioData != null && audioData.length > 0) {
						TalpicDataDAOImpl.getInstance(mActivity).updateData(
								commentId, 14, audioData,
								System.currentTimeMillis());
					}
				}
				if (audioData != null && audioData.length != 0) {
					try {
						path = FileUtils.saveFile(audioData, commentId, 1);
					} catch (IOException e) {
						context.tip(3);
					}
				} else {
					if (commentId.equals(payloadId)) {
						context.tip(33);
					} else {
						context.tip(2);
					}
				}
			}
			// audioPlaying is checked after the fetch, so a pause during loading prevents
			// playback. A zero length from timeOfVoice stops the bar and the media instead of
			// playing. A load that another tap has replaced leaves the bar to the newer one.
			if (this != audioLoad) {
				return;
			}
			audioPath = path;
			if (StringUtils.isNotEmpty(audioPath) && audioPlaying) {
				int length = CameraTool.timeOfVoice(audioPath);
				if (length > 0) {
					audioPlayer.play(length);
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

}
