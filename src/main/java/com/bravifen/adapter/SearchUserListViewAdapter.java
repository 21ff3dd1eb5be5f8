package com.bravifen.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.activity.SearchActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AsyncPayloadUtil.UserHeadCallback;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchUserListViewAdapter extends TalpicBaseAdapter
{
	private LayoutInflater inflater;
	private Holder holder;
	private ListView absListView;
	private Global global;
	private boolean getViewToLoadImage = true;
	private int continueLoad = 0;
	private long currentLoginUserId = -1;
	private List<TM_User> list;
	private String keyword;
	private Integer limit;
	private Constant.LoadMoreType loadType;
	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	private AsyncPayloadUtil payloadUtil;
	private SearchActivity context;

	public SearchUserListViewAdapter(SearchActivity searchUser, List<TM_User> list)
	{
		mActivity = searchUser;
		context = searchUser;
		global = context.getGlobal();
		this.inflater = LayoutInflater.from(mActivity);
		this.list = list == null ? new ArrayList<TM_User>(0) : list;
		payloadUtil = AsyncPayloadUtil.getInstance();
		if (global.getUser_2() != null)
		{
			currentLoginUserId = global.getUser_2().getFUid();
		}
	}

	@Override
	public int getCount()
	{
		// One extra row is reported for the load-more footer while more data may exist. An empty
		// list never gets a footer, so 0 stays 0.
		int count = list.size();
		if (count > 0)
		{
			if (continueLoad != LOAD_STATUS_OVER)
				count++;
		}
		return count;
	}

	@Override
	public TM_User getItem(int position)
	{
		return list.get(position);
	}

	public void setItem(int position, TM_User item)
	{
		if (list != null && (position >= 0 && position < list.size()))
		{
			list.set(position, item);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The footer sits at index list.size(). The position != 0 check keeps an empty list from
		// treating row 0 as the footer.
		if (position != 0 && position == list.size())
		{
			// The footer is inflated fresh and left untagged, so the tag check below never reuses
			// it as a user row.
			convertView = inflater.inflate(R.layout.load_more, null);

			TextView tv = (TextView) convertView.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT)
			{
				tv.setText(R.string.click_to_load_more);
			}
			else if (continueLoad == LOAD_STATUS_ING)
			{
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
			return convertView;
		}
		if (convertView != null && convertView.getTag() != null)
		{
			holder = (Holder) convertView.getTag();
		}
		else
		{
			holder = new Holder();
			convertView = inflater.inflate(R.layout.search_user_list_view_item, null);
			holder.userHeadImage = (ImageView) convertView.findViewById(R.id.userHeadImage);
			holder.userNickName = (TextView) convertView.findViewById(R.id.userNickName);
			holder.userSignature = (TextView) convertView.findViewById(R.id.userSignature);
			holder.followUser = (TextView) convertView.findViewById(R.id.followUser);
			holder.viewDetail = convertView.findViewById(R.id.viewDetail);
			convertView.setTag(holder);
		}

		final TM_User user = list.get(position);
		String avatarId = user.getFAvatarFid();
		String userName = user.getFName();
		if (StringUtils.isNotEmpty(avatarId))
		{
			long userId = user.getFUid();
			byte[] bytes = FileUtils.getBytes(String.valueOf(userId), 8);
			if (bytes == null || bytes.length <= 0)
			{
				// The Long user id is the key that the async avatar callback uses in
				// findViewWithTag to find this row's image.
				holder.userHeadImage.setTag(Long.valueOf(userId));
				holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(user.getFSex(), userName));
				// After the first scroll this stays false, and the scroll-idle handler loads
				// avatars for the visible rows instead.
				if (getViewToLoadImage)
				{
					loadUserImageByTask(userId, avatarId);
				}
			}
			else
			{
				// The image is cleared so the sex-based placeholder does not draw over the cached
				// avatar.
				holder.userHeadImage.setTag(null);
				holder.userHeadImage.setBackgroundDrawable(ImageUtil.getDrawable(bytes));
				holder.userHeadImage.setImageDrawable(null);
			}
		}
		else
		{
			holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(user.getFSex(), userName));
		}
		holder.userNickName.setText(user.getFName());
		String signStr = user.getFSignature();
		if (StringUtils.isEmpty(signStr))
		{
			int signInt = R.string.signature_default;
			TM_Sex sex = user.getFSex();
			if (sex == TM_Sex.Male)
			{
				signInt = R.string.signature_male;
			}
			else if (sex == TM_Sex.Female)
			{
				signInt = R.string.signature_female;
			}
			holder.userSignature.setHint(signInt);
			// Text is cleared so a recycled row does not keep the previous user's signature over
			// the hint.
			holder.userSignature.setText(null);
		}
		else
		{
			holder.userSignature.setHint(null);
			holder.userSignature.setText(signStr);
		}
		// When nobody is logged in, currentLoginUserId stays -1, so every row shows the follow
		// button.
		if (currentLoginUserId == user.getFUid())
		{
			holder.followUser.setVisibility(View.GONE);
			holder.viewDetail.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.viewDetail.setVisibility(View.GONE);
			holder.followUser.setVisibility(View.VISIBLE);
			if (user.getFFollowed() || global.isFollow(user.getFUid()))
			{
				holder.followUser.setText(R.string.has_followed);
				holder.followUser.setBackgroundResource(R.drawable.button_follow_press);
			}
			else
			{
				holder.followUser.setText(R.string.add_follow);
				holder.followUser.setBackgroundResource(R.drawable.button_follow);
			}
			holder.followUser.setOnClickListener(new OnFollowUserClickListener(position));
		}
		return convertView;
	}

	@Override
	public void setList(List<?> list)
	{
		this.list = list == null ? new ArrayList<TM_User>() : (List<TM_User>) list;
	}

	@Override
	public void addList(List<?> list)
	{
		if (list == null || list.isEmpty())
		{
			return;
		}
		this.list.addAll((List<TM_User>) list);
	}

	@Override
	public List<TM_User> getList()
	{
		return list;
	}

	@Override
	public void setTalpicService(TalpicService service)
	{
		super.setTalpicService(service);
		this.payloadUtil.setService(service);
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public void setLoadType(LoadMoreType loadType)
	{
		this.loadType = loadType;
	}

	@Override
	public void notifyDataSetChanged()
	{
		continueLoad = LOAD_STATUS_WAIT;
		super.notifyDataSetChanged();
	}

	/**
	 * Passing true bypasses the public override so the load state set by the load-more callback is
	 * kept. Passing false resets it to LOAD_STATUS_WAIT first.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod)
	{
		if (callSuperMethod)
		{
			super.notifyDataSetChanged();
		}
		else
		{
			notifyDataSetChanged();
		}
	}

	public void setAbsListView(ListView listView)
	{
		this.absListView = listView;
		if (this.absListView != null)
		{
			absListView.setOnScrollListener(new OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// 滚动后不再由getView加载头像，停止滚动时加载可见项的头像
					getViewToLoadImage = false;
					switch (scrollState)
					{
					case OnScrollListener.SCROLL_STATE_IDLE:
						int headerCount = absListView.getHeaderViewsCount();
						int first = absListView.getFirstVisiblePosition() - headerCount;
						if (first < 0)
						{
							first = 0;
						}
						// The last visible index can be the footer (index list.size()). getItem
						// then throws, and the catch below absorbs it.
						int last = absListView.getLastVisiblePosition() - headerCount;
						for (int i = first; i <= last; i++)
						{
							try
							{
								TM_User user = getItem(i);
								String avatarId = user.getFAvatarFid();
								if (StringUtils.isNotEmpty(avatarId))
								{
									long userId = user.getFUid();
									boolean hasFile = FileUtils.hasFile(String.valueOf(userId), 8);
									if (!hasFile)
									{
										loadUserImageByTask(userId, avatarId);
									}
								}
							}
							catch (Exception e)
							{
								// 无需处理异常
							}
						}
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// 无需处理
				}
			});
		}
	}

	public OnClickListener clickToLoadMore = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The WAIT guard stops a second click from starting a parallel load while one is
			// running.
			if (continueLoad == LOAD_STATUS_WAIT && context.isServerConnected())
			{
				continueLoad = LOAD_STATUS_ING;
				((TextView) view).setText(R.string.data_loading);
				LoadMoreThread loadMoreThread = new LoadMoreThread(mActivity, service, loadType, loadMoreCallBack);
				loadMoreThread.setKeyword(keyword);
				// The offset is the number of users already loaded. For example, 40 loaded means
				// the next page starts at 40.
				loadMoreThread.setOffset(list.size());
				loadMoreThread.start();
			}
		}
	};

	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback()
	{
		@Override
		public void loadMoreDataCallback(final List<?> itemInfoList, LoadMoreType itemType)
		{
			// The state, the list and the refresh are all updated on the UI thread.
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A null result means the load failed, so the footer goes back to WAIT and the
					// user can click again. An empty result ends paging.
					if (itemInfoList == null)
					{
						continueLoad = LOAD_STATUS_WAIT;
					}
					else if (itemInfoList.isEmpty())
					{
						continueLoad = LOAD_STATUS_OVER;
					}
					else
					{
						int size = itemInfoList.size();
						if (limit == null)
						{
							limit = 20;
						}
						// A page shorter than the limit is taken as the last one. For example, 15
						// results against the default 20 ends paging and hides the footer.
						if (size < limit)
						{
							continueLoad = LOAD_STATUS_OVER;
						}
						else
						{
							continueLoad = LOAD_STATUS_WAIT;
						}
						addList(itemInfoList);
					}
					notifyDataSetChanged(true);
				}
			});
		}
	};

	private void loadUserImageByTask(long userId, String avatarId)
	{
		payloadUtil.loadHeadIconByUserId(userId, avatarId, null, new UserHeadCallback()
		{
			@Override
			public void getPayloadSuccess(byte[] bytes, long userId, Object extraData)
			{
				if (bytes != null && bytes.length != 0)
				{
					Drawable d = ImageUtil.getDrawable(bytes);
					// Rows that were recycled for another user no longer carry this id, so they
					// are not found and left untouched.
					ImageView v = (ImageView) absListView.findViewWithTag(userId);
					if (v != null)
					{
						v.setBackgroundDrawable(d);
						v.setImageDrawable(null);
						// The tag is cleared so a later lookup for the same id cannot match this
						// view again.
						v.setTag(null);
					}
				}
			}
		});
	}

	private class Holder
	{
		ImageView userHeadImage;
		TextView userNickName;
		TextView userSignature;
		TextView followUser;
		View viewDetail;
	}

	private class OnFollowUserClickListener implements OnClickListener
	{
		private int position;

		public OnFollowUserClickListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.followUser:
				// 控制权限
				if (context.isAnonymous())
				{
					context.showLoginRegisterDialog();
					CommonUtil.toast(context, R.string.no_login, Toast.LENGTH_LONG);
				}
				else
				{
					// 关注或取消关注都是访问Service，开启线程代理执行访问，防止造成UI界面卡
					final TM_User currentUser = getItem(position);
					new Thread()
					{
						@Override
						public void run()
						{
							// Whether to unfollow is decided from the row's flag or the global
							// follow set, the same test that chose the button text.
							final TM_Result_Code codeTemp;
							if (currentUser.getFFollowed() || global.isFollow(currentUser.getFUid()))
							{
								// 取消关注
								codeTemp = service.followUser(currentUser.getFUid(), false);
							}
							else
							{
								codeTemp = service.followUser(currentUser.getFUid(), true);
							}

							final TM_Result_Code code = codeTemp;
							context.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Success, or no change because the server already had that
									// state, sets the row; any other result or none shows the
									// failure toast.
									if (code == TM_Result_Code.SUCCESS || code == TM_Result_Code.NOT_CHANGED)
									{
										TM_User.Builder userBuilder = TM_User.newBuilder(currentUser);
										// follow user
										if (currentUser.getFFollowed() || global.isFollow(currentUser.getFUid()))
										{
											userBuilder.setFFollowed(false);
											global.removeFollow(currentUser.getFUid());
										}
										else
										{
											userBuilder.setFFollowed(true);
											global.addFollow(currentUser.getFUid());
										}
										TM_User user = userBuilder.build();
										// The position was captured when the row was bound.
										// setItem ignores it if the list has since shrunk below
										// it.
										setItem(position, user);
										absListView.invalidateViews();
									}
									else
									{
										CommonUtil.toast(context, R.string.tip_opera_failed);
									}
								}
							});
						}
					}.start();
				}
				break;
			default:
				break;
			}
		}
	}
}
