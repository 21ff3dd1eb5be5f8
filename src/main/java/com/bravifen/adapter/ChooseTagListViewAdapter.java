/*
 * Tag list adapter for choosing tags. Each row shows the tag's Chinese or English name, chosen by
 * the default locale, plus an icon, and rows whose id is in choosedTagList get a grey background.
 * addOrRemoveChoosedTag toggles one id and caps the selection at three.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tag列表适配器
 */
public class ChooseTagListViewAdapter extends TagListViewAdapter {

    /**
     * Null until setChoosedTag or the first toggle. setChoosedTag stores the caller's list itself,
     * so later toggles change that same list.
     */
    private List<Integer> choosedTagList;
    private int chooseColor = Color.parseColor("#F2F2F2");
    
    /**
     * 构造函数
     * @param mActivity
     * @param list
     */
    public ChooseTagListViewAdapter(Activity mActivity, List<TalpicC2S_Item.TCA_GetTagList.ItemTag> list) {
        super(mActivity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled rows through the inherited holder field, inflating and caching views
        // only for new rows.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.tag_listview_item_2, null);
            holder.setTagItemLayout(convertView.findViewById(R.id.tagItemLayout));
            holder.setTagName((TextView) convertView.findViewById(R.id.tagName));
            holder.setTagIcon((ImageView) convertView.findViewById(R.id.tagIcon));
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        TalpicC2S_Item.TCA_GetTagList.ItemTag talpicTag = list.get(position);
        String tagName = null;
        String language = Locale.getDefault().getLanguage();
        // Any language code starting with zh picks the Chinese name; all others get the English
        // one.
        if (language.startsWith("zh")) {
            tagName = talpicTag.getFNameCn();
        } else {
            tagName = talpicTag.getFNameEn();
        }
        holder.getTagName().setText(tagName);
        holder.getTagIcon().setBackgroundResource(CommonUtil.getIconByTagId(talpicTag.getFId(), false));
        boolean isChoosed = false;
        if (choosedTagList != null) {
            for (Integer tagId : choosedTagList) {
                if (tagId == talpicTag.getFId()) {
                    isChoosed = true;
                    break;
                }
            }
        }
        if(isChoosed) {
            holder.getTagItemLayout().setBackgroundColor(chooseColor);
        } else {
            // Clearing the background is needed because a recycled row may still carry the
            // highlight of the row it showed before.
            holder.getTagItemLayout().setBackgroundDrawable(null);
        }
        return convertView;
    }
    
    // 设置选中的Tag
    public void setChoosedTag(List<Integer> list) {
        // A null argument is ignored and the current selection is kept.
        if(list != null) {
            choosedTagList = list;
        }
    }
    // 获取选中的TagList
    public List<Integer> getChoosedTagList() {
        return this.choosedTagList;
    }
    // 添加或者删除Tag
    public boolean addOrRemoveChoosedTag(Integer tagId) {
        // A null id returns false and leaves the selection unchanged.
        if(tagId == null) {
            return false;
        }
        if(choosedTagList == null) {
            choosedTagList = new ArrayList<Integer>(1);
        }
        boolean add = true;
        // The loop breaks right after remove; iterating on would throw
        // ConcurrentModificationException.
        for (Integer talpicTagId : choosedTagList) {
            if (talpicTagId.intValue() == tagId.intValue()) {
                add = false;
                choosedTagList.remove(talpicTagId);
                break;
            }
        }
        if (add) {
            // Example: with [4, 7, 9] chosen, toggling 5 shows the limit toast and returns false,
            // while toggling 7 removes it and returns true. The toast goes through runOnUiThread,
            // so this method may be called off the UI thread.
            if (choosedTagList.size() >= 3) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtil.toast(mActivity, R.string.publish_tag_list_out_of_max);
                    }
                });
                return false;
            } else {
                choosedTagList.add(tagId);
            }
        } 
        return true;
    }

}
