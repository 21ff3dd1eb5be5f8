/*
 * Shows one introduction image per page from an array of drawable resource ids. Each page is
 * inflated from introduction_item, and its resource id is set on the page's ImageView.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravifen.R;
import com.bravifen.base.TalpicPagerAdapter;

public class IntroductionViewPagerAdapter extends TalpicPagerAdapter<int[]> {

    public IntroductionViewPagerAdapter(Activity mActivity, int[] introPictures) {
        super(mActivity, introPictures);
    }

    @Override
    public void setPagerData(int position, Object item) {
        // The item must be an Integer, or the cast throws; positions are not range-checked.
        dataList[position] = (Integer) item;
    }

    @Override
    public Integer getPagerData(int position) {
        return dataList[position];
    }

    @Override
    public int getCount() {
        return dataList.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 取每一页的布局
        View v = mInflater.inflate(R.layout.introduction_item, null);
        ImageView introductionItem = (ImageView) v.findViewById(R.id.introductionItem);
        introductionItem.setImageResource(dataList[position]);
        container.addView(v, 0);
        return v;
    }
}
