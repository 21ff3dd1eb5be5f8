package com.bravifen.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.EditItemActivity;
import com.bravifen.activity.MyWorksActivity;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.TalpicAudioPictureBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload.Type;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own works. While more pages may exist, one extra footer row at index
 * list.size() offers "load more".
 */
public class MyWorkListViewAdapter extends TalpicAudioPictureBaseAdapter {
	private List<TM_Item_Info> list;
	private LayoutInflater inflater;
	private int titleColor;
	private Holder holder;
	private Long userId;
	private Integer limit;
	private Constant.LoadMoreType itemType;

	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	/**
	 * WAIT shows the footer as clickable, ING shows it as loading, and OVER removes the footer row
	 * from getCount.
	 */
	private int continueLoad = LOAD_STATUS_WAIT;
	private MyWorksActivity context;

	public MyWorkListViewAdapter(MyWorksActivity mActivity, List<TM_Item_Info> list) {
		super();
		this.mActivity = mActivity;
		if (list == null) {
			list = new ArrayList<TM_Item_Info>();
		}
		context = mActivity;
		this.list = list;
		
		inflater = LayoutInflater.from(mActivity);
		titleColor = mActivity.getResources().getColor(R.color.TalpicCyanBlue);
		
		initAudioPictureAdapter(mActivity);
	}

	public int getCount() {
		int count = list.size();
		// one extra row for the load-more footer while more data may follow
		if (count > 0 && continueLoad != LOAD_STATUS_OVER) {
			count++;
		}
		return count;
	}

	public TM_Item_Info getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// True for every row except the footer at list.size(). Position 0 is never the footer,
		// because getCount adds the footer only when the list is non-empty.
		if (position == 0 || position != list.size()) {
			View view = convertView;
			// Footer views carry no tag, so a recycled footer is never rebound as a work row. A
			// fresh row layout is inflated instead.
			if (view == null || view.getTag() == null) {
				convertView = inflater.inflate(R.layout.my_works_listview_item, null);
				holder = new Holder();
				
				holder.itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
				holder.itemAudioArea = convertView.findViewById(R.id.itemAudioArea);
				holder.itemAudioRoundBar = (RoundProgressBar) convertView.findViewById(R.id.itemAudioRoundBar);
				holder.itemPicture = (ImageView) convertView.findViewById(R.id.itemPicture);
				
				holder.upCount = (TextView) convertView.findViewById(R.id.upCount);
				holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
				holder.itemPublishTime = (TextView) convertView.findViewById(R.id.itemPublishTime);
				holder.itemLocationArea = convertView.findViewById(R.id.itemLocationArea);
				holder.itemLocation = (TextView) convertView.findViewById(R.id.itemLocation);
				
				holder.privateWorkFlag = convertView.findViewById(R.id.privateWorkFlag);
				
				holder.deleteMyWork = convertView.findViewById(R.id.deleteMyWork);
				holder.editMyWork = convertView.findViewById(R.id.editMyWork);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			
			TM_Item_Info itemInfo = list.get(position);
			holder.itemTitle.setText(R.string.myWorkListViewPublishText);
			holder.itemTitle.append(StringUtils.getTitleWithColor(itemInfo.getFTitle(), titleColor));
			holder.itemTitle.append(getString(R.string.myWorkListViewPublishText_end));
			
			TM_Payload audioPayload = null;
			TM_Payload picturePayload = null;
			List<TM_Payload> files = itemInfo.getFFilesList();
			// If several payloads share a type, the last one in the list is used.
			for (TM_Payload p : files) {
				if (p.getFType().getNumber() == 2) {
					audioPayload = p;
				} else if (p.getFType().getNumber() == 1) {
					picturePayload = p;
				}
			}
			
			holder.itemPublishTime.setText(TimeUtil.getDisplayString(itemInfo.getFCdate()));
			TM_Geo_Info geoInfo = itemInfo.getFGeo();
			if (geoInfo != null && StringUtils.isNotEmpty(geoInfo.getFLocation())) {
				
				// Tab-separated location parts are joined with no separator, e.g. "A\tB" is shown
				// as "AB".
				String[] locs = geoInfo.getFLocation().split("\t");
				String disp = "";
				for (String s : locs) {
					disp += s;
				}
				holder.itemLocation.setText(disp);
				
				holder.itemLocationArea.setVisibility(View.VISIBLE);
				
			} else {
				holder.itemLocationArea.setVisibility(View.GONE);
			}
			
			// The tag is cleared so a recycled view does not carry the previous row's picture tag
			// into initAudioPlayerAndPicture.
			holder.itemPicture.setTag(null);
			if (picturePayload != null && audioPayload != null) {
				holder.itemAudioArea.setVisibility(View.VISIBLE);
				holder.itemPicture.setVisibility(View.VISIBLE);
				holder.itemPicture.setImageResource(R.color._CCCCCC);
			} else if (picturePayload == null && audioPayload != null) {
				holder.itemAudioArea.setVisibility(View.VISIBLE);
				holder.itemPicture.setVisibility(View.GONE);
			} else if (picturePayload != null && audioPayload == null) {
				holder.itemAudioArea.setVisibility(View.GONE);
				holder.itemPicture.setVisibility(View.VISIBLE);
				holder.itemPicture.setImageResource(R.color._CCCCCC);
			} else {
				holder.itemAudioArea.setVisibility(View.GONE);
				holder.itemPicture.setVisibility(View.GONE);
			}
			
			holder.upCount.setText(String.valueOf(itemInfo.getFPosCount()));
			holder.commentCount.setText(String.valueOf(itemInfo.getFCommCount()));
			
			initAudioPlayerAndPicture(position, audioPayload, picturePayload, holder);
			
			if (itemInfo.getFShareStatus() == 1) {
				holder.privateWorkFlag.setVisibility(View.VISIBLE);
			} else {
				holder.privateWorkFlag.setVisibility(View.GONE);
			}
			
			// A new listener is bound on every getView, so a recycled row acts on the position it
			// now shows.
			OperationClickListener l = new OperationClickListener(position);
			holder.deleteMyWork.setOnClickListener(l);
			holder.editMyWork.setOnClickListener(l);
			
			return convertView;
		} else {
			// The footer is inflated anew each time and left untagged, which keeps the check above
			// working.
			View loadView = inflater.inflate(R.layout.load_more, null);
			TextView tv = (TextView) loadView.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
			return loadView;
		}
	}
	
	/**
	 * The given list becomes the backing list itself. Elements are not type-checked here, so wrong
	 * elements fail later with a ClassCastException.
	 */
	public void setList(List<?> list) {
		this.list = (List<TM_Item_Info>) list;
	}

	/**
	 * Null or empty input is ignored. Items are appended to the backing list, which may be the
	 * caller's list.
	 */
	public void addList(List<?> list) {
		if (list != null && !list.isEmpty()) {
			this.list.addAll((List<TM_Item_Info>) list);			
		}
	}
	
	/**
	 * Out-of-range positions are ignored without error.
	 */
	public void setItem(int position, TM_Item_Info itemInfo) {
		if (list != null && position >= 0) {
			int size = list.size();
			if (size > position) {
				list.set(position, itemInfo);
			}
		}
	}

	public List<TM_Item_Info> getList() {
		return list;
	}

	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		payloadUtil.setService(service);
	}
	
	/**
	 * Any outside refresh resets continueLoad to WAIT, so the footer reappears even after a
	 * previous OVER.
	 */
	public void notifyDataSetChanged() {
		continueLoad = LOAD_STATUS_WAIT;
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Passing true refreshes without the WAIT reset, which keeps the status the load callback just
	 * set.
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
	
	private class Holder extends AudioPictureHolder {
		private TextView itemTitle;
		private TextView upCount;
		private TextView commentCount;
		private TextView itemPublishTime;
		private View itemLocationArea;
		private TextView itemLocation;
		private View itemAudioArea;
		private View privateWorkFlag;

		private View editMyWork;
		private View deleteMyWork;

		private Holder() {
			super();
		}
	}
	
	public OnClickListener clickToLoadMore = new OnClickListener() {

		public void onClick(View v) {
			// Taps during a load or after the last page are ignored, so only one request runs at a
			// time.
			if (continueLoad != LOAD_STATUS_WAIT) {
				return;
			}
			// Offline taps do nothing and leave the status at WAIT.
			if (context.isServerConnected()) {
				continueLoad = LOAD_STATUS_ING;
				((TextView) v).setText(R.string.data_loading);
				
				// Paging continues from the creation date of the last loaded item. The list is
				// non-empty here because the footer only exists then.
				TM_Item_Info tempItemInfo = list.get(list.size() - 1);
				LoadMoreThread thread = new LoadMoreThread(mActivity, service, itemType, loadMoreCallBack);
				thread.setUserId(userId);
				thread.setLimit(limit);
				thread.setStartTime(tempItemInfo.getFCdate());
				thread.setDirection(0);
				thread.start();
			}
		}
	};

	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {
		
		public void loadMoreDataCallback(final List<?> itemInfoList, LoadMoreType itemType) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

			// A null result keeps WAIT so the user can tap again. An empty result marks the end.
			if (itemInfoList == null) {
				continueLoad = LOAD_STATUS_WAIT;
			} else if (itemInfoList.isEmpty()){
				continueLoad = LOAD_STATUS_OVER;
			} else {
				int size = itemInfoList.size();
				// The limit defaults to 20. A page shorter than the limit is the last one: 12 of
				// 20 gives OVER, 20 of 20 gives WAIT.
				if (limit == null) {
					limit = 20;
				}
				if (size < limit.intValue()) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					continueLoad = LOAD_STATUS_WAIT;
				}
				addList((List<?>) itemInfoList);
			}
			
			// The state, the list and the refresh are all updated on the UI thread. Passing true
			// keeps the status set above instead of resetting it.
					notifyDataSetChanged(true);
				}
			});
		}
	};

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public LoadMoreType getItemType() {
		return itemType;
	}

	public void setItemType(LoadMoreType itemType) {
		this.itemType = itemType;
	}
	
	private class OperationClickListener implements OnClickListener {
		
		private int position;
		
		public OperationClickListener(int position) {
			super();
			this.position = position;
		}



		public void onClick(View v) {
			
			// The item is read at click time from the position captured when the row was bound.
			TM_Item_Info itemInfo = getItem(position);
			
			switch (v.getId()) {
			case R.id.deleteMyWork:
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				String msg = String.format(mActivity.getString(R.string.confirm_delete_item), itemInfo.getFTitle());
				builder.setMessage(msg);
				builder.setTitle(R.string.delete);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteItemInfoThread(position).start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				builder.create().show();
				break;
			case R.id.editMyWork:
				Intent intent = new Intent(mActivity, EditItemActivity.class);
				intent.putExtra("INTENT_ITEM_INFO", itemInfo);
				intent.putExtra("INTENT_ITEM_INFO_INDEX", position);
				mActivity.startActivityForResult(intent, 2);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Runs off the UI thread because it deletes files and calls the service. Local data for each
	 * payload is removed before the server call, and stays removed whatever the server returns.
	 */
	private class DeleteItemInfoThread extends Thread {
		
		private int position;
		
		public DeleteItemInfoThread(int position) {
			super();
			this.position = position;
		}
		
		public void run() {
			
			TM_Item_Info itemInfo = getItem(position);
			((BaseActivity) mActivity).tip(5);
			List<TM_Payload> filesList = itemInfo.getFFilesList();
			for (TM_Payload p : filesList) {
				if (p.getFType() == Type.Audio) {
					TalpicDataDAOImpl.getInstance(mActivity).deleteData(p.getFFid(), 5);
					FileUtils.deleteFile(FileUtils.getFilePath(p.getFFid(), 1));
				} else if (p.getFType() == Type.Image) {
					TalpicDataDAOImpl.getInstance(mActivity).deleteData(p.getFFid(), 5);
					TalpicDataDAOImpl.getInstance(mActivity).deleteData(p.getFFid(), 6);
					TalpicDataDAOImpl.getInstance(mActivity).deleteData(p.getFFid(), 7);
				}
			}
			boolean del = service.deleteItemInfo(itemInfo.getFItemId());
			if (del) {
				((BaseActivity) mActivity).tip(7);
				// Removal uses the position captured at bind time. The refresh that follows resets
				// continueLoad to WAIT.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						list.remove(position);
						notifyDataSetChanged();
					}
				});
			} else {
				((BaseActivity) mActivity).tip(6);
			}
		}
	}
}
