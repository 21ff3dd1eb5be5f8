package com.bravifen.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.TalpicMessage;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.SmileyParser;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the conversations (one last message per chat partner) with the same load-more footer
 * as NoticeListViewApdater, paged by offset.
 */
public class PrivateMessageListViewAdapter extends TalpicBaseAdapter {

	private List<TalpicMessage> list;
	private LayoutInflater inflater;
	private ListView absListView;
	private SmileyParser parser;
	private AsyncPayloadUtil payloadUtil;

	private BaseActivity activity;

	private static final int LOAD_STATUS_WAIT = 0;
	private static final int LOAD_STATUS_ING = 1;
	private static final int LOAD_STATUS_OVER = 2;
	private int continueLoad = LOAD_STATUS_WAIT;
	private Integer limit;
	private Constant.LoadMoreType loadType;
	private long currentUserId;

	public PrivateMessageListViewAdapter(BaseActivity mActivity, List<TalpicMessage> list) {
		super();
		this.mActivity = mActivity;
		this.activity = mActivity;
		if (list == null) {
			list = new ArrayList<TalpicMessage>(0);
		}
		this.list = list;

		inflater = LayoutInflater.from(mActivity);
		parser = SmileyParser.getInstance(mActivity);
		payloadUtil = AsyncPayloadUtil.getInstance();
		// The user id is read once here, and later loads always use it.
		currentUserId = mActivity.getGlobal().getUser_2().getFUid();
	}

	public int getCount() {
		int count = list.size();
		// one extra row for the load-more footer while more data may follow
		if (count > 0 && continueLoad != LOAD_STATUS_OVER) {
			count++;
		}
		return count;
	}

	public TalpicMessage getItem(int position) {
		return list.get(position);
	}

	/**
	 * Does not refresh the view; the caller must call notifyDataSetChanged.
	 */
	public void removeItem(int position) {
		list.remove(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// The footer is the row at list.size(), as in NoticeListViewApdater.
		if (position != 0 && position == list.size()) {
			convertView = inflater.inflate(R.layout.load_more, null);
			TextView tv = (TextView) convertView.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
		} else {
			// Footer views have no tag, so they are never reused as conversation rows.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.private_message_listview_item, null);

				holder = new Holder();
				holder.userHeadImage = (ImageView) convertView.findViewById(R.id.userHeadImage);
				holder.userNickName = (TextView) convertView.findViewById(R.id.userNickName);
				holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);
				holder.messagePublishTime = (TextView) convertView.findViewById(R.id.messagePublishTime);
				holder.notifyCount = (TextView) convertView.findViewById(R.id.notifyCount);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			TalpicMessage msg = list.get(position);
			// The partner is the receiver of a message the user sent, else its sender.
			long friendId;
			String friendName;
			if (msg.getFrom() == currentUserId) {
				friendId = msg.getTo();
				friendName = msg.getToName();
			} else {
				friendId = msg.getFrom();
				friendName = msg.getFromName();
			}

			holder.userNickName.setText(friendName);
			holder.userHeadImage.setTag(null);
			byte[] bytes = friendId > 0 ? FileUtils.getBytes(String.valueOf(friendId), 8) : null;
			if (bytes != null && bytes.length > 0) {
				holder.userHeadImage.setBackgroundDrawable(ImageUtil.getDrawable(bytes));
				holder.userHeadImage.setImageDrawable(null);
			} else {
				holder.userHeadImage.setBackgroundDrawable(null);
				holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(null, friendName));
				if (friendId > 0) {
					// The callback finds the view by this tag, e.g. "m7" and 42 give "m742".
					String tag = msg.getMid() + friendId;
					holder.userHeadImage.setTag(tag);
					loadUserImageByTask(friendId, tag);
				}
			}

			// A picture or a voice message shows a placeholder instead of its text.
			if (StringUtils.isNotEmpty(msg.getAttachId()) && msg.getAttachType() == 1) {
				holder.lastMessage.setText(R.string.message_picture);
			} else if (StringUtils.isNotEmpty(msg.getAttachId()) && msg.getAttachType() == 2) {
				holder.lastMessage.setText(R.string.message_audio);
			} else {
				holder.lastMessage.setText(parser.addSmileySpans(msg.getMessage()));
			}
			holder.messagePublishTime.setText(TimeUtil.getDisplayString(msg.getDate()));

			// The state of a conversation row is its unread count.
			if (msg.getState() > 0) {
				holder.notifyCount.setText(String.valueOf(msg.getState()));
				holder.notifyCount.setVisibility(View.VISIBLE);
			} else {
				holder.notifyCount.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private Holder holder;

	private class Holder {
		ImageView userHeadImage;
		TextView userNickName;
		TextView lastMessage;
		TextView messagePublishTime;
		TextView notifyCount;
	}

	/**
	 * The list whose rows receive the avatars loaded in the background.
	 */
	public void setAbsListView(ListView absListView) {
		this.absListView = absListView;
	}

	private void loadUserImageByTask(long userId, String tag) {
		payloadUtil.loadHeadIconByUserId(userId, null, tag,
				new AsyncPayloadUtil.UserHeadCallback() {
					@Override
					public void getPayloadSuccess(byte[] data, long userId, Object obj) {
						if (data != null && data.length != 0 && absListView != null) {
							ImageView v = (ImageView) absListView.findViewWithTag(obj);
							if (v != null) {
								Drawable d = ImageUtil.getDrawable(data);
								v.setBackgroundDrawable(d);
								v.setImageDrawable(null);
								v.setTag(null);
							}
						}
					}
				});
	}

	/**
	 * Null becomes an empty list, so getCount and getView can always read it.
	 */
	public void setList(List<?> list) {
		if (list == null) {
			list = new ArrayList<TalpicMessage>(0);
		}
		this.list = (List<TalpicMessage>) list;
	}

	public void addList(List<?> list) {
		if (list != null && !list.isEmpty()) {
			this.list.addAll((List<TalpicMessage>) list);
		}
	}

	public OnClickListener clickToLoadMore = new OnClickListener() {
		public void onClick(View v) {
			if (continueLoad != LOAD_STATUS_WAIT) {
				return;
			}

			if (activity.isServerConnected()) {
				continueLoad = LOAD_STATUS_ING;
				((TextView) v).setText(R.string.data_loading);
				LoadMoreThread thread = new LoadMoreThread(mActivity, service, loadType, loadMoreCallBack);

				thread.setLimit(limit);
				thread.setUserId(currentUserId);
				// The offset is the number of conversations already loaded.
				thread.setOffset(list.size());

				thread.start();
			}
		}
	};

	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {

		public void loadMoreDataCallback(final List<?> messageList, LoadMoreType itemType) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

			// A null or empty result ends loading.
			if (messageList == null || messageList.isEmpty()) {
				continueLoad = LOAD_STATUS_OVER;
			} else {
				int size = messageList.size();
				// The limit defaults to 20. A page shorter than the limit is the last one.
				if (limit == null) {
					limit = 20;
				}
				if (size < limit.intValue()) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					continueLoad = LOAD_STATUS_WAIT;
				}
				addList((List<?>) messageList);
			}
					// Not this class's notifyDataSetChanged, which would undo continueLoad.
					PrivateMessageListViewAdapter.super.notifyDataSetChanged();
				}
			});
		}
	};

	public List<TalpicMessage> getList() {
		return list;
	}

	public void setLoadType(Constant.LoadMoreType loadType) {
		this.loadType = loadType;
	}

	/**
	 * Any outside refresh resets continueLoad to WAIT, so the footer can return after OVER.
	 */
	public void notifyDataSetChanged() {
		continueLoad = LOAD_STATUS_WAIT;
		super.notifyDataSetChanged();
	}
}
