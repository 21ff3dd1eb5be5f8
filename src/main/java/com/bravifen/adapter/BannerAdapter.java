/*
 * Feeds a Gallery an effectively endless ring of banner images: getCount reports Integer.MAX_VALUE
 * whenever banners exist, and both getView and the click listener fold a position back into the
 * list with position modulo size. Each view is an ImageView filled from a locally cached file
 * keyed by the banner URL's hash code, or with a grey color resource when no such file exists.
 * Tapping a banner builds an ItemTag from its extra id and URL and opens the matching page.
 */
package com.bravifen.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetBanner.Banner;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends TalpicBaseAdapter{
	private Global global;
	private Gallery gallery;

	public BannerAdapter(BaseActivity activity, Gallery gallery, List<Banner> l) {
		mActivity = activity;
		list = l == null ? new ArrayList<Banner>(0) : l;
		imageDefaultHeight = CommonUtil.dip2px(mActivity, 80);
		global = activity.getGlobal();
		this.gallery = gallery;
		if (this.gallery != null) {
			// The listener is attached only when a gallery is passed; with null, taps on banners
			// do nothing.
			this.gallery.setOnItemClickListener(new OnBannerClickListener());
		}
	}

	private class OnBannerClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View View,
				int position, long id) {
			if (list != null && !list.isEmpty()) {
				// Gallery positions run far past the list size, so the modulo folds them back; for
				// example, position 7 with 3 banners selects banner 1.
				Banner b = getItem(position % list.size());
				ItemTag.Builder itemTagBuilder = ItemTag.newBuilder();
				itemTagBuilder.setFId(b.getFExtra());
				itemTagBuilder.setFActUrl(b.getFUrl());
				if (global != null) {
					itemTagBuilder.setFNameCn(global.getTagNameById(b
							.getFExtra()));
				}
				CommonUtil.goToActivityPage(mActivity, itemTagBuilder.build());
			}

		}

	}

	@Override
	public int getCount() {
		if (list != null && !list.isEmpty()) {
			return Integer.MAX_VALUE;// endless looping through the banners
		}
		return 0;
	}

	@Override
	public Banner getItem(int position) {
		// Indexes the list directly, so callers must pass an already reduced position, as the
		// click listener does.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView == null) {
			iv = new ImageView(mActivity);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					imageDefaultHeight);
			iv.setLayoutParams(lp);
			iv.setScaleType(ScaleType.CENTER_CROP);
			convertView = iv;
		} else {
			iv = (ImageView) convertView;
		}
		// getCount returns 0 for an empty list, so this modulo only runs with at least one banner.
		Banner b = list.get(position % list.size());
		String url = b.getFUrl();
		if (url != null) {
			// cached image file is named after the URL's hash code
			if (FileUtils.hasFile(String.valueOf(url.hashCode()),
					10)) {
				iv.setImageDrawable(Drawable.createFromPath(FileUtils.getFilePath(
						String.valueOf(url.hashCode()), 10)));
			} else {
				iv.setImageResource(R.color._CCCCCC);
			}
		}
		return convertView;
	}

	private List<Banner> list;
	private int imageDefaultHeight;

	@Override
	public void setList(List<?> l) {
		// The cast assumes a Banner list; null becomes an empty list so later size checks still
		// hold.
		list = l == null ? new ArrayList<Banner>(0) : (List<Banner>) l;
	}

	@Override
	public void addList(List<?> l) {
		if (l != null && !l.isEmpty()) {
			list.addAll((List<Banner>) l);
		}
	}

	@Override
	public List<Banner> getList() {
		return list;
	}

}
