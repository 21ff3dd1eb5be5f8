package com.bravifen.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.util.SmileyParser;

/**
 * 表情选择适配器
 * One cell per smiley text of R.array.default_smiley_texts, in that order. getItem returns the
 * text that is put into the input box; the cell shows what SmileyParser makes of that text, so
 * the grid shows the very image the message will show.
 */
public class EmotionGridAdapter extends BaseAdapter {

	private Activity mActivity;
	private String[] texts;
	private SmileyParser parser;
	private int cellHeight;

	public EmotionGridAdapter(Activity mActivity) {
		this.mActivity = mActivity;
		this.texts = mActivity.getResources().getStringArray(R.array.default_smiley_texts);
		this.parser = SmileyParser.getInstance(mActivity);
		this.cellHeight = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
	}

	public int getCount() {
		return texts.length;
	}

	/**
	 * The smiley text, e.g. ":-)".
	 */
	public Object getItem(int position) {
		return texts[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell;
		if (convertView instanceof TextView) {
			cell = (TextView) convertView;
		} else {
			cell = new TextView(mActivity);
			cell.setGravity(Gravity.CENTER);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
		}
		cell.setText(parser.addSmileySpans(texts[position]));
		return cell;
	}
}
