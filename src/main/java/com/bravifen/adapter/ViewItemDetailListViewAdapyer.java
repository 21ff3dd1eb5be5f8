/*
 * Backs the ListView of an item detail screen. Row 0 shows the item itself, built by getItemView,
 * and later rows show comments or Integer placeholder codes; getCount adds one load-more footer
 * row after a trailing comment while loading is not over. Avatars and comment pictures load
 * through AsyncPayloadUtil, and each result finds its row again with findViewWithTag, so
 * setAbsListView must run before any load finishes. The continueLoad field moves from WAIT to ING
 * when the footer is clicked, and the load callback sets it back to WAIT or to OVER. Audio
 * playback state lives in fields of ViewItemDetailActivity, which the bind code, the click
 * listener and the download threads all read and write.
 */
package com.bravifen.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.UserActivity;
import com.bravifen.activity.ViewItemDetailActivity;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.share.weixin.Weixin;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.SmileyParser;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewItemDetailListViewAdapyer extends TalpicBaseAdapter {
	/**
	 * Allowed values of continueLoad. setContinueLoad ignores any other int.
	 */
	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	private ViewItemDetailActivity detailActivity;
	private SimpleDateFormat sdf;
	/**
	 * Backing rows. Index 0 is cast to TM_Item_Info when bound, and later entries are TM_Comment
	 * or Integer placeholder codes. The constructor and setList replace a null list with an empty
	 * one, so this field is not null after construction.
	 */
	private List<Object> list;
	private LayoutInflater inflater;
	private Global global;
	/**
	 * Twice the display height (a 1280 px display gives 2560). It caps the height of comment
	 * pictures and of the item picture in computePictureDisplaySize.
	 */
	private int maxHeight;
	/**
	 * Display width minus 20 dip. No displayed picture is wider than this.
	 */
	private int defaultWidth;
	/**
	 * Cleared by every scroll state change and set again by both notifyDataSetChanged methods.
	 * While it is false, getView shows placeholders without starting downloads, and the
	 * idle-scroll handler loads the images for the visible rows instead.
	 */
	private boolean getViewToLoadImage = true;
	private AsyncPayloadUtil payloadUtil;
	/**
	 * Used by the image callbacks to find tagged views and by the like handler to rebind rows. It
	 * stays null until setAbsListView is called.
	 */
	private ListView absListView;
	/**
	 * Overwritten on every bind of row 0. The load-more request and the like handler read it from
	 * here.
	 */
	private String itemId;
	private String currentWeixinItemId;
	/**
	 * Set when row 0 is bound and compared with each comment's author id to compute isSelf.
	 * Comments bound before the header see 0.
	 */
	private long authorId;
	private SmileyParser parser;
	private int continueLoad = LOAD_STATUS_WAIT;
	/**
	 * Page size, set to 20 on the first callback. A page with fewer entries than this marks
	 * loading as over.
	 */
	private Integer limit;
	private Weixin weixin;
	/**
	 * Share dialog reused by sentToWeixin while the same item id is shared again.
	 */
	private Dialog weixinAlert = null;

	public ViewItemDetailListViewAdapyer(ViewItemDetailActivity activity, List<Object> list) {
		this.detailActivity = activity;
		// mActivity is the base-class field, and most helpers here use it as their Context.
		this.mActivity = activity;
		// The given list is kept by reference, so later addList calls append to the caller's list.
		this.list = (list == null) ? new ArrayList<Object>(0) : list;
		this.inflater = LayoutInflater.from(this.mActivity);
		this.global = activity.getGlobal();
		Display dis = activity.getWindowManager().getDefaultDisplay();
		this.maxHeight = dis.getHeight() * 2;
		this.defaultWidth = dis.getWidth() - CommonUtil.dip2px(activity, 20);
		this.payloadUtil = AsyncPayloadUtil.getInstance();
		this.parser = SmileyParser.getInstance(mActivity);
	}

	/**
	 * Example: [item, c1, c2] with continueLoad WAIT gives 3 + 1 = 4, and the fourth position is
	 * the footer. If the last entry is an Integer placeholder, or the state is OVER, no footer is
	 * added. An empty list gives 0.
	 */
	@Override
	public int getCount() {
		int count = list.size();
		if (count > 0) {
			Object obj = list.get(count - 1);
			if (obj instanceof TalpicModel.TM_Comment && continueLoad != LOAD_STATUS_OVER) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so positions are the only row identity.
		return 0;
	}

	/**
	 * Position 0 goes to getItemView. A position equal to list.size() is the footer added by
	 * getCount. Every other position is bound from the list entry's runtime type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The footer position equals list.size(), and it exists only when getCount counted the
		// extra row. The footer is inflated fresh on every bind, and its text depends on the
		// current load state.
		if (position != 0/* ListView中第一条为Item信息 */&& position == list.size()) {
			convertView = inflater.inflate(R.layout.load_more, null);
			TextView tv = (TextView) convertView.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
		} else if (position == 0/* ListView中第一条为Item信息 */) {
			// The header view is rebuilt on every bind, and convertView is ignored. A list whose
			// first entry is not a TM_Item_Info throws a ClassCastException here.
			convertView = getItemView((TalpicModel.TM_Item_Info) list.get(position), position);
		} else {
			boolean isSelf;// true:Item作者发的评论 || false:其他人发的评论
			Object obj = list.get(position);
			if (obj instanceof TalpicModel.TM_Comment) {
				TalpicModel.TM_Comment comment = (TalpicModel.TM_Comment) obj;
				// isSelf only decides which kind of row may be reused.
				isSelf = (this.authorId == comment.getFAuthorId());
				if (convertView == null) {
					convertView = createNewView(isSelf);
				} else {
					Object tag = convertView.getTag();
					// A recycled view is kept only when its tag class matches isSelf. Any other
					// tag causes a new row to be inflated.
					if (!((tag instanceof HolderSelf && isSelf) || (tag instanceof HolderDefault && !isSelf))) {
						convertView = createNewView(isSelf);
					}
				}
				// The listener keeps the position, so clicks later read whatever entry the list
				// holds at that index.
				ItemClickListener l = new ItemClickListener(position);
				String commentId = comment.getFId();
				Holder holder = getHolder(convertView, isSelf);
				holder.commentRoot.setOnLongClickListener(l);
				holder.commentUserHeadImage.setOnClickListener(l);
				// The tag is the key that the async avatar callback searches for. Clearing it
				// first means only the branch below can set a new key.
				holder.commentUserHeadImage.setTag(null);
				// 头像图片的加载
				String avatarId = comment.getFAuthorAvatar();
				String authorName = comment.getFAuthorName();
				long userId = comment.getFAuthorId();
				// Cached avatar bytes of type 8, keyed by the author's user id as text.
				byte[] bytes = FileUtils.getBytes(String.valueOf(userId), 8);
				if (bytes != null && bytes.length > 0) {
					holder.commentUserHeadImage.setBackgroundDrawable(null);
					holder.commentUserHeadImage.setImageDrawable(ImageUtil.getDrawable(bytes));
				} else {
					// The tag must equal the extraData key built in loadUserImageByTask. For
					// example, comment "c9" by user 42 gives "c942", so the callback can find this
					// ImageView once the bytes arrive.
					holder.commentUserHeadImage.setTag(commentId + userId);
					holder.commentUserHeadImage.setImageResource(ImageUtil.randomHeadBySex(null, authorName));
					// While the list is scrolling no download starts here. The idle-scroll handler
					// requests the missing avatars of the visible rows.
					if (getViewToLoadImage) {
						loadUserImageByTask(userId, avatarId, commentId);
					}
				}
				// 评论的回复人,如果没有回复其他人则隐藏控件
				String replyToName = comment.getFReplyToName();
				if (StringUtils.isNotEmpty(replyToName)) {
					holder.replyUserName.setText(getString(R.string.reply) + " " + replyToName);
				} else {
					holder.replyUserName.setVisibility(View.GONE);
				}
				// 评论的发布者和内容
				holder.messageText.append(comment.getFAuthorName());
				holder.messageText.append(":");
				holder.commentTime.setText(TimeUtil.getDisplayString(comment.getFCdate()));
				TalpicModel.TM_Payload attach = comment.getFFile();
				holder.replyComment.setOnClickListener(l);
				// A comment with an image or audio payload that has a non-empty id returns early,
				// so its text is not appended.
				if (attach != null) {
					String attachId = attach.getFFid();
					if (StringUtils.isNotEmpty(attachId)) {
						TalpicModel.TM_Payload.Type type = attach.getFType();
						if (type == TalpicModel.TM_Payload.Type.Image) {
							holder.messageImage.setVisibility(View.VISIBLE);
							holder.messagePlayer.setVisibility(View.GONE);
							holder.messageImage.setOnClickListener(l);
							/*
							 * 加载评论中的图片 1. 判断本地是否有此图片,如果有则显示,如果没有则至2 2. 判断是否与评论的Id一致,如果一致
							 * 则此图片为Item的图片,使用同样的Id,即评论Id即可取到图片,如果不一致至3 3. 将Id添加tag后,开启任务加载
							 */
							bytes = FileUtils.getBytes(commentId, 7);
							// Comment pictures are cached as type 7 under the comment id, not
							// under the payload id.
							if (bytes != null && bytes.length > 0) {
								ImageUtil.setImageToMax(holder.messageImage, bytes, defaultWidth, maxHeight, 3);
							} else if (!commentId.equals(attachId)) {
								// The key matches the extraData that loadImageByTask passes, which
								// is comment id followed by attachment id.
								holder.messageImage.setTag(commentId + attachId);
								holder.messageImage.setBackgroundDrawable(null);
								if (getViewToLoadImage) {
									loadImageByTask(attachId, commentId);
								}
							}
						} else if (type == TalpicModel.TM_Payload.Type.Audio) {
							holder.messageImage.setVisibility(View.GONE);
							holder.messagePlayer.setVisibility(View.VISIBLE);
							holder.messagePlayer.setOnClickListener(l);
							// When this row holds the audio the activity is tracking, the
							// activity's progress bar is handed over to this row's bar. The
							// progress is cloned, the old bar is cancelled, and the activity
							// pointer moves here, so playback progress survives row recycling.
							if (attachId.equals(detailActivity.playingAudioId)) {
								if (detailActivity.audioPlaying) {
									detailActivity.audioPlayer.cloneProcessTo(holder.messagePlayer);
									detailActivity.audioPlayer.cancel();
									detailActivity.audioPlayer = holder.messagePlayer;
									holder.messagePlayer.setDrawProcessEnable(true);
									holder.messagePlayer.reStart();
									holder.messagePlayer.setBackgroundResource(R.drawable.icon_pause);
								} else {
									// The activity is not playing, but its bar reports status 3.
									// The progress is copied over and the new bar is paused. Any
									// other status resets this bar.
									if (detailActivity.audioPlayer != null && detailActivity.audioPlayer.getStatus() == 3) {
										detailActivity.audioPlayer.cloneProcessTo(holder.messagePlayer);
										detailActivity.audioPlayer.cancel();
										detailActivity.audioPlayer = holder.messagePlayer;
										holder.messagePlayer.setDrawProcessEnable(true);
										detailActivity.audioPlayer.pause();
									} else {
										holder.messagePlayer.resetStatus();
									}
									holder.messagePlayer.setBackgroundResource(R.drawable.icon_play);
								}
							} else {
								holder.messagePlayer.setBackgroundResource(R.drawable.icon_play);
								holder.messagePlayer.resetStatus();
							}
							// Added only once per bar. Status 2 or 4 shows the pause icon, status
							// 3 or 5 shows the play icon, and other statuses leave the background
							// unchanged.
							if (!holder.messagePlayer.hasOnStatusChangeListener()) {
								holder.messagePlayer.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {
									@Override
									public void onStatusChange(RoundProgressBar roundProgressBar, int status) {
										if (status == 2 || status == 4) {
											roundProgressBar.setBackgroundResource(R.drawable.icon_pause);
										} else if (status == 3 || status == 5) {
											roundProgressBar.setBackgroundResource(R.drawable.icon_play);
										}
									}
								});
							}
						}
						return convertView;
					}
				}
				// Reached only by comments without a usable image or audio payload. Both media
				// views are hidden, and the text is appended with smiley spans.
				holder.messageImage.setVisibility(View.GONE);
				holder.messagePlayer.setVisibility(View.GONE);
				holder.messageText.append(parser.addSmileySpans(comment.getFText()));
			} else if (obj instanceof Integer) {
				int val = (Integer) obj;
				convertView = inflater.inflate(R.layout.viewpager_loading, null);
				View loadingProgress = convertView.findViewById(R.id.loadingProgress);
				TextView loadingText = (TextView) convertView.findViewById(R.id.loadingText);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) loadingText.getLayoutParams();
				// Sets a 10 px bottom margin on the text for every placeholder code.
				lp2.setMargins(lp2.leftMargin, lp2.topMargin, lp2.rightMargin, 10);
				switch (val) {
				case 0:
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingProgress.getLayoutParams();
					lp.setMargins(lp.leftMargin, 10, lp.rightMargin, lp.bottomMargin);
					lp.width = 60;
					lp.height = 60;
					loadingText.setText(R.string.comment_loading);
					break;
				case 2:
					loadingProgress.setVisibility(View.GONE);
					loadingText.setText(R.string.comment_loading_empty);
					break;
				case 4:
					loadingProgress.setVisibility(View.GONE);
					loadingText.setText(R.string.comment_loading_failed);
					break;
				default:
					break;
				}
			} else {
				// Any other entry type is drawn as an empty View.
				convertView = new View(mActivity);
			}
		}
		return convertView;
	}

	@Override
	public void setList(List<?> list) {
		// The given list is stored itself, not copied. A null list becomes an empty one so size()
		// calls stay valid.
		this.list = (list == null) ? new ArrayList<Object>(0) : (List<Object>) list;
	}

	@Override
	public void addList(List<?> list) {
		// A null or empty page is ignored. Otherwise entries are appended to the current list in
		// place.
		if (list != null && !list.isEmpty()) {
			this.list.addAll(list);
		}
	}

	@Override
	public List<Object> getList() {
		return list;
	}

	/**
	 * 重置加载状态并恢复图片加载
	 */
	@Override
	public void notifyDataSetChanged() {
		continueLoad = LOAD_STATUS_WAIT;
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		super.notifyDataSetChanged();
	}

	/**
	 * 恢复图片加载
	 * 
	 * @param callSuperMethod
	 *            是否调用父类方法true:super.notifyDataSetChanged()
	 *            false:notifyDataSetChanged()
	 */
	public void notifyDataSetChanged(boolean callSuperMethod) {
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		if (callSuperMethod) {
			super.notifyDataSetChanged();
		} else {
			notifyDataSetChanged();
		}
	}

	public void setContinueLoad(int continueLoad) {
		switch (continueLoad) {
		case LOAD_STATUS_WAIT:
		case LOAD_STATUS_ING:
		case LOAD_STATUS_OVER:
			this.continueLoad = continueLoad;
			break;
		}
	}

	/**
	 * Installs the scroll listener that drives lazy image loading. setOnScrollListener replaces
	 * any listener already set on this ListView.
	 */
	public void setAbsListView(ListView _absListView) {
		absListView = _absListView;
		if (absListView != null) {
			absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Every state change clears the flag, including the change to IDLE. After any
					// scroll, getView stops starting downloads until the next
					// notifyDataSetChanged, and the IDLE case below covers the visible rows.
					getViewToLoadImage = false;
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// ListView positions include header views, and adapter positions do not.
						// Example: with 1 header, first visible 0 and last visible 5 give adapter
						// range 0 to 4, since -1 is clamped to 0.
						int headerCount = absListView.getHeaderViewsCount();
						int first = absListView.getFirstVisiblePosition() - headerCount;
						first = (first < 0) ? 0 : first;
						int last = absListView.getLastVisiblePosition() - headerCount;
						// When the footer row is visible, the last index equals list.size().
						// getItem throws there, and the empty catch skips that index.
						for (int i = first; i <= last; i++) {
							try {
								Object obj = getItem(i);
								if (obj instanceof TalpicModel.TM_Comment) {
									TalpicModel.TM_Comment comment = (TalpicModel.TM_Comment) obj;
									String avatarId = comment.getFAuthorAvatar();
									String commentId = comment.getFId();
									if (StringUtils.isNotEmpty(avatarId)) {
										long userId = comment.getFAuthorId();
										// This only checks that the avatar file exists. Any
										// missing file starts a download, even for rows already
										// showing a picture.
										boolean hasFile = FileUtils.hasFile(String.valueOf(userId), 8);
										if (!hasFile) {
											loadUserImageByTask(userId, avatarId, commentId);
										}
									}
									TalpicModel.TM_Payload attach = comment.getFFile();
									if (attach != null) {
										String attachId = attach.getFFid();
										if (StringUtils.isNotEmpty(attachId)) {
											TalpicModel.TM_Payload.Type type = attach.getFType();
											if (type == TalpicModel.TM_Payload.Type.Image) {
												// Comment pictures are checked under the comment id
												// with type 7, the same key getView reads.
												boolean hasFile = FileUtils.hasFile(commentId, 7);
												if (!hasFile) {
													loadImageByTask(attachId, commentId);
												}
											}
										}
									}
								}
							} catch (Exception e) {
							}
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	/**
	 * Acts only in the WAIT state and only with a server connection. Otherwise the click changes
	 * nothing. Moving to ING first means further clicks are ignored until the callback runs.
	 */
	public View.OnClickListener clickToLoadMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (continueLoad == LOAD_STATUS_WAIT) {
				if (service == null) {
					// The service is fetched from the activity on first use and then kept.
					service = detailActivity.getTalpicService();
				}
				if (detailActivity.isServerConnected()) {
					continueLoad = LOAD_STATUS_ING;
					((TextView) v).setText(R.string.data_loading);
					// The footer exists only when the last entry is a comment, so the list is not
					// empty here.
					final Object obj = list.get(list.size() - 1);
					long startTime = 0;
					if (obj instanceof TalpicModel.TM_Comment) {
						TalpicModel.TM_Comment tempComment = (TalpicModel.TM_Comment) obj;
						// The start time is one less than the last comment's creation time. For
						// example, a creation time of 1000 sends 999. If the last entry is not a
						// comment, 0 is sent.
						startTime = tempComment.getFCdate() - 1;
					}
					LoadMoreThread thread = new LoadMoreThread(mActivity, service, Constant.LoadMoreType.ITEM_COMMENT, loadMoreCallBack);
					thread.setItemId(itemId);
					thread.setStartTime(startTime);
					thread.setDirection(0);
					thread.start();
				}
			}
		}
	};
	/**
	 * Outcomes of a page load: null sets WAIT so the footer offers another try, an empty page sets
	 * OVER, and a non-empty page sets OVER when it holds fewer than limit entries. With limit 20,
	 * a page of 7 sets OVER and a page of 20 sets WAIT.
	 */
	private LoadMoreThread.LoadMoreCallback loadMoreCallBack = new LoadMoreThread.LoadMoreCallback() {
		@Override
		public void loadMoreDataCallback(final List<?> commentList, final Constant.LoadMoreType itemType) {
			// The list and the load state change on the UI thread, where the ListView reads them.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						loadMoreDataCallback(commentList, itemType);
					}
				});
				return;
			}
			if (commentList == null) {
				continueLoad = LOAD_STATUS_WAIT;
			} else if (commentList.isEmpty()) {
				continueLoad = LOAD_STATUS_OVER;
			} else {
				int size = commentList.size();
				if (limit == null) {
					limit = 20;
				}
				if (size < limit) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					continueLoad = LOAD_STATUS_WAIT;
				}
				addList(commentList);
			}
			// This already runs on the UI thread, so runOnUiThread runs the refresh at once.
			// Passing true keeps the continueLoad value set above instead of resetting it to WAIT.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged(true);
				}
			});
		}
	};

	/*********************************************************************************************
	 * item_detail_comment_listview Start
	 ********************************************************************************************/
	private View createNewView(boolean isSelf) {
		View v;
		v = inflater.inflate(R.layout.comment_listview_item2, null);
		return v;
	}

	/**
	 * The child lookups are done once per view and stored in its tag. Later binds with a Holder
	 * tag reuse them.
	 */
	private Holder getHolder(View convertView, boolean isSelf) {
		Object tag = convertView.getTag();
		Holder holder;
		if (tag instanceof Holder) {
			holder = (Holder) tag;
		} else {
			holder = new Holder();
			holder.commentRoot = convertView.findViewById(R.id.commentRoot);
			holder.commentUserHeadImage = (ImageView) convertView.findViewById(R.id.commentUserHeadImage);
			holder.replyUserName = (TextView) convertView.findViewById(R.id.replyUserName);
			holder.messageText = (TextView) convertView.findViewById(R.id.messageText);
			holder.messageImage = (ImageView) convertView.findViewById(R.id.messageImage);
			holder.messagePlayer = (RoundProgressBar) convertView.findViewById(R.id.messagePlayer);
			holder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
			holder.replyComment = convertView.findViewById(R.id.replyComment);
			convertView.setTag(holder);
		}
		return holder;
	}

	/**
	 * The key is comment id followed by user id, the same string getView sets as the tag. If the
	 * row was rebound with a different tag, findViewWithTag returns null and the bytes are
	 * dropped. The tag is cleared after the image is set, so later callbacks with the same key
	 * find nothing.
	 */
	private void loadUserImageByTask(long userId, String avatartId, String commentId) {
		payloadUtil.loadHeadIconByUserId(userId, avatartId, commentId + userId, new AsyncPayloadUtil.UserHeadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes, long userId, Object extraData) {
				if (bytes != null && bytes.length != 0) {
					Drawable d = ImageUtil.getDrawable(bytes);
					// This dereferences absListView, so setAbsListView must have been called
					// before a load completes.
					ImageView v = (ImageView) absListView.findViewWithTag(extraData);
					if (v != null) {
						v.setBackgroundDrawable(null);
						v.setImageDrawable(d);
						v.setTag(null);
					}
				}
			}
		});
	}

	/**
	 * The download is requested with type 13 and the comment id. The result is found by the
	 * comment id plus attachment id tag and scaled to at most defaultWidth by maxHeight.
	 */
	private void loadImageByTask(String attachId, String commentId) {
		payloadUtil.loadPayloadBytes(attachId, commentId, 13, commentId + attachId, new AsyncPayloadUtil.PayloadCallback() {
			@Override
			public void getPayloadSuccess(byte[] thumbBytes, String payloadId, int talpicDataType, Object extraData) {
				if (thumbBytes != null) {
					ImageView v = (ImageView) absListView.findViewWithTag(extraData);
					if (v != null) {
						ImageUtil.setImageToMax(v, thumbBytes, defaultWidth, maxHeight, 3);
						v.setTag(null);
					}
				}
			}
		});
	}

	private class HolderDefault extends Holder {
	}

	private class HolderSelf extends Holder {
	}
	/**
	 * View lookups for one comment row, stored as the row view's tag by getHolder.
	 */
	private class Holder {
		private View commentRoot;
		private ImageView commentUserHeadImage;
		private TextView replyUserName;
		private TextView messageText;
		private ImageView messageImage;
		private RoundProgressBar messagePlayer;
		private TextView commentTime;
		private View replyComment;
		
	}

	/********************************************************************************************
	 * item_detail_comment_listview End
	 *******************************************************************************************/
	/*********************************************************************************************
	 * item_detail_item Start
	 ********************************************************************************************/
	private View getItemView(TalpicModel.TM_Item_Info itemInfo, int position) {
		itemId = itemInfo.getFItemId();
		/*
		 * 取出Item的Audio和Picture
		 */
		TalpicModel.TM_Payload audio = null;
		TalpicModel.TM_Payload picture = null;
		List<TalpicModel.TM_Payload> attachs = itemInfo.getFFilesList();
		if (attachs != null) {
			for (TalpicModel.TM_Payload attach : attachs) {
				if (attach.getFType() == TalpicModel.TM_Payload.Type.Audio) {
					audio = attach;
				} else if (attach.getFType() == TalpicModel.TM_Payload.Type.Image) {
					picture = attach;
				}
			}
		}
		ItemClickListener l = new ItemClickListener(position);
		View v;
		v = inflater.inflate(R.layout.view_item_detail_item, null);
		// Item的标题
		TextView itemTitle = (TextView) v.findViewById(R.id.itemTitle);
		TextView itemTag = (TextView) v.findViewById(R.id.itemTag);
		TextView itemPublishTime = (TextView) v.findViewById(R.id.itemPublishTime);
		TextView upCount = (TextView) v.findViewById(R.id.upCount);
		View locationArea = v.findViewById(R.id.locationArea);
		TextView itemLocation = (TextView) v.findViewById(R.id.itemLocation);
		TextView itemComment = (TextView) v.findViewById(R.id.itemComment);
		View shareItem = v.findViewById(R.id.shareItem);
		View upItem = v.findViewById(R.id.upItem);
		View sendOther = v.findViewById(R.id.sendOther);
		// 设置监听
		shareItem.setOnClickListener(l);
		sendOther.setOnClickListener(l);
		// The like button is shown pressed, with no click listener, when this item was already
		// liked locally or when the signed-in user is the author.
		if (global.isOperationed(itemId) || (global.getUser_2() != null && global.getUser_2().getFUid() == itemInfo.getFAuthorId())) {
			upItem.setBackgroundResource(R.drawable.icon_good_press);
			upItem.setOnClickListener(null);
		} else {
			upItem.setBackgroundResource(R.drawable.icon_good);
			upItem.setOnClickListener(l);
		}

		// Item的作者ID
		authorId = itemInfo.getFAuthorId();
		// Item信息的值
		itemTitle.setText(itemInfo.getFTitle());
		// Tag ids are mapped to names and joined with commas. For example, ids [3, 7] give
		// "nameOf3,nameOf7".
		int size = itemInfo.getFTagsList().size();
		StringBuffer tag = new StringBuffer();
		for (int i = 0; i < size; i++) {
			int tagId = itemInfo.getFTagsList().get(i);
			String tagStr = global.getTagNameById(tagId);
			if (i != 0) {
				tag.append(",");
			}
			tag.append(tagStr);
		}
		itemTag.setText(tag);
		itemPublishTime.setText(TimeUtil.getDisplayString(itemInfo.getFCdate()));
		upCount.setText(String.valueOf(itemInfo.getFPosCount()));
		TalpicModel.TM_Geo_Info geoInfo = itemInfo.getFGeo();
		if (geoInfo != null && StringUtils.isNotEmpty(geoInfo.getFLocation())) {
			// Location parts are split on tabs and joined with no separator, so "A\tB" shows as
			// "AB".
			String[] locs = geoInfo.getFLocation().split("\t");
			String disp = "";
			for (String s : locs) {
				disp += s;
			}
			itemLocation.setText(disp);
		} else {
			locationArea.setVisibility(View.GONE);
		}
		itemComment.setText(String.format(getString(R.string.some_comments), itemInfo.getFCommCount()));
		if (picture != null) {
			v.findViewById(R.id.itemAudioArea).setVisibility(View.GONE);
			v.findViewById(R.id.itemPictureArea).setVisibility(View.VISIBLE);
			ImageView itemPicture = (ImageView) v.findViewById(R.id.itemPicture);
			itemPicture.setOnLongClickListener(l);
			ViewGroup.LayoutParams lp = itemPicture.getLayoutParams();
			// The dimension packs width into the high 16 bits and height into the low 16 bits. For
			// example, 0x028001E0 gives width 640 and height 480.
			int d = picture.getFDimension();
			int width = d >> 16;
			int height = d & 0xffff;
			int pictureRealHeight = computePictureDisplaySize(width, height, lp);
			// The item picture is cached as type 4 under its payload id.
			byte[] bytes = FileUtils.getBytes(picture.getFFid(), 4);
			if (bytes != null && bytes.length > 0) {
				itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
			} else {
				ProgressBar loadingItemPictureProgress = (ProgressBar) v.findViewById(R.id.loadingItemPictureProgress);
				loadingItemPictureProgress.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams loadinglp = (ViewGroup.MarginLayoutParams) loadingItemPictureProgress.getLayoutParams();
				int dip30 = CommonUtil.dip2px(detailActivity, 30);
				int max = 300;
				// Centers the 30 dip spinner on the picture, clamped to the range 0 to 300 px. For
				// example, if dip30 is 60 px, a 400 px tall picture gives 200 - 30 = 170.
				int marginTop = (pictureRealHeight >> 1) - (dip30 >> 1);
				if (marginTop > max) {
					marginTop = max;
				} else if (marginTop <= 0) {
					marginTop = 0;
				}
				// Layout params are created only when the spinner has none.
				if (loadinglp == null) {
					loadinglp = new ViewGroup.MarginLayoutParams(dip30, dip30);
					loadingItemPictureProgress.setLayoutParams(loadinglp);
				}
				loadinglp.topMargin = marginTop;
				// The fixed tag on the spinner and the payload-id tag on the picture make both
				// views findable with findViewWithTag.
				loadingItemPictureProgress.setTag("TAG_LOADING_ITEM_PICTURE");
				itemPicture.setTag(picture.getFFid());
			}
			if (audio != null) {
				View itemPictureAudio = v.findViewById(R.id.itemPictureAudio);
				itemPictureAudio.setVisibility(View.VISIBLE);
				RoundProgressBar itemPictureAudioRoundBar = (RoundProgressBar) itemPictureAudio.findViewById(R.id.itemPictureAudioRoundBar);
				TextView itemPictureAudioLength = (TextView) itemPictureAudio.findViewById(R.id.itemPictureAudioLength);
				itemPictureAudioLength.setText(StringUtils.formatTime(audio.getFDimension()));
				itemPictureAudioRoundBar.setOnClickListener(l);
				// Same hand-off as for comment audio. The activity's playing bar moves to this
				// header's bar so progress survives a rebind.
				if (audio.getFFid().equals(detailActivity.playingAudioId)) {
					if (detailActivity.audioPlaying) {
						detailActivity.audioPlayer.cloneProcessTo(itemPictureAudioRoundBar);
						detailActivity.audioPlayer.cancel();
						detailActivity.audioPlayer = itemPictureAudioRoundBar;
						itemPictureAudioRoundBar.setDrawProcessEnable(true);
						itemPictureAudioRoundBar.reStart();
						itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_pause);
					} else {
						if (detailActivity.audioPlayer != null && detailActivity.audioPlayer.getStatus() == 3) {
							detailActivity.audioPlayer.cloneProcessTo(itemPictureAudioRoundBar);
							detailActivity.audioPlayer.cancel();
							detailActivity.audioPlayer = itemPictureAudioRoundBar;
							itemPictureAudioRoundBar.setDrawProcessEnable(true);
							detailActivity.audioPlayer.pause();
						} else {
							itemPictureAudioRoundBar.resetStatus();
						}
						itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
					}
				} else {
					itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
					itemPictureAudioRoundBar.resetStatus();
				}
				if (!itemPictureAudioRoundBar.hasOnStatusChangeListener()) {
					itemPictureAudioRoundBar.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {
						@Override
						public void onStatusChange(RoundProgressBar roundProgressBar, int status) {
							if (status == 2 || status == 4) {
								roundProgressBar.setBackgroundResource(R.drawable.icon_pause);
							} else if (status == 3 || status == 5) {
								roundProgressBar.setBackgroundResource(R.drawable.icon_play);
							}
						}
					});
				}
			} else {
				v.findViewById(R.id.itemPictureAudio).setVisibility(View.GONE);
				// Without audio, the bottom shadow is placed below the publish time row.
				RelativeLayout.LayoutParams itemBottomShadowlp = (android.widget.RelativeLayout.LayoutParams) v.findViewById(R.id.itemBottomShadow).getLayoutParams();
				itemBottomShadowlp.addRule(RelativeLayout.BELOW, R.id.itemPublishTimeLayout);
			}
		} else {
			v.findViewById(R.id.itemPictureArea).setVisibility(View.GONE);
			if (audio != null) {
				View itemAudioArea = v.findViewById(R.id.itemAudioArea);
				itemAudioArea.setVisibility(View.VISIBLE);
				View itemAudioIcon = itemAudioArea.findViewById(R.id.itemAudioIcon);
				ProgressBar audioPlayProgress = (ProgressBar) itemAudioArea.findViewById(R.id.audioPlayProgress);
				TextView audioLength = (TextView) itemAudioArea.findViewById(R.id.audioLength);
				// The audio dimension is passed to formatTime and used as the progress bar
				// maximum.
				int size2 = audio.getFDimension();
				audioLength.setText(StringUtils.formatTime(size2));
				// Tags combine a fixed prefix with the item id.
				itemAudioIcon.setTag("AUDIO_ICON" + itemId);
				audioPlayProgress.setTag("AUDIO_PROCESS" + itemId);
				audioPlayProgress.setMax(size2);
				itemAudioIcon.setOnClickListener(l);
				// When this item is the one audioProgressUtil is playing, the new icon and
				// progress bar are attached to it and the current progress is restored.
				if (itemId.equals(detailActivity.audioProgressUtil.getCurrentPlayId())) {
					detailActivity.audioProgressUtil.setCurrentProcessBar(audioPlayProgress);
					detailActivity.audioProgressUtil.setItemAudioIcon(itemAudioIcon);
					audioPlayProgress.setProgress(detailActivity.audioProgressUtil.getProgress());
					if (detailActivity.audioProgressUtil.isPlaying()) {
						itemAudioIcon.setBackgroundResource(R.drawable.button_pause);
					}
				}
			} else {
				v.findViewById(R.id.itemAudioArea).setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Scales the size to fit defaultWidth, then caps the height at maxHeight, writes the result
	 * into lp and returns the height. With defaultWidth 700 and maxHeight 2560, 1400x1000 becomes
	 * 700x500, and 1400x8000 becomes 448x2560. A picture no wider than defaultWidth keeps its size
	 * even if it is taller than maxHeight.
	 */
	public final int computePictureDisplaySize(int width, int height, ViewGroup.LayoutParams lp) {
		int pictureWidth = width;
		int pictureHeight = height;
		if (pictureWidth > defaultWidth) {
			pictureWidth = defaultWidth;
			pictureHeight = (int) (((double) defaultWidth / (double) width) * (double) height);
			if (pictureHeight > maxHeight) {
				pictureHeight = maxHeight;
				pictureWidth = (int) ((maxHeight / (double) height) * (double) width);
			}
		}
		lp.width = pictureWidth;
		lp.height = pictureHeight;
		return pictureHeight;
	}

	/**
	 * Background thread that gets the item's first audio payload and plays it. It looks for a
	 * local file of type 1, then a database row of type 10, then downloads from the server,
	 * storing the bytes in the database and saving them as a file. Playback starts only if
	 * audioProgressUtil still reports state 1 for this item, so a click on another item in the
	 * meantime keeps this result from playing.
	 */
	private class GetSaveAndPlayItemAudio extends Thread {
		private TalpicModel.TM_Item_Info itemInfo;

		public GetSaveAndPlayItemAudio(TalpicModel.TM_Item_Info itemInfo) {
			this.itemInfo = itemInfo;
		}

		@Override
		public void run() {
			TalpicModel.TM_Payload audio = null;
			if (itemInfo != null) {
				List<TalpicModel.TM_Payload> fList = itemInfo.getFFilesList();
				if (fList != null && !fList.isEmpty()) {
					for (TalpicModel.TM_Payload p : fList) {
						if (p.getFType() == TalpicModel.TM_Payload.Type.Audio) {
							audio = p;
							break;
						}
					}
					if (audio != null) {
						BaseActivity baseActivity = (BaseActivity) mActivity;
						String audioPath = null;
						if (FileUtils.hasFile(audio.getFFid(), 1)) {
							audioPath = FileUtils.getFilePath(audio.getFFid(), 1);
						} else {
							baseActivity.tip(1);
							byte[] bytes = null;
							TalpicData tData = TalpicDataDAOImpl.getInstance(baseActivity).getData(audio.getFFid(), 10);
							if (tData != null) {
								bytes = tData.getData();
							} else {
								if (service == null) {
									service = detailActivity.getTalpicService();
								}
								if (detailActivity.isServerConnected()) {
									// The download is attempted only while connected. Otherwise
									// bytes stays null and the failure branch below runs.
									bytes = service.getFile(1, audio.getFFid());
								}
								if (bytes != null && bytes.length > 0) {
									TalpicDataDAOImpl.getInstance(mActivity).updateData(audio.getFFid(), 10, bytes, System.currentTimeMillis());
								}
							}
							if (bytes == null || bytes.length == 0) {
								baseActivity.tip(2);
							} else {
								try {
									audioPath = FileUtils.saveFile(bytes, audio.getFFid(), 1);
								} catch (IOException e) {
									baseActivity.tip(3);
								}
							}
						}
						// When no file path came out, the pending play state is cleared on the UI
						// thread, but only if it still belongs to this item.
						if (StringUtils.isEmpty(audioPath)) {
							if (detailActivity.audioProgressUtil.getPlayState() == 1 && itemInfo.getFItemId().equals(detailActivity.audioProgressUtil.getCurrentPlayId())) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										detailActivity.audioProgressUtil.clearPlayState();
									}
								});
							}
						} else {
							String itemId = itemInfo.getFItemId();
							final String finalAudioPath = audioPath;
							if (detailActivity.audioProgressUtil.getPlayState() == 1 && itemId.equals(detailActivity.audioProgressUtil.getCurrentPlayId())) {
								// The file must report a positive duration. Otherwise the play
								// state is cleared and nothing is played.
								final int time = CameraTool.timeOfVoice(audioPath);
								Runnable run;
								if (time > 0) {
									run = new Runnable() {
										@Override
										public void run() {
											detailActivity.audioProgressUtil.palyAudio(itemId, null, finalAudioPath);
										}
									};
								} else {
									run = new Runnable() {
										@Override
										public void run() {
											detailActivity.audioProgressUtil.clearPlayState();
										}
									};
								}
								mActivity.runOnUiThread(run);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One instance per bound row. Click and long-click handlers read getItem(position) at event
	 * time, so they act on whatever entry the list holds at that index.
	 */
	protected class ItemClickListener implements android.view.View.OnClickListener, View.OnLongClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			TalpicModel.TM_Item_Info itemInfo = null;
			TalpicModel.TM_Comment comment = null;
			TalpicModel.TM_Payload commentAttach = null;
			Object obj = getItem(position);
			if (obj instanceof TalpicModel.TM_Item_Info) {
				itemInfo = (TalpicModel.TM_Item_Info) obj;
			} else if (obj instanceof TalpicModel.TM_Comment) {
				comment = (TalpicModel.TM_Comment) obj;
				commentAttach = comment.getFFile();
			}
			switch (v.getId()) {
			case R.id.messageImage:
				if (commentAttach != null && !StringUtils.isEmpty(commentAttach.getFFid()) && commentAttach.getFType() == TalpicModel.TM_Payload.Type.Image) {
					// The picture is read from the type 7 file first, then from database type 13,
					// and a database hit is written back to a file. A failed write is ignored, and
					// the dialog still opens with the bytes.
					byte[] bytes = FileUtils.getBytes(comment.getFId(), 7);
					if (bytes == null || bytes.length == 0) {
						TalpicData tData = TalpicDataDAOImpl.getInstance(detailActivity).getData(comment.getFId(), 13);
						if (tData != null) {
							bytes = tData.getData();
							if (bytes != null && bytes.length > 0) {
								try {
									FileUtils.saveFile(bytes, comment.getFId(), 7);
								} catch (IOException e) {
								}
							}
						}
					}
					if (bytes != null && bytes.length > 0) {
						detailActivity.showImageDialog(comment.getFId(), bytes);
					}
				}
				break;
			case R.id.messagePlayer:
				if (commentAttach != null && !StringUtils.isEmpty(commentAttach.getFFid()) && commentAttach.getFType() == TalpicModel.TM_Payload.Type.Audio) {
					// If audioProgressUtil reports state 2, playOver is called before comment
					// audio takes over.
					if (detailActivity.audioProgressUtil.getPlayState() == 2) {
						detailActivity.audioProgressUtil.playOver();
					}
					detailActivity.playingAudioId = commentAttach.getFFid();
					// A click on a different bar stops the previous bar and its media and resets
					// audioPlaying. playOrPauseAudio then acts on the status of the newly selected
					// bar.
					if (detailActivity.audioPlayer != v) {
						if (detailActivity.audioPlayer != null) {
							detailActivity.audioPlayer.stop();
							detailActivity.audioTool.stopMedia();
						}
						detailActivity.audioPlaying = false;
						detailActivity.audioPlayer = (RoundProgressBar) v;
					}
					// Comment audio is keyed by the comment id with data type 14.
					playOrPauseAudio(commentAttach.getFFid(), comment.getFId(), 14);
				}
				break;

			case R.id.commentUserHeadImage:
				if (comment != null) {
					// A user object is built from the comment's author fields and passed to
					// UserActivity.
					TalpicModel.TM_User.Builder b = TalpicModel.TM_User.newBuilder();
					b.setFUid(comment.getFAuthorId());
					b.setFAvatarFid(comment.getFAuthorAvatar());
					b.setFName(comment.getFAuthorName());
					Intent intent = new Intent(mActivity, UserActivity.class);
					intent.putExtra("INTENT_USER_INFO", b.build());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				break;

			case R.id.replyComment:
				// Only comment rows register this listener, so comment is set here.
				detailActivity.onReplyClick(comment.getFAuthorId(), comment.getFAuthorName(), comment.getFId());
				break;
			case R.id.itemAudioIcon:
				if (itemInfo != null) {
					// Comment audio played through the round bars is stopped before item audio is
					// toggled.
					if (detailActivity.audioPlaying) {
						detailActivity.audioPlayer.stop();
						detailActivity.audioPlaying = false;
					}
					String itemId = itemInfo.getFItemId();
					// For the item already current, a click pauses or replays. While
					// audioProgressUtil reports state 1, the click is ignored.
					if (itemId.equals(detailActivity.audioProgressUtil.getCurrentPlayId())) {
						if (detailActivity.audioProgressUtil.getPlayState() != 1) {
							if (detailActivity.audioProgressUtil.isPlaying()) {
								detailActivity.audioProgressUtil.pauseAudio(itemId, v);
							} else {
								detailActivity.audioProgressUtil.replayAudio(itemId, v);
							}
						}
					} else {
						// Setting state 1 and the current id before starting the thread makes
						// later clicks ignored until the thread finishes. The thread plays only if
						// both values are unchanged.
						if (detailActivity.audioProgressUtil.getPlayState() != 1) {
							detailActivity.audioProgressUtil.setPlayState(1);
							detailActivity.audioProgressUtil.setCurrentPlayId(itemId);
							new GetSaveAndPlayItemAudio(itemInfo).start();
						}
					}
				}
				break;
			case R.id.itemPictureAudioRoundBar:
				if (itemInfo != null) {
					TalpicModel.TM_Payload audio = null;
					List<TalpicModel.TM_Payload> attachs = itemInfo.getFFilesList();
					if (attachs != null) {
						for (TalpicModel.TM_Payload attach : attachs) {
							if (attach.getFType() == TalpicModel.TM_Payload.Type.Audio) {
								audio = attach;
								break;
							}
						}
					}
					if (audio != null) {
						if (detailActivity.audioProgressUtil.getPlayState() == 2) {
							detailActivity.audioProgressUtil.playOver();
						}
						detailActivity.playingAudioId = audio.getFFid();
						if (detailActivity.audioPlayer != v) {
							if (detailActivity.audioPlayer != null) {
								detailActivity.audioPlayer.stop();
								detailActivity.audioTool.stopMedia();
							}
							detailActivity.audioPlaying = false;
							detailActivity.audioPlayer = (RoundProgressBar) v;
						}
						// Item audio uses its payload id both as file key and as database key,
						// with type 10.
						playOrPauseAudio(audio.getFFid(), audio.getFFid(), 10);
					}
				}
				break;
			case R.id.upItem:
				if (itemInfo != null) {
					if (detailActivity.isAnonymous()) {
						detailActivity.showLoginRegisterDialog();
						CommonUtil.toast(mActivity, R.string.no_login);
					} else {
						// The local like mark is set first, so a rebind already shows the pressed
						// state.
						if (!global.isOperationed(itemId)) {
							global.operation(itemId);
							v.setBackgroundResource(R.drawable.icon_good_press);
							// The like count is raised at once, before the server answers. A
							// non-success result, or no connection, lowers it by one again and
							// clears the local mark. A null result only clears the local mark.
							// Success removes the click listener so the item cannot be liked twice.
							final TalpicModel.TM_Item_Info.Builder builder = TalpicModel.TM_Item_Info.newBuilder(itemInfo);
							// The header entry is replaced with a copy whose like count is one
							// higher. invalidateViews rebinds row 0 so the new count shows.
							builder.setFPosCount(builder.getFPosCount() + 1);
							list.set(position, builder.build());
							absListView.invalidateViews();
							// The network call runs off the UI thread. The rollback is posted back
							// to the UI thread because it touches the list and the views.
							new Thread() {
								@Override
								public void run() {
									boolean connected = ((BaseActivity) mActivity).isServerConnected();
										// connected is read once. With no connection r stays null,
										// and the non-success branch rolls back the count.
										TalpicModel.TM_Result_Code r = connected ? service.likeItem(itemId) : null;
										if (connected && r == null) {
											global.removeOperation(itemId);
										} else if (r != TalpicModel.TM_Result_Code.SUCCESS) {
											final TalpicModel.TM_Item_Info.Builder b = TalpicModel.TM_Item_Info.newBuilder(builder.build());
											b.setFPosCount(b.getFPosCount() - 1);
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													global.removeOperation(itemId);
													list.set(position, b.build());
													absListView.invalidateViews();
												}
											});
										} else {
											v.setOnClickListener(null);
										}
								}
							}.start();
						}
					}
				}
				break;
			case R.id.shareItem:
				// Sharing is handled by the activity.
				detailActivity.shareItemInfo();
				break;
			case R.id.sendOther:
				if (itemInfo != null) {
					sentToWeixin(itemInfo);
				}
				break;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			TalpicModel.TM_Comment comment = null;
			TalpicModel.TM_Item_Info itemInfo = null;
			Object obj = getItem(position);
			if (obj instanceof TalpicModel.TM_Comment) {
				comment = (TalpicModel.TM_Comment) obj;
			} else if (obj instanceof TalpicModel.TM_Item_Info) {
				itemInfo = (TalpicModel.TM_Item_Info) obj;
			}
			switch (v.getId()) {
			case R.id.commentRoot:
				if (comment != null) {
					boolean hasDelete = false;
					// Delete is offered only to a signed-in user whose role is Manager. getUser_2
					// is dereferenced only for users who are not anonymous.
					if (!detailActivity.isAnonymous()) {
						if (global.getUser_2().getFRole() == TalpicModel.TM_Role.Manager) {
							hasDelete = true;
						}
					}
					operaCommentMenu(position, comment, hasDelete);
				}
				break;
			case R.id.itemPicture:
				// The save option works on the item's first image payload.
				if (itemInfo != null) {
					TalpicModel.TM_Payload picture = null;
					List<TalpicModel.TM_Payload> attachs = itemInfo.getFFilesList();
					if (attachs != null) {
						for (TalpicModel.TM_Payload attach : attachs) {
							if (attach.getFType() == TalpicModel.TM_Payload.Type.Image) {
								picture = attach;
								break;
							}
						}
					}
					if (picture != null) {
						final String pictureId = picture.getFFid();
						if (!StringUtils.isEmpty(pictureId)) {
							TalpicAlertUtil.showAlert(mActivity, null, new String[] { getString(R.string.save) }, null, new TalpicAlertUtil.OnAlertItemClick() {
								@Override
								public void onClick(int whichButton) {
									switch (whichButton) {
									case 0:
										// Saving runs on a new thread. It reads the type 4 file,
										// draws a new bitmap from it with the app name, and writes
										// it as "talpic_" plus a 17-digit timestamp and ".jpg".
										// Both bitmaps are recycled in the finally block, even if
										// the write fails. When the type 4 file is missing,
										// nothing happens.
										new Thread() {
											@Override
											public void run() {
												byte[] bytes = FileUtils.getBytes(pictureId, 4);
												if (bytes != null && bytes.length != 0) {
													if (sdf == null) {
														sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
													}
													Bitmap bitmap = ImageUtil.getBitmap(bytes);
													Bitmap bp = ImageUtil.createBitmap(bitmap, getString(R.string.app_name), "http://www.photo-share.example/");
													bytes = ImageUtil.getBytes(bp);
													try {
														FileUtils.saveFile(bytes, FileUtils.APP_BASE_PATH, "talpic_" + sdf.format(new Date()) + ".jpg");
														mActivity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																CommonUtil.toast(mActivity, R.string.save_picture_success);
															}
														});
													} catch (IOException e) {
														e.printStackTrace();
													} finally {
														if (bitmap != null) {
															bitmap.recycle();
														}
														if (bp != null) {
															bp.recycle();
														}
														bytes = null;
													}
												}
											}
										}.start();
										break;
									}
								}
							});
						}
					}
				}
				break;
			}
			return false;
		}

	}

	/**
	 * Acts on the status of the selected bar. Status 0 or 5 starts a load-and-play thread, but
	 * only while connected. Status 2 or 4 pauses. Status 3 resumes from the activity's audioPath.
	 * Other statuses do nothing. Callers set audioPlayer before this call.
	 */
	private void playOrPauseAudio(String audioPayloadId, String talpicDataKey, int talpicDataType) {
		if (detailActivity.audioPlayer.getStatus() == 0 || detailActivity.audioPlayer.getStatus() == 5) {
			if (detailActivity.isServerConnected()) {
				detailActivity.audioPlaying = true;
				// audioPlaying is set before the thread starts, and the thread plays only if it is
				// still true when the file is ready.
				detailActivity.audioPlayer.waitLoad();
				new GetSaveAndPlayAudio(audioPayloadId, talpicDataKey, talpicDataType).start();
			}
		} else if (detailActivity.audioPlayer.getStatus() == 2 || detailActivity.audioPlayer.getStatus() == 4) {
			detailActivity.audioTool.pauseMedia();
			detailActivity.audioPlaying = false;
			detailActivity.audioPlayer.pause();
		} else if (detailActivity.audioPlayer.getStatus() == 3) {
			detailActivity.audioPlaying = true;
			detailActivity.audioTool.playMedia(detailActivity.audioPath);
			detailActivity.audioPlayer.reStart();
		}
	}

	/**
	 * Background thread that gets one audio file and plays it on the activity's current bar. It
	 * looks for a local file of type 1 under talpicDataKey, then a database row, then the server.
	 * The server is asked only for type 10, or for type 14 when the key differs from the payload
	 * id. For example, key "c1" with payload "p1" fetches, while a type 14 key equal to its
	 * payload id skips the fetch and shows tip 33.
	 */
	private class GetSaveAndPlayAudio extends Thread {
		private String audioPayloadId;
		private String talpicDataKey;
		private int talpicDataType;

		public GetSaveAndPlayAudio(String audioPayloadId, String audioDataKey, int talpicDataType) {
			this.audioPayloadId = audioPayloadId;
			this.talpicDataKey = audioDataKey;
			this.talpicDataType = talpicDataType;
		}

		@Override
		public void run() {
			// The path is reset first, so a failed load cannot fall back to a previous file.
			detailActivity.audioPath = null;
			if (FileUtils.hasFile(talpicDataKey, 1)) {
				detailActivity.audioPath = FileUtils.getFilePath(talpicDataKey, 1);
			} else {
				byte[] bytes = null;
				TalpicData tData = TalpicDataDAOImpl.getInstance(detailActivity).getData(talpicDataKey, talpicDataType);
				if (tData != null) {
					bytes = tData.getData();
				} else {
					if (talpicDataType == 10
							|| (talpicDataType == 14 && !talpicDataKey.equals(audioPayloadId))) {
						detailActivity.tip(1);
						if (service == null) {
							service = detailActivity.getTalpicService();
						}
						if (detailActivity.isServerConnected()) {
							bytes = service.getFile(1, audioPayloadId);
						}
						if (bytes != null && bytes.length > 0) {
							// Downloaded bytes are stored under the key and type the lookup used,
							// so the next call finds them in the database.
							TalpicDataDAOImpl.getInstance(mActivity).updateData(talpicDataKey, talpicDataType, bytes, System.currentTimeMillis());
						}
					}
				}
				if (bytes == null || bytes.length == 0) {
					if (talpicDataKey.equals(audioPayloadId)) {
						detailActivity.tip(33);
					} else {
						detailActivity.tip(2);
					}
				} else {
					try {
						detailActivity.audioPath = FileUtils.saveFile(bytes, talpicDataKey, 1);
					} catch (IOException e) {
						detailActivity.tip(3);
					}
				}
			}
			// Playback goes ahead only if the activity still tracks this payload. If another bar
			// was clicked during the load, this result is dropped without touching the new bar.
			if (detailActivity.playingAudioId.equals(audioPayloadId)) {
				if (StringUtils.isNotEmpty(detailActivity.audioPath) && detailActivity.audioPlaying) {
					int times = CameraTool.timeOfVoice(detailActivity.audioPath);
					// A file with no positive duration stops the bar and the media instead of
					// playing.
					if (times > 0) {
						detailActivity.audioPlayer.play(times);
						detailActivity.audioTool.playMedia(detailActivity.audioPath);
					} else {
						detailActivity.audioPlaying = false;
						detailActivity.audioTool.stopMedia();
						detailActivity.audioPlayer.stop();
					}
				} else {
					detailActivity.audioPlaying = false;
					detailActivity.audioTool.stopMedia();
					detailActivity.audioPlayer.stop();
				}
			}
		}
	}

	/**
	 * Builds the long-press menu. Button 0 copies the comment text, using an empty string when it
	 * is null. Button 1 exists only when hasDelete is true and starts the delete thread for this
	 * position.
	 */
	public void operaCommentMenu(final int position, final TalpicModel.TM_Comment comment, boolean hasDelete) {
		final String commentId = comment.getFId();
		String[] strs;
		if (hasDelete) {
			strs = new String[] { getString(R.string.copy), getString(R.string.delete) };
		} else {
			strs = new String[] { getString(R.string.copy) };
		}
		final String text = comment.getFText();
		TalpicAlertUtil.showAlert(mActivity, null, strs, null, new TalpicAlertUtil.OnAlertItemClick() {
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				case 0:
					CommonUtil.copyText(mActivity, (text == null) ? "" : text);
					break;
				case 1:
					DeleteCommentThread thread = new DeleteCommentThread(position, commentId);
					thread.start();
					break;
				}
			}
		});
	}

	/**
	 * Removes a comment on the server and then drops its row. When only the header row is left,
	 * LOAD_STATUS_WAIT is appended, which is the Integer 0 that getView draws as a loading row,
	 * and the activity is asked to reload the comments. For example, [item, c1] with index 1
	 * removed becomes [item, 0]. Without a connection nothing happens.
	 */
	private class DeleteCommentThread extends Thread {
		private int dataPosition;
		private String commentId;

		public DeleteCommentThread(int dataPosition, String commentId) {
			this.dataPosition = dataPosition;
			this.commentId = commentId;
		}

		@Override
		public void run() {
			if (detailActivity.isServerConnected()) {
				// Changes are made on a copy, which replaces the shown list only on the UI thread.
				final List<Object> pagerDataList = new ArrayList<Object>(getList());
				final boolean reloadComment;
				TalpicModel.TM_Result_Code resp;
				resp = service.itemAdmin(commentId, TalpicC2S_Item.TCQ_Item_Admin.TCQ_Admin_OP.REMOVE_COMMENT, null);
				if (resp == TalpicModel.TM_Result_Code.SUCCESS) {
					boolean reloadCommentTemp = false;
					pagerDataList.remove(dataPosition);
					if (pagerDataList.size() == 1) {
						pagerDataList.add(LOAD_STATUS_WAIT);
						reloadCommentTemp = true;
					}
					reloadComment = reloadCommentTemp;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setList(pagerDataList);
							// Calls the override, so continueLoad goes back to WAIT after the
							// delete.
							notifyDataSetChanged();
							if (reloadComment) {
								detailActivity.loadingPageData();
							}
						}
					});
				} else {
					// A failed removal keeps the list as it is and only shows tip 6.
					detailActivity.tip(6);
				}
			}
		}
	}

	/**
	 * The dialog is built once per item id and shown again for repeated shares of the same item.
	 * Another item gets a new dialog. In the handler, the Weixin helper is created on first use,
	 * the item's last image and last audio payloads are collected, and the picture bytes are
	 * decoded. Button 0 sends to a friend. Button 1 posts to the time line only when that is
	 * supported.
	 */
	public void sentToWeixin(final TalpicModel.TM_Item_Info itemInfo) {
		String itemId = itemInfo.getFItemId();
		if (weixinAlert == null || !itemId.equals(currentWeixinItemId)) {
			weixinAlert = TalpicAlertUtil.showAlert(mActivity, getString(R.string.tencent_weixin), new String[] { getString(R.string.send_to_weixin_friend),
					getString(R.string.send_to_weixin_time_line) }, null, new TalpicAlertUtil.OnAlertItemClick() {
				@Override
				public void onClick(int whichButton) {
					if (weixin == null) {
						weixin = new Weixin(mActivity);
					}
					if (weixin.isInstalledAndTip()) {
						String itemId = itemInfo.getFItemId();
						String itemTitle = itemInfo.getFTitle();
						TalpicModel.TM_Payload picture = null;
						TalpicModel.TM_Payload audio = null;
						List<TalpicModel.TM_Payload> attachs = itemInfo.getFFilesList();
						if (attachs != null) {
							for (TalpicModel.TM_Payload attach : attachs) {
								if (attach.getFType() == TalpicModel.TM_Payload.Type.Image) {
									picture = attach;
								} else if (attach.getFType() == TalpicModel.TM_Payload.Type.Audio) {
									audio = attach;
								}
							}
						}
						Bitmap pictureBitmap = null;
						if (picture != null) {
							// A picture whose bytes are unavailable is sent as a null bitmap,
							// together with the item URL, any audio URL and the title.
							byte[] bytes = ImageUtil.getPictureData(mActivity, picture.getFFid());
							if (bytes != null && bytes.length > 0) {
								pictureBitmap = ImageUtil.getBitmap(bytes);
							}
						}
						String itemUrl = StringUtils.getItemInfoUrl(itemId, true);
						String audioUrl = null;
						if (audio != null) {
							audioUrl = StringUtils.getAudioUrl(audio.getFFid());
						}
						switch (whichButton) {
						case 0:
							weixin.sendToWx(itemUrl, audioUrl, pictureBitmap, itemTitle);
							break;
						case 1:
							if (weixin.isSupportTimeLineAndTip()) {
								weixin.sendToWxTimeLine(itemUrl, audioUrl, pictureBitmap, itemTitle);
							}
							break;
						}
					}
				}
			});
			// Remembers which item the cached dialog belongs to, so the next call can reuse it.
			currentWeixinItemId = itemId;
		} else {
			weixinAlert.show();
		}
	}

	/*********************************************************************************************
	 * item_detail_item End
	 ********************************************************************************************/

}
