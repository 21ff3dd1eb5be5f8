/*
 * Runs the settings screen: it wires each row's click to a destination or action and lays out the
 * logout and exit buttons according to whether the user is anonymous. The message-notify toggle is
 * read from and written to global settings under one key with ON and OFF values. The version check
 * and logout run on background threads. The version check reports back through the handler, and
 * logout returns to the UI thread through runOnUiThread. The overridden startActivity and goBack
 * apply the same slide transitions to every navigation from this screen.
 */
package com.bravifen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.widget.TalpicCheckBox;

public class SettingActivity extends BaseActivity implements OnClickListener {

	private View goBack;
	private View logout;
	private View exit;

	private View shareSetting;
	private View invite;
	private View scoreToTalpic;

	private View aboutTalpic;
	private View versionIntroduction;

	private String[] inviteArr;
	private View checkNewVersion;
	private TextView checkNewVersionTxt;

	private TalpicCheckBox openMessageNotify;

	private static final int DIALOG_SHOW = 0x00;
	private static final int DIALOG_DISMISS = 0x01;
	private ProgressDialog pDialog = null;
	private static final int NOT_NEED_UPDATE = 0x02;
	/**
	 * Handles messages posted from the version-check thread so that the dialog is only touched on
	 * the UI thread. The dialog is created on the first DIALOG_SHOW and then reused.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DIALOG_SHOW:
					if (pDialog == null) {
						pDialog = ProgressDialog.show(SettingActivity.this, getString(R.string.tip), getString(R.string.check_new_version));
						pDialog.setCancelable(false);
					} else {
						pDialog.show();
					}
					break;
				case DIALOG_DISMISS:
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					break;
				case NOT_NEED_UPDATE:
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					CommonUtil.toast(SettingActivity.this, R.string.the_newest_version);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		goBack = findViewById(R.id.goBack);
		logout = findViewById(R.id.logout);
		exit = findViewById(R.id.exit);

		shareSetting = findViewById(R.id.shareSetting);
		invite = findViewById(R.id.invite);
		scoreToTalpic = findViewById(R.id.scoreToTalpic);

		aboutTalpic = findViewById(R.id.aboutTalpic);
		versionIntroduction = findViewById(R.id.versionIntroduction);

		checkNewVersion = findViewById(R.id.checkNewVersion);
		checkNewVersionTxt = (TextView) findViewById(R.id.checkNewVersionTxt);

		openMessageNotify = (TalpicCheckBox) findViewById(R.id.openMessageNotify);

		goBack.setOnClickListener(this);

		logout.setOnClickListener(this);
		exit.setOnClickListener(this);

		invite.setOnClickListener(this);
		scoreToTalpic.setOnClickListener(this);
		shareSetting.setOnClickListener(this);

		aboutTalpic.setOnClickListener(this);
		versionIntroduction.setOnClickListener(this);

		checkNewVersion.setOnClickListener(this);
		openMessageNotify.setOnClickListener(this);

		checkNewVersionTxt.append(":");
		checkNewVersionTxt.append(CommonUtil.getAppVersionName(this));

		// The notify setting counts as on when it is missing, because ON is passed as the default.
		if (global.getSetting("MESSAGE_NOTIFY_KEY", "MESSAGE_NOTIFY_VALUE_ON").equals("MESSAGE_NOTIFY_VALUE_ON")) {
			openMessageNotify.setChecked(true);
		} else {
			openMessageNotify.setChecked(false);
		}

		LayoutParams lp;
		int dip40 = CommonUtil.dip2px(this, 40);
		// Anonymous users get no logout button, and exit is stretched to the full width.
		if (isAnonymous()) {
			logout.setVisibility(View.GONE);

			lp = exit.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.FILL_PARENT, dip40);
			} else {
				lp.width = LayoutParams.FILL_PARENT;
			}
			exit.setLayoutParams(lp);
		} else {
			// The two buttons split the screen width after the 10dip gap and the 40dip allowance.
			// For example, if dip2px gives 15 and 60 on a 480px screen, each button is (480 - 15 -
			// 60) >> 1 = 202px wide.
			int marginLeft = CommonUtil.dip2px(this, 10);
			int width = getWindowManager().getDefaultDisplay().getWidth();
			width = width - marginLeft - dip40;
			width = width >> 1;

			lp = logout.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(width, dip40);
			} else {
				lp.width = width;
			}
			logout.setLayoutParams(lp);

			MarginLayoutParams mlp;

			lp = exit.getLayoutParams();
			if (lp == null) {
				mlp = new MarginLayoutParams(width, dip40);
			} else {
				mlp = (MarginLayoutParams) lp;
				mlp.width = width;
			}
			mlp.leftMargin = marginLeft;
			exit.setLayoutParams(mlp);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handle;
		if (CommonUtil.touchLeft2Right(ev)) {
			goBack();
			handle = true;
		} else {
			handle = super.dispatchTouchEvent(ev);
		}
		return handle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.goBack:
				goBack();
				break;
			case R.id.shareSetting:
				Intent shareIntent = new Intent(this, ShareSettingActivity.class);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(shareIntent);
				break;
			case R.id.invite:
				// Built only once; whichButton indexes this array in the same order: microblog,
				// SMS, then email.
				if (inviteArr == null) {
					inviteArr = new String[]{getString(R.string.invite_by_microblog), getString(R.string.invite_by_sms), getString(R.string.invite_by_email)};
				}

				TalpicAlertUtil.showAlert(SettingActivity.this, null, inviteArr, null, new TalpicAlertUtil.OnAlertItemClick() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
							case 0:
								Intent microInviteIntent = new Intent(SettingActivity.this, MicroBlogInviteActivity.class);
								microInviteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(microInviteIntent);
								break;
							case 1:
								// "smsto:" is used with no recipient, so the user picks the
								// recipient, and the body arrives as the sms_body extra.
								Uri smsToUri = Uri.parse("smsto:");
								Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
								smsIntent.putExtra("sms_body", getString(R.string.share_sms));
								startActivity(smsIntent);
								break;
							case 2:
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("text/html");

								emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_object));

								String content = getString(R.string.share_content);
								// A signed-in user's FName is appended through the
								// share_content_extra format, and the combined text is then passed
								// as HTML.
								if (!isAnonymous()) {
									content += String.format(getString(R.string.share_content_extra), global.getUser_2().getFName());
								}
								emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
								startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
								break;
						}
					}
				});
				break;
			case R.id.scoreToTalpic:
				// If nothing handles the market scheme, startActivity throws and the web details
				// page is opened instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName())));
				}
				break;
			case R.id.aboutTalpic:
				Intent intent = new Intent(this, AboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.versionIntroduction:
				Intent introductionIntent = new Intent(this, IntroductionActivity.class);
				introductionIntent.putExtra("BACK_TO_SQUARE_PAGE", false);
				startActivity(introductionIntent);
				break;
			case R.id.checkNewVersion:
				// Nothing happens when the service is not connected.
				if (isServerConnected()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							handler.sendEmptyMessage(DIALOG_SHOW);
							version = service.getNewestVersion();
							// A server version number equal to or lower than the installed version
							// code only dismisses the dialog and shows a toast. A higher one
							// dismisses the dialog and passes 4 to the inherited callHandler.
							if (version.getVersionNumber() <= CommonUtil.getAppVersionCode(getApplicationContext())) {
								handler.sendEmptyMessage(NOT_NEED_UPDATE);
							} else {
								handler.sendEmptyMessage(DIALOG_DISMISS);
								callHandler(4);
							}

						}
					}).start();
				}
				break;
			case R.id.openMessageNotify:
				// The checkbox state is read at click time and saved right away, so the setting
				// always follows the last click.
				boolean checked = openMessageNotify.isChecked();
				String value;
				if (checked) {
					value = "MESSAGE_NOTIFY_VALUE_ON";
				} else {
					value = "MESSAGE_NOTIFY_VALUE_OFF";
				}

				global.setSetting("MESSAGE_NOTIFY_KEY", value);
				break;
			case R.id.logout:
				if (isServerConnected()) {
					new Thread() {
						@Override
						public void run() {
							// Auto-login info is cleared only when the service reports a
							// successful logout, but the screen closes either way.
							if (service.logout()) {
								AppConfigUtil.clearUserAutoLoginInfo(SettingActivity.this);
							}

							// goBack touches the activity and its views, so it is posted to the UI
							// thread rather than run from the worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									goBack();
								}
							});
						}
					}.start();
				}
				break;
			case R.id.exit:
				global.popAllActivity();
				break;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
