/*
 * Fills a list of tags, each row showing a localized name, a category icon and a background that
 * depend on whether the tag's id equals the selected category id. The name comes from the Chinese
 * field when the default locale's language starts with "zh", and from the English field otherwise.
 * Rows are recycled, and a Holder stored as the row's tag caches its child views.
 * setSelectionCategoryId only stores the id; rows change the next time getView runs.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagListViewAdapter extends TalpicBaseAdapter {
	protected List<ItemTag> list;
	protected LayoutInflater inflater;
	/**
	 * Reassigned on every getView call; it only refers to the row being bound at that moment.
	 */
	protected Holder holder;
	/**
	 * -1 means nothing is selected and matches no tag unless a tag's id is -1.
	 */
	private int selectionCategoryId = -1;

	public TagListViewAdapter(Activity activity, List<ItemTag> list) {
		mActivity = activity;
		this.list = (list != null) ? list : new ArrayList<ItemTag>(0);
		inflater = LayoutInflater.from(mActivity);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ItemTag getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row inflates the layout and caches its views; a recycled row reuses the Holder
		// from its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.tag_listview_item_1, null);
			holder.setTagName((TextView) convertView.findViewById(R.id.tagName));
			holder.setTagItemLayout(convertView.findViewById(R.id.tagItemLayout));
			holder.setTagIcon((ImageView) convertView.findViewById(R.id.tagIcon));
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ItemTag tag = list.get(position);
		// The selected tag gets the pressed background and the selected icon variant; every other
		// tag gets the plain pair.
		boolean isSelection = tag.getFId() == selectionCategoryId;
		if (isSelection) {
			holder.getTagItemLayout().setBackgroundResource(R.drawable.bg_category_select_press);
			holder.getTagIcon().setBackgroundResource(CommonUtil.getIconByTagId(tag.getFId(), true));
		} else {
			holder.getTagItemLayout().setBackgroundResource(R.drawable.bg_category_select);
			holder.getTagIcon().setBackgroundResource(CommonUtil.getIconByTagId(tag.getFId(), false));
		}
		String tagName;
		if (Locale.getDefault().getLanguage().startsWith("zh")) {
			tagName = tag.getFNameCn();
		} else {
			tagName = tag.getFNameEn();
		}
		holder.getTagName().setText(tagName);
		return convertView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setList(List<?> list) {
		// Stores the given reference without copying or notifying.
		this.list = (List<ItemTag>) list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addList(List<?> list) {
		// Null or empty input is ignored; otherwise items are appended to the current list, which
		// must support addAll.
		if (list != null && !list.isEmpty()) {
			this.list.addAll((List<ItemTag>) list);
		}
	}

	@Override
	public List<ItemTag> getList() {
		return list;
	}

	/**
	 * 设置选中的分类
	 * 
	 * @param categoryId
	 */
	public void setSelectionCategoryId(Integer categoryId) {
		// A null id is stored as -1, clearing the selection.
		selectionCategoryId = (categoryId == null) ? -1 : categoryId;
	}

	protected class Holder {
		private View tagItemLayout;
		private TextView tagName;
		private ImageView tagIcon;

		/**
		 * 获取标签Item布局
		 * 
		 * @return
		 */
		public View getTagItemLayout() {
			return tagItemLayout;
		}

		/**
		 * 设置点击布局
		 * 
		 * @param tagItemLayout
		 */
		public void setTagItemLayout(View tagItemLayout) {
			this.tagItemLayout = tagItemLayout;
		}

		/**
		 * 获取标签名称控件
		 * 
		 * @return
		 */
		public TextView getTagName() {
			return tagName;
		}

		/**
		 * 设置标签名称控件
		 * 
		 * @param tagName
		 */
		public void setTagName(TextView tagName) {
			this.tagName = tagName;
		}

		/**
		 * 获取标签分类图标
		 * 
		 * @return
		 */
		public ImageView getTagIcon() {
			return tagIcon;
		}

		/**
		 * 设置标签分类图标控件
		 * 
		 * @param tagIcon
		 */
		public void setTagIcon(ImageView tagIcon) {
			this.tagIcon = tagIcon;
		}

	}

}
