/*
 * Supplies the pages of the user screen's ViewPager, one per entry of dataList. An Integer entry
 * selects a tip page (loading, login, no data or a retry prompt), and any other entry is page
 * data: the TM_User profile at position 0, that user's items at 1, and user lists at 2 and 3.
 * instantiateItem routes each entry to tipInfoView or showWorkList, and the grid and list adapters
 * built there are kept in fields so pull-to-refresh can later swap their contents. Refresh and
 * audio loading run on plain threads, and refresh results come back through the handler made in
 * the constructor. The profile's audio signature plays through the activity's AudioTool, with
 * userAudioPlayer, userAudioPlaying and userAudioSignaturePath shared by the click handler, the
 * loader thread and the state listener.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.UserActivity;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshGridView;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {
	private UserActivity activity;
	/**
	 * Progress bar of the audio button currently bound to playback; it is swapped in onClick and
	 * driven by the loader thread and the state listener.
	 */
	private RoundProgressBar userAudioPlayer;
	private AudioTool audioTool;
	/**
	 * Local file of the signature audio; once set, the loader thread skips the database and server
	 * and plays this file directly.
	 */
	private String userAudioSignaturePath;
	/**
	 * Created in the constructor without a Looper argument, so posted runnables run on the thread
	 * that constructed the adapter.
	 */
	private Handler handler = null;
	/**
	 * Set on a play request and cleared on stop, pause or failed load; the loader thread starts
	 * playback only while it is still true.
	 */
	private boolean userAudioPlaying = false;
	/**
	 * Assigned only when their pages are built, and the refresh callbacks use them directly, so a
	 * refresh assumes showWorkList already built that page.
	 */
	private SquareGridViewColumn3Adapter userWorksApdater;
	private UserListViewAdapter userFansAdapter;
	private UserListViewAdapter userFollowersAdapter;

	public UserViewPagerAdapter(Activity activity, List<Object> list) {
		super(activity, list);
		// Gives getCount and getPagerData an empty list to work on instead of null.
		if (list == null) {
			dataList = new ArrayList<Object>(0);
		}
		this.activity = (UserActivity) activity;
		handler = new Handler();
		audioTool = this.activity.getAudioTool();
		audioTool.setOnStateChangedListener(new OnStateChangedListener() {
			@Override
			public void onStateChanged(int state) {
				// When playback stops or ends, the button is reset and the flag cleared, so the
				// next click is handled as a new start.
				if ((state == PLAY_STOP || state == PLAY_OVER) && userAudioPlayer != null) {
					userAudioPlaying = false;
					userAudioPlayer.stop();
				}
			}

			@Override
			public void onError(int error) { //音频播放错误
			}
		});
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public void setDataList(List<Object> list) {
		this.dataList = list;
	}

	@Override
	public void setPagerData(int position, Object data) {
		((List<Object>) dataList).set(position, data);
	}

	@Override
	public Object getPagerData(int position) {
		return ((List<Object>) dataList).get(position);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View v = null;
		Object data = ((List<Object>) dataList).get(position);
		if (data != null) {
			if (data instanceof Integer) { //提示任务(显示某种提示需求)
				v = tipInfoView(position, (Integer) data);
			} else {
				v = showWorkList(position, data); //设置数据
			}
		}
		((ViewPager) collection).addView(v, 0);
		return v;
	}

	/**
	 * Types 3 and 4 reuse the no-data layout with their own message and a retry label; a type
	 * outside 0 to 4 yields null.
	 */
	private View tipInfoView(int position, int tipType) {
		View v = null;
		switch (tipType) {
			case 0:
				v = mInflater.inflate(R.layout.viewpager_loading, null);
				break;

			case 1:
				v = mInflater.inflate(R.layout.viewpager_login, null);
				break;

			case 2:
				v = mInflater.inflate(R.layout.viewpager_nodata, null);
				break;

			case 3:
				v = mInflater.inflate(R.layout.viewpager_nodata, null);
				((TextView) v.findViewById(R.id.showTxt)).setText(R.string.tip_server_connect_failed);
				((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
				break;

			case 4:
				v = mInflater.inflate(R.layout.viewpager_nodata, null);
				((TextView) v.findViewById(R.id.showTxt)).setText(R.string.get_data_failed);
				((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
				break;
		}
		// Any of these layouts that has a retry view gets a listener that asks the activity to
		// reload this page position.
		if (v != null) {
			final View retry = v.findViewById(R.id.retry);
			if (retry != null) {
				retry.setOnClickListener(new ClickListener(position));
			}
		}
		return v;
	}

	/**
	 * The page position, not the data's type, picks the layout, so obj must match it: TM_User at
	 * 0, a List of TM_Item_Info at 1, a List of TM_User at 2 and 3.
	 */
	private View showWorkList(int position, Object obj) {
		MyItemClickListener l = new MyItemClickListener(position);
		View v = null;
		switch (position) {
			case 0: {
				v = mInflater.inflate(R.layout.user_info, null);
				TextView userSignatureValue = (TextView) v.findViewById(R.id.userSignatureValue);
				RoundProgressBar userAudioRoundBar = (RoundProgressBar) v.findViewById(R.id.userAudioRoundBar);
				TextView userNameValue = (TextView) v.findViewById(R.id.userNameValue);
				TextView userSexValue = (TextView) v.findViewById(R.id.userSexValue);
				TextView userBirthdayValue = (TextView) v.findViewById(R.id.userBirthdayValue);
				TextView userHobbyValue = (TextView) v.findViewById(R.id.userHobbyValue);
				TM_User user = (TM_User) obj;
				userNameValue.setText(user.getFName());
				// Sex picks both this label and the fallback signature below; any value other than
				// Male or Female gets the neutral strings.
				int sexId = R.string.sex_none;
				TM_Sex sex = user.getFSex();
				if (sex == TM_Sex.Male) {
					sexId = R.string.sex_male;
				} else if (sex == TM_Sex.Female) {
					sexId = R.string.sex_female;
				}
				userSexValue.setText(sexId);
				String signStr = user.getFSignature();
				if (StringUtils.isEmpty(signStr)) {
					int signInt = R.string.signature_default;
					if (sex == TM_Sex.Male) {
						signInt = R.string.signature_male;
					} else if (sex == TM_Sex.Female) {
						signInt = R.string.signature_female;
					}
					userSignatureValue.setText(signInt);
				} else {
					userSignatureValue.setText(signStr);
				}
				long birthday = user.getFBirthday();
				// A zero or negative birthday leaves the field as the layout provides it.
				if (birthday > 0) {
					userBirthdayValue.setText(TimeUtil.formatBirthday(birthday));
				}
				userHobbyValue.setText(user.getFInterest());
				if (StringUtils.isEmpty(user.getFAuidoFid())) {
					//录音按钮
					userAudioRoundBar.setBackgroundResource(R.drawable.icon_record);
				} else {
					//播放按钮
					userAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
					// Only a user with an audio id gets a click handler; a file already saved for
					// this user id becomes the playback path, so no download is needed.
					userAudioRoundBar.setOnClickListener(new ClickListener(position));
					String userId = String.valueOf(user.getFUid());
					if (FileUtils.hasFile(userId, 2)) {
						userAudioSignaturePath = FileUtils.getFilePath(userId, 2);
					}
				}
				break;
			}
			case 1: {
				v = mInflater.inflate(R.layout.pull_grid_view, null);
				final PullToRefreshGridView pullGridView = (PullToRefreshGridView) v.findViewById(R.id.pullGridView);
				final GridView gridView = pullGridView.getRefreshableView();
				userWorksApdater = new SquareGridViewColumn3Adapter(mActivity, (List<TM_Item_Info>) obj);
				userWorksApdater.setUserId(activity.getUserId_2());
				userWorksApdater.setItemType(Constant.LoadMoreType.ITEM_TYPE_USER);
				userWorksApdater.setAbsListView(gridView);
				userWorksApdater.setTalpicService(mTalpicService);
				gridView.setAdapter(userWorksApdater);
				gridView.setOnItemClickListener(l);
				pullGridView.setOnRefreshListener(new MyOnRefreshListener(position, pullGridView));
				break;
			}
			case 2:
			case 3: {
				v = mInflater.inflate(R.layout.pull_list_view, null);
				final PullToRefreshListView pullListView = (PullToRefreshListView) v.findViewById(R.id.pullListView);
				final ListView listView = pullListView.getRefreshableView();
				// Position 2 holds followers and 3 fans; each keeps its own adapter field so a
				// refresh updates the right one.
				if (position == 2) {
					userFollowersAdapter = new UserListViewAdapter(mActivity, (List<TM_User>) obj);
					userFollowersAdapter.setAbsListView(listView);
					userFollowersAdapter.setTalpicService(mTalpicService);
					userFollowersAdapter.setUserId(activity.getUserId_2());
					userFollowersAdapter.setLoadType(Constant.LoadMoreType.USER_TYPE_FOLLOWER);
					listView.setAdapter(userFollowersAdapter);
				} else {
					userFansAdapter = new UserListViewAdapter(mActivity, (List<TM_User>) obj);
					userFansAdapter.setAbsListView(listView);
					userFansAdapter.setTalpicService(mTalpicService);
					userFansAdapter.setUserId(activity.getUserId_2());
					userFansAdapter.setLoadType(Constant.LoadMoreType.USER_TYPE_FANS);
					listView.setAdapter(userFansAdapter);
				}
				// One click listener serves every list page; it looks up its data by the page
				// position it was built with.
				listView.setOnItemClickListener(l);
				pullListView.setOnRefreshListener(new MyOnRefreshListener(position, pullListView));
				break;
			}
			default:
				break;
		}
		return v;
	}

	/**
	 * Chooses by the bar's status: 0 or 5 starts a new load (only with a server connection), 2 or
	 * 4 pauses, 3 resumes userAudioSignaturePath, and any other status does nothing.
	 */
	private void playOrPauseAudio(long userId, String audioPayloadId) {
		if (userAudioPlayer.getStatus() == 0 || userAudioPlayer.getStatus() == 5) {
			if (!activity.isServerConnected()) {
				return;
			}
			// The flag is set before the thread starts, so the thread sees the request as still
			// wanted unless a pause or stop clears it first.
			userAudioPlaying = true;
			userAudioPlayer.waitLoad();
			new GetSaveAndPlayAudio(userId, audioPayloadId).start();
		} else if (userAudioPlayer.getStatus() == 2 || userAudioPlayer.getStatus() == 4) {
			audioTool.pauseMedia();
			userAudioPlaying = false;
			userAudioPlayer.pause();
		} else if (userAudioPlayer.getStatus() == 3) {
			userAudioPlaying = true;
			audioTool.playMedia(userAudioSignaturePath);
			userAudioPlayer.reStart();
		}
	}

	/**
	 * Public way to stop whatever the shared AudioTool is playing.
	 */
	public void stopAduio() {
		if (audioTool != null) {
			audioTool.stopMedia();
		}
	}

	/**
	 * Handles both the retry buttons of tip pages and the profile audio button; position is the
	 * page it was built for.
	 */
	private class ClickListener implements View.OnClickListener {
		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.retry:
					//重新获取数据
					activity.getDataFromServer(position, true);
					break;
				case R.id.userAudioRoundBar:
					// The audio button exists only on page 0, whose entry is a TM_User.
					TM_User user = (TM_User) ((List<Object>) dataList).get(position);
					String audioPayloadId = user.getFAuidoFid();
					if (!StringUtils.isEmpty(audioPayloadId)) {
						//播放用户音频
						if (userAudioPlayer != v) {
							if (userAudioPlayer != null) {
								userAudioPlayer.stop();
							}
							userAudioPlaying = false;
							userAudioPlayer = (RoundProgressBar) v;
						}
						playOrPauseAudio(user.getFUid(), audioPayloadId);
					}
					break;
			}
		}

	}

	/**
	 * Runs off the click thread because it may read the database, download from the service and
	 * write a file.
	 */
	private class GetSaveAndPlayAudio extends Thread {
		private long userId;
		private String userAudioPayloadId;

		public GetSaveAndPlayAudio(long userId, String userAudioPayloadId) {
			this.userId = userId;
			this.userAudioPayloadId = userAudioPayloadId;
		}

		@Override
		public void run() {
			// Fetches only when no path is known; the database record for this user id with type 9
			// is tried first, and a server download is stored back there for next time.
			if (StringUtils.isEmpty(userAudioSignaturePath)) {
				String userIdStr = String.valueOf(userId);
				//先从数据库读取，如果没有，则从文件服务器获取数据
				TalpicData tData = TalpicDataDAOImpl.getInstance(activity).getData(userIdStr, 9);
				byte[] bytes = null;
				if (tData != null) {
					bytes = tData.getData();
				} else {
					activity.tip(1);
					bytes = mTalpicService.getFile(1, userAudioPayloadId);
					if (bytes != null && bytes.length > 0) {
						//保存到数据库
						TalpicDataDAOImpl.getInstance(activity).updateData(userIdStr, 9, bytes, System.currentTimeMillis());
					}
				}
				// Non-empty bytes from either source are written to a file whose path drives
				// playback; empty bytes call tip(2) and a write failure calls tip(3), and both
				// leave the path empty so playback is stopped below.
				if (bytes != null && bytes.length != 0) {
					//保存到文件
					try {
						userAudioSignaturePath = FileUtils.saveFile(bytes, userIdStr, 2);
					} catch (IOException e) {
						activity.tip(3);
					}
				}
				else {
					activity.tip(2);
				}
			}
			// Playback needs both a file and a still-true flag, so a pause or stop during the
			// fetch wins; a duration of zero or less from timeOfVoice is treated as a failure.
			if (StringUtils.isNotEmpty(userAudioSignaturePath) && userAudioPlaying) {
				int times = CameraTool.timeOfVoice(userAudioSignaturePath);
				if (times > 0) {
					userAudioPlayer.play(times);
					audioTool.playMedia(userAudioSignaturePath);
				} else {
					userAudioPlaying = false;
					audioTool.stopMedia();
					userAudioPlayer.stop();
				}
			} else {
				userAudioPlaying = false;
				audioTool.stopMedia();
				userAudioPlayer.stop();
			}
		}
	}

	private class MyItemClickListener implements AdapterView.OnItemClickListener {
		private int pagePosition;

		public MyItemClickListener(int pagePosition) {
			this.pagePosition = pagePosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ListView positions count header views, so these are subtracted to index the data;
			// with one header, a click at 3 becomes entry 2.
			if (parent instanceof ListView) {
				ListView lstView = (ListView) parent;
				position -= (lstView.getHeaderViewsCount()); // 减去HeaderView数量
			}
			// Grid clicks come from page 1 and open the detail of the clicked TM_Item_Info.
			if (parent instanceof GridView) {
				Object obj = ((List<Object>) dataList).get(pagePosition);
				if (obj instanceof List<?>) {
					List<TM_Item_Info> items = (List<TM_Item_Info>) obj;
					if (items != null && !items.isEmpty()) {
						CommonUtil.gotoItemDetail(mActivity, items.get(position));
					}
				}
			} else {
				// List clicks open another UserActivity for the clicked user, passed as the
				// INTENT_USER_INFO extra; a non-user entry returns before the transition.
				Object listObj = getPagerData(pagePosition);
				TM_User user = null;
				if (listObj instanceof List<?>) {
					Object obj = ((List<?>) listObj).get(position);
					if (obj instanceof TM_User) {
						user = (TM_User) obj;
					}
				}
				if (user == null) {
					return;
				}
				Intent intent = new Intent(mActivity, UserActivity.class);
				intent.putExtra("INTENT_USER_INFO", user);
				mActivity.startActivity(intent);
			}
			// Reached after a grid click even when its item list was empty.
			mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

	}

	private class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener {
		private int position;
		private PullToRefreshAdapterViewBase<?> pullToRefreshView;

		private MyOnRefreshListener(int position, PullToRefreshAdapterViewBase<?> pullToRefreshView) {
			this.position = position;
			this.pullToRefreshView = pullToRefreshView;
		}

		@Override
		public void onRefresh() {
			// The network call runs on a new thread, and every view change is posted to handler.
			new Thread() {
				public void run() {
					if (!activity.isServerConnected()) { //网络没有连接
						// Without a connection only the pull indicator is closed, and the page
						// data stays as it was.
						handler.post(new Runnable() {
							@Override
							public void run() {
								pullToRefreshView.onRefreshComplete();
							}
						});
					} else {
						// 获取网络数据
						List<?> tempList = null;
						// Each page position maps to one service call for the user from
						// getUserId_2; any other position leaves tempList null.
						switch (position) {
							case 1:
								tempList = mTalpicService.getItems(2, activity.getUserId_2(), null, null, null, null, null);
								break;
							case 2:
								tempList = mTalpicService.getUserFollowers(activity.getUserId_2(), null, null);
								break;
							case 3:
								tempList = mTalpicService.getUserFans(activity.getUserId_2(), null, null);
								break;
						}
						final List<?> listResult = tempList;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A non-empty result replaces the page entry and the existing
								// adapter's contents in place, without rebuilding the page.
								if (listResult != null && !listResult.isEmpty()) {
									setPagerData(position, listResult);
									switch (position) {
										case 1:
											userWorksApdater.setList(listResult);
											userWorksApdater.notifyDataSetChanged();
											break;

										case 2:
											userFollowersAdapter.setList(listResult);
											userFollowersAdapter.notifyDataSetChanged();
											break;

										case 3:
											userFansAdapter.setList(listResult);
											userFansAdapter.notifyDataSetChanged();
											break;
									}
								} else {
									Integer result = null;
									// An empty list stores tip type 2, the no-data page, and tells
									// the pager its data changed; a null result keeps the old
									// page.
									if (listResult != null && listResult.isEmpty()) {
										result = 2;
									}
									if (result != null) {
										setPagerData(position, result);
										notifyDataSetChanged();
									}
								}
								// Runs in every branch so the refresh indicator is always closed.
								pullToRefreshView.onRefreshComplete();
							}
						});
					}
				};
			}.start();
		}

	}

}
