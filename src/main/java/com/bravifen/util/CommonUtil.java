package com.bravifen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.activity.ActivityActivity;
import com.bravifen.activity.LoadActivity;
import com.bravifen.activity.ViewItemDetailActivity;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList;
import com.bravifen.model.protoBuf.TalpicModel;

/**
 * Small UI helpers shared by the screens: toasts, sizes, the swipe-back gesture, the soft keyboard,
 * opening common screens, tag icons, version info, the clipboard and the home-screen shortcut.
 */
public class CommonUtil {

	/** A swipe this long (in dp) to the right, mostly horizontal, closes the screen. */
	private static final float SWIPE_BACK_MIN_DP = 100;
	/** A second back press within this time sends the app to the launcher. */
	private static final long BACK_AGAIN_INTERVAL = 2000;

	/**
	 * Tag icons by server tag id: index 0 is id 1, and so on. Id -1 is the made-up "all" tag;
	 * any other id shows the "other" icon.
	 */
	private static final int[][] TAG_ICONS = {
			{ R.drawable.icon_tag_suishoupai, R.drawable.icon_tag_suishoupai_select },
			{ R.drawable.icon_tag_zipai, R.drawable.icon_tag_zipai_select },
			{ R.drawable.icon_tag_food, R.drawable.icon_tag_food_select },
			{ R.drawable.icon_tag_travel, R.drawable.icon_tag_travel_select },
			{ R.drawable.icon_tag_fanny, R.drawable.icon_tag_fanny_select },
			{ R.drawable.icon_tag_zichang, R.drawable.icon_tag_zichang_select },
			{ R.drawable.icon_tag_other, R.drawable.icon_tag_other_select } };

	private static float touchDownX = -1;
	private static float touchDownY = -1;
	private static long lastBackTime = 0;

	public static void toast(Context context, int resId) {
		toast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void toast(Context context, int resId, int duration) {
		toast(context, context.getString(resId), duration);
	}

	public static void toast(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Shows at once on the UI thread; from any other thread it is posted there.
	 */
	public static void toast(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Fed every event from dispatchTouchEvent. True on the up event that ends a left-to-right
	 * swipe of at least SWIPE_BACK_MIN_DP that moved more across than up or down; the caller
	 * then closes the screen.
	 */
	public static boolean touchLeft2Right(MotionEvent ev) {
		boolean result = false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = ev.getRawX();
			touchDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (touchDownX >= 0) {
				float dx = ev.getRawX() - touchDownX;
				float dy = Math.abs(ev.getRawY() - touchDownY);
				float min = SWIPE_BACK_MIN_DP * Resources.getSystem().getDisplayMetrics().density;
				result = dx >= min && dx > dy * 2;
			}
			touchDownX = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchDownX = -1;
			break;
		}
		return result;
	}

	public static void openKeyboard(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void gotoItemDetail(Activity activity, TalpicModel.TM_Item_Info itemInfo) {
		Intent intent = new Intent(activity, ViewItemDetailActivity.class);
		intent.putExtra(ViewItemDetailActivity.INIT_INTENT_ITEM_INFO, itemInfo);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	public static void goToActivityPage(Activity activity, TCA_GetTagList.ItemTag actInfo) {
		Intent intent = new Intent(activity, ActivityActivity.class);
		intent.putExtra(ActivityActivity.INTENT_ACTIVITY_INFO, actInfo);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * The drawable for a tag: the "_select" icon for the highlighted row, the plain one
	 * otherwise.
	 */
	public static int getIconByTagId(int tagId, boolean selected) {
		int[] icons;
		if (tagId == -1) {
			icons = new int[] { R.drawable.icon_tag_all, R.drawable.icon_tag_all_select };
		} else if (tagId >= 1 && tagId <= TAG_ICONS.length) {
			icons = TAG_ICONS[tagId - 1];
		} else {
			icons = TAG_ICONS[TAG_ICONS.length - 1];
		}
		return selected ? icons[1] : icons[0];
	}

	/**
	 * versionCode from the manifest; 0 if it cannot be read.
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Offers "copy" for a message text or a saved file's path.
	 */
	public static void copyTextDialog(final Context context, final String text) {
		TalpicAlertUtil.showAlert(context, null, new String[] { context.getString(R.string.copy) },
				null, new TalpicAlertUtil.OnAlertItemClick() {
					public void onClick(int whichButton) {
						if (whichButton == 0) {
							copyText(context, text);
						}
					}
				});
	}

	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		toast(context, R.string.copy_success);
	}

	/**
	 * Back on the main screen: the first press only tips, a second one within two seconds sends
	 * the app to the launcher (it keeps running).
	 */
	public static void goToDesk(Activity activity) {
		long now = System.currentTimeMillis();
		if (now - lastBackTime > BACK_AGAIN_INTERVAL) {
			lastBackTime = now;
			toast(activity, R.string.tip_click_back_agin_exit);
			return;
		}
		lastBackTime = 0;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Shows, and returns, the "add a home-screen shortcut?" dialog. On yes the launcher is asked
	 * for a shortcut to LoadActivity, with the app's name and icon, and SHORTCUT_ICON is noted in
	 * the app config.
	 */
	public static Dialog confirmCreateShorcut(final Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.tip)
				.setMessage(R.string.confim_create_shortcut)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createShortcut(activity);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private static void createShortcut(Activity activity) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(activity, LoadActivity.class);
		String name = activity.getString(R.string.app_name);
		int icon = activity.getApplicationInfo().icon;
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
			if (manager == null || !manager.isRequestPinShortcutSupported()) {
				return;
			}
			ShortcutInfo info = new ShortcutInfo.Builder(activity, "talpic_launcher").setShortLabel(name)
					.setIcon(Icon.createWithResource(activity, icon)).setIntent(launch).build();
			manager.requestPinShortcut(info, null);
		} else {
			Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			install.putExtra("duplicate", false);
			install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(activity, icon));
			activity.sendBroadcast(install);
		}
		SharedPreferences.Editor editor = AppConfigUtil.getConfigSharedPreferences(activity).edit();
		editor.putBoolean(AppConfigUtil.SHORTCUT_ICON, true);
		editor.commit();
	}
}
