package com.bravifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.UserViewPagerAdapter;
import com.bravifen.base.Global;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends MenuBaseActivity {
	private int currentPage = 0;
	private View userInfo;
	private View userWorks;
	private View userFollow;
	private View userFans;
	private View pageIndicator;
	private ViewPager viewpager;
	private ImageView userHeadImage;
	private TextView userNickName;
	private TextView userWorksCount;
	private TextView userFollowersCount;
	private TextView userFansCount;
	private TextView followUser;
	private View sendMessage;
	private UserViewPagerAdapter pagerAdapter;
	private TalpicModel.TM_User currentUser;
	public static final String INTENT_USER_INFO = "INTENT_USER_INFO";
	private boolean userSelf = false;
	private boolean loadUserInfoFromServer = false;
	/** 是否需要UI更新重新加载 */
	private boolean reload;
	private AsyncTask<Integer, Integer, Object> userWorksTask;
	private AsyncTask<Integer, Integer, Object> userFollowersTask;
	private AsyncTask<Integer, Integer, Object> userFansTask;
	private AsyncTask<Integer, Integer, Object> userInfoTask;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Audio of the page being left is stopped before the newly selected page is fetched.
			pagerAdapter.stopAduio();
			showOrHideBottoMenuGroup(true);
			cancleAutoShowBottomMenuGroup();
			getDataFromServer(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.user);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			currentUser = (TalpicModel.TM_User) bundle.get(INTENT_USER_INFO);
		}
		global = (Global) getApplication();
		if (currentUser == null) {
			// 如果没有，使用当前登录用户
			currentUser = global.getUser_2();
		}
		// Neither an extra nor a logged-in user: the screen closes before any view or adapter is
		// created.
		if (currentUser == null) {
			super.onCreate(savedInstanceState);
			finish();
		} else {
			View v;
			// 查看个人信息
			if (global.getUser_2() != null
					&& currentUser.getFUid() == global.getUser_2().getFUid()) {
				v = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.base_main_menu, null);
				this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				userSelf = true;
			} else {
				v = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.other_user_bottom_menu, null);
				this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				this.findViewById(R.id.goBack).setOnClickListener(this);
				sendMessage = this.findViewById(R.id.sendMessage);
				if (sendMessage != null) {
					sendMessage.setOnClickListener(this);
				}
				userSelf = false;
			}
			// In this branch super.onCreate runs after the menu layout chosen by userSelf
			// has been added.
			super.onCreate(savedInstanceState);

			userHeadImage = (ImageView) this.findViewById(R.id.userHeadImage);
			userInfo = this.findViewById(R.id.userInfo);
			userWorks = this.findViewById(R.id.userWorks);
			userFollow = this.findViewById(R.id.userFollow);
			userFans = this.findViewById(R.id.userFans);
			pageIndicator = this.findViewById(R.id.pageIndicator);
			viewpager = (ViewPager) this.findViewById(R.id.viewpager);
			pagerAdapter = new UserViewPagerAdapter(UserActivity.this, getDataList());
			viewpager.setAdapter(pagerAdapter);
			viewpager.setOnPageChangeListener(onPageChangeListener);
			userNickName = (TextView) this.findViewById(R.id.userNickName);
			userWorksCount = (TextView) this.findViewById(R.id.userWorksCount);
			userFollowersCount = (TextView) this
					.findViewById(R.id.userFollowersCount);
			userFansCount = (TextView) this.findViewById(R.id.userFansCount);
			followUser = (TextView) this.findViewById(R.id.followUser);
			if (userSelf) {
				followUser.setVisibility(View.GONE);
			}
			userInfo.setOnClickListener(this);
			userWorks.setOnClickListener(this);
			userFollow.setOnClickListener(this);
			userFans.setOnClickListener(this);
			initUserInfo();
		}
	}

	@Override
	protected boolean mustLogin() {
		return userSelf ? true : false;
	}

	/**
	 * Can be called again after the user changes; it reads every field from currentUser.
	 */
	private void initUserInfo() {
		long userId = currentUser.getFUid();
		// 显示头像
		byte[] headBytes = FileUtils.getBytes(String.valueOf(userId), 8);
		// A cached head image is shown as the background with the image cleared; otherwise a
		// placeholder chosen by sex and name is shown while the real one is fetched.
		if (headBytes != null && headBytes.length > 0) {
			userHeadImage.setBackgroundDrawable(ImageUtil.getDrawable(headBytes));
			userHeadImage.setImageDrawable(null);
		} else {
			userHeadImage.setImageResource(ImageUtil.randomHeadBySex(
					currentUser.getFSex(), currentUser.getFName()));
			getUserHeadIcon(userId, currentUser.getFAvatarFid());
		}

		// 显示作者昵称
		userNickName.setText(currentUser.getFName());
		// 显示作品数量
		userWorksCount.setText(String.valueOf(currentUser.getFWorkCount()));
		// 关注数量
		userFollowersCount.setText(String
				.valueOf(currentUser.getFFollowerCount()));
		// 粉丝数量
		userFansCount.setText(String.valueOf(currentUser.getFFanCount()));

		// followUser is hidden for one's own profile, so the follow button is set up only for
		// other users.
		if (followUser.getVisibility() == View.VISIBLE) {
			if (currentUser.getFFollowed()
					|| global.isFollow(currentUser.getFUid())) {
				followUser.setText(R.string.has_followed);
				followUser.setBackgroundResource(R.drawable.button_follow_press);
			} else {
				followUser.setText(R.string.add_follow);
				followUser.setBackgroundResource(R.drawable.button_follow);
			}
			followUser.setOnClickListener(this);
		}
	}

	private void getUserHeadIcon(long userId, String avatarId) {
		AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
		asyncPayloadUtil.setService(service);
		asyncPayloadUtil.loadHeadIconByUserId(userId, avatarId, null,
				new AsyncPayloadUtil.UserHeadCallback() {

					public void getPayloadSuccess(byte[] buff, long userId2,
							Object extraData) {
						if (buff != null && buff.length > 0) {
							userHeadImage.setBackgroundDrawable(ImageUtil
									.getDrawable(buff));
							userHeadImage.setImageDrawable(null);
						}
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		pagerAdapter.stopAduio();
	}

	@Override
	protected void onMainMenuInitOver() {
		if (userSelf) {
			this.setViewBackgroud(publicMenuIcon,
					R.drawable.icon_edit_user_info);
			publicMenuTxt.setText(R.string.edit);
			publicMenu.setVisibility(View.VISIBLE);
		} else {
			super.onMainMenuInitOver();
		}
		this.setMenuEnable_User(false);
	}

	@Override
	protected void onPublicMenuClick() {
		if (userSelf) {
			Intent intent = new Intent(this, EditUserInfoActivity.class);
			intent.putExtra(INTENT_USER_INFO, currentUser);
			intent.putExtra("INTENT_NEED_RELOAD_FROM_SERVER",
					loadUserInfoFromServer);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivityForResult(intent, 6);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			super.onPublicMenuClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 matches the one used when opening EditUserInfoActivity.
		if (resultCode == Activity.RESULT_OK && requestCode == 6) {
			currentUser = (TalpicModel.TM_User) data.getExtras().get(INTENT_USER_INFO);
			if (currentUser != null) {
				initUserInfo();
				global.setUser(currentUser);
				// 重新初始化第一个view（用户资料）
				pagerAdapter.setPagerData(0, currentUser);
				pagerAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Seeds the four pager slots: slot 0 holds the user passed in, slots 1 to 3 start at 0
	 * (loading). Slot values are either a payload or a state code: 0 loading, 2 loaded but empty,
	 * 3 no connection, 4 load failed.
	 */
	private List<Object> getDataList() {

		List<Object> list = new ArrayList<Object>();
		list.add(currentUser);
		list.add(0);
		list.add(0);
		list.add(0);
		return list;

	}

	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// pagerAdapter is null if onCreate finished early without a user.
		if (pagerAdapter != null) {
			pagerAdapter.setTalpicService(service);
			// The first fetch waits for the service to be bound.
			getDataFromServer(currentPage);
		}
	}

	/**
	 * 重新加载数据
	 * 
	 * @param reload
	 *            - true 不管原来状态是什么，都重新加载
	 */
	public void getDataFromServer(int position, boolean reload) {
		this.reload = reload;
		getDataFromServer(position);
	}

	/**
	 * Cancels every unfinished task whichever page is asked for, so only one fetch runs at a time.
	 * A cancelled AsyncTask never reaches onPostExecute, so its page keeps state 0; that is why a
	 * page already at 0 is fetched again below.
	 */
	private void getDataFromServer(int position) {
		setPageChanged(position);
		if (userInfoTask != null
				&& userInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
			userInfoTask.cancel(true);
		}
		if (userWorksTask != null
				&& userWorksTask.getStatus() != AsyncTask.Status.FINISHED) {
			userWorksTask.cancel(true);
		}
		if (userFollowersTask != null
				&& userFollowersTask.getStatus() != AsyncTask.Status.FINISHED) {
			userFollowersTask.cancel(true);
		}
		if (userFansTask != null
				&& userFansTask.getStatus() != AsyncTask.Status.FINISHED) {
			userFansTask.cancel(true);
		}

		// 无网络连接
		if (!isServerConnected()) {
			pagerAdapter.setPagerData(position, 3);
			pagerAdapter.notifyDataSetChanged();
		} else {
			// 需要从服务器加载数据
			int type = Integer.MIN_VALUE;
			if (reload) {
				// 显示加载中
				pagerAdapter.setPagerData(position, 0);
				pagerAdapter.notifyDataSetChanged();
			} else {
				Object obj = pagerAdapter.getPagerData(position);
				// 个人信息页特殊处理
				if (position == 0) {
					if (!loadUserInfoFromServer) {
						type = 1;
					}
				} else if (obj instanceof Integer) {
					type = (Integer) obj;
					// 如果数据有内容或者加载成功已经无数据，不需要重新加载
					if (type == 2) {
						type = Integer.MIN_VALUE;
					} else if (type != 0) {
						// 显示加载中
						pagerAdapter.setPagerData(position, 0);
						pagerAdapter.notifyDataSetChanged();
					}
				}
			}

			if (type > Integer.MIN_VALUE || reload) {
				switch (position) {
				case 0:
					userInfoTask = new GetDataTask().execute(position);
					break;
				case 1:
					// 作品
					userWorksTask = new GetDataTask().execute(position);
					break;
				case 2:
					// 关注人
					userFollowersTask = new GetDataTask().execute(position);
					break;
				case 3:
					// 粉丝
					userFansTask = new GetDataTask().execute(position);
					break;
				default:
					break;
				}
			}
			// The reload flag is consumed by one call.
			if (reload) {
				this.reload = false;
			}
		}
	}

	/**
	 * Fetches one page in the background; position is stored in doInBackground and read again in
	 * onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Integer, Integer, Object> {
		private int position;

		@Override
		protected void onPreExecute() {
			if (currentUser == null) {
				finish();
			}
		}

		@Override
		protected Object doInBackground(Integer... arg0) {
			Object data = null;
			if (currentUser == null) {
				finish();
			} else {
				position = arg0[0];
				switch (position) {
				// Runs off the UI thread: currentUser and loadUserInfoFromServer are replaced
				// and the views are refreshed through runOnUiThread.
				case 0:
					// 个人信息
					data = service.getUserInfo(currentUser.getFUid());
					if (data != null) {
						final TalpicModel.TM_User loadedUser = (TalpicModel.TM_User) data;
						if (global.getUser_2() != null
								&& loadedUser.getFUid() == global.getUser_2().getFUid()) {
							// 查看自己资料的情况下更新一下global
							global.setUser(loadedUser);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadUserInfoFromServer = true;
								currentUser = loadedUser;
								initUserInfo();
							}
						});
					}

					break;
				case 1:
					// 作品
					data = service.getItems(2, currentUser.getFUid(), null,
							null, null, null, null);
					break;
				case 2:
					// 关注人
					data = service.getUserFollowers(currentUser.getFUid(), null,
							null);
					break;
				case 3:
					// 粉丝
					data = service.getUserFans(currentUser.getFUid(), null,
							null);
					break;
				default:
					break;
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(Object data) {
			// Maps the result onto the slot codes: null becomes 4 (failed), an empty list becomes
			// 2 (empty); any other result is stored as is.
			if (data != null) {
				if (data instanceof List && ((List<?>) data).isEmpty()) {
					// 加载成功但无数据
					data = 2;
				}
			} else {
				// 加载失败
				data = 4;
			}
			pagerAdapter.setPagerData(position, data);
			pagerAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Does nothing when the page is unchanged; currentPage starts at 0, so the first call for page
	 * 0 only keeps the tab state.
	 */
	private void setPageChanged(int position) {
		if (currentPage != position) {
			// 切换效果
			currentPage = position;
			int endPageIndicatorLeftMargin=0;
			// 0 means the indicator offset has not been measured yet; it is taken from the layout
			// on the first page change.
			if (start == 0) {
				start = userInfo.getLeft() - pageIndicator.getLeft();
			}

			if (position == 0) {
				userInfo.setBackgroundResource(R.drawable.button_profile_press);
				endPageIndicatorLeftMargin = userInfo.getLeft()
						- pageIndicator.getLeft();
			} else {
				userInfo.setBackgroundResource(R.drawable.button_profile);
			}
			if (position == 1) {
				userWorks.setBackgroundResource(R.drawable.button_profile_press);
				endPageIndicatorLeftMargin = userWorks.getLeft()
						- pageIndicator.getLeft();
			} else {
				userWorks.setBackgroundResource(R.drawable.button_profile);
			}
			if (position == 2) {
				userFollow
						.setBackgroundResource(R.drawable.button_profile_press);
				endPageIndicatorLeftMargin = userFollow.getLeft()
						- pageIndicator.getLeft();
			} else {
				userFollow.setBackgroundResource(R.drawable.button_profile);
			}
			if (position == 3) {
				userFans.setBackgroundResource(R.drawable.button_profile_press);
				endPageIndicatorLeftMargin = userFans.getLeft()
						- pageIndicator.getLeft();
			} else {
				userFans.setBackgroundResource(R.drawable.button_profile);
			}
			// The indicator is moved by a translation relative to its own left edge; fillAfter
			// keeps it at the end offset, and start remembers that offset for the next move.
			if (start != endPageIndicatorLeftMargin) {
				TranslateAnimation animation = new TranslateAnimation(start,
						endPageIndicatorLeftMargin, 0, 0);
				start = endPageIndicatorLeftMargin;
				animation.setDuration(200);
				animation.setFillAfter(true);
				pageIndicator.clearAnimation();
				pageIndicator.startAnimation(animation);
			}
		}
	}

	/**
	 * Current X offset of the page indicator, in pixels from its laid-out position.
	 */
	private int start = 0;

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.goBack:
			goBack();
			break;
		case R.id.sendMessage:
			/* 游客登陆提示注册 */
			if (isAnonymous()) {
				showLoginRegisterDialog();
				CommonUtil.toast(UserActivity.this, R.string.no_login, Toast.LENGTH_LONG);
			} else {
				// No chat with oneself.
				if (global.getUser_2().getFUid() != currentUser.getFUid()) {
					Intent intent = new Intent(this, ChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(INTENT_USER_INFO, currentUser);
					startActivity(intent);
					this.overridePendingTransition(R.anim.right_in,
							R.anim.left_out);
				}
			}
			break;
		case R.id.followUser:
			/* 游客登陆提示注册 */
			if (isAnonymous()) {
				showLoginRegisterDialog();
				CommonUtil.toast(UserActivity.this, R.string.no_login, Toast.LENGTH_LONG);
			} else {
				final boolean follow = !(currentUser.getFFollowed()
						|| global.isFollow(currentUser.getFUid()));
				new Thread() {
					public void run() {
						// The follow direction is decided on the UI thread from the local
						// state at tap time, and the UI callback sets that same state.
						final TalpicModel.TM_Result_Code code = service.followUser(currentUser.getFUid(),
								follow);
						runOnUiThread(new Runnable() {

							public void run() {

								// Success, or no change because the server already had that
								// state, sets the requested local follow state; any other result
								// or none shows a failure toast.
								if (code == TalpicModel.TM_Result_Code.SUCCESS
										|| code == TalpicModel.TM_Result_Code.NOT_CHANGED) {
									TalpicModel.TM_User.Builder userBuilder = TalpicModel.TM_User.newBuilder(currentUser);
									if (!follow) {
										userBuilder.setFFollowed(false);
										global.removeFollow(currentUser.getFUid());
									} else {
										userBuilder.setFFollowed(true);
										global.addFollow(currentUser.getFUid());
									}
									currentUser = userBuilder.build();
									initUserInfo();
								} else {
									CommonUtil.toast(UserActivity.this,
											R.string.tip_opera_failed);
								}
							}
						});
					}

				}.start();
			}
			break;
		case R.id.userInfo:
			viewpager.setCurrentItem(0);
			break;
		case R.id.userWorks:
			viewpager.setCurrentItem(1);
			break;
		case R.id.userFollow:
			viewpager.setCurrentItem(2);
			break;
		case R.id.userFans:
			viewpager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	public Long getUserId_2() {
		return currentUser.getFUid();
	}

	@Override
	protected void goBack() {
		finish();
		this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
