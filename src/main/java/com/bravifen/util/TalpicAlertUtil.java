package com.bravifen.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravifen.R;

/**
 * A menu sheet that slides up from the bottom: an optional title, one row per item and a cancel
 * row.
 */
public class TalpicAlertUtil {

	public interface OnAlertItemClick {
		/**
		 * whichButton is the index of the chosen item.
		 */
		void onClick(int whichButton);
	}

	/**
	 * Shows the sheet and returns it, so callers can show it again later. A row click closes the
	 * sheet and then reports the row; the cancel row (cancel, or R.string.cancel when null) and
	 * a touch outside only close it.
	 */
	public static Dialog showAlert(Context context, String title, String[] items,
			String cancel, final OnAlertItemClick listener) {
		final Dialog dialog = new Dialog(context, R.style.TalpicTheme_DataSheet);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.alert_dialog_menu_layout, null);
		ViewGroup content = (ViewGroup) root.findViewById(R.id.content_list);

		if (StringUtils.isNotEmpty(title)) {
			addRow(inflater, content, R.layout.alert_dialog_menu_list_layout_title, title, null);
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final int which = i;
				addRow(inflater, content, R.layout.alert_dialog_menu_list_layout, items[i],
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								if (listener != null) {
									listener.onClick(which);
								}
							}
						});
			}
		}
		addRow(inflater, content, R.layout.alert_dialog_menu_list_layout_cancel,
				cancel != null ? cancel : context.getString(R.string.cancel),
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});

		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.Android_Animations_Bottom_Alert);
		dialog.show();
		return dialog;
	}

	private static void addRow(LayoutInflater inflater, ViewGroup content, int layout,
			String text, View.OnClickListener onClick) {
		View row = inflater.inflate(layout, content, false);
		((TextView) row.findViewById(R.id.popup_text)).setText(text);
		if (onClick != null) {
			row.setOnClickListener(onClick);
		}
		content.addView(row);
	}
}
