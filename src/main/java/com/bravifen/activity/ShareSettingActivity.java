/*
 * Shows one switch per sharing service and keeps each switch in step with whether that service's
 * assistant reports authorization. onCreate gets the assistants from the ShareUtil singleton and
 * sets each switch from isAuthorizeAction. It also registers intent receivers on the QQ assistant,
 * which onDestroy unregisters before destroying ShareUtil. Turning a switch on starts
 * authorization only when the service is not yet authorized, and the switch stays off until the
 * listener reports completion; turning it off calls reAuthorize. Leaving by the back view or a
 * left-to-right swipe returns RESULT_OK with a flag saying whether any switch is on.
 */
package com.bravifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.ShareUtil;
import com.bravifen.weibo.WeiboAssistant;
import com.bravifen.weibo.impl.qq.QQAssistant;
import com.bravifen.weibo.impl.tencent.TencentWeiboAssistant;
import com.bravifen.widget.TalpicCheckBox;

public class ShareSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result extra key for the boolean that goBack sets: true when at least one share switch is
	 * checked.
	 */
	public static final String IS_SHARE = "IS_SHARE";
	public static final String TIP_INFO = "TIP_INFO";// 分享错误的话传入的错误提示
	// ---------新浪微博分享设置---------------------------------
	private TalpicCheckBox weiboShareOnOff;

	// ---------facebook分享设置---------------------------------
	private TalpicCheckBox facebookShareOnOff;

	// ---------人人网分享设置---------------------------------
	private TalpicCheckBox renrenShareOnOff;
	// ---------腾讯微博分享设置---------------------------------
	private TalpicCheckBox tencentWeiboShareOnOff;

	// ---------qq分享设置---------------------------------
	private TalpicCheckBox qqShareOnOff;
	// ---------go back---------------------------------
	private View goBack;
	// weibo share impl:
	private ShareUtil shareUtil;
	/**
	 * The QQ and Tencent Weibo assistants are kept as fields, cast from getAssistant results,
	 * because later handlers use them directly; the other three assistants are fetched again on
	 * each click.
	 */
	private TencentWeiboAssistant tencentWeiboAssistant;
	private QQAssistant qqAssistant;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_setting);
		weiboShareOnOff = (TalpicCheckBox) findViewById(R.id.weiboShareOnOff);// 微博
		facebookShareOnOff = (TalpicCheckBox) findViewById(R.id.facebookShareOnOff);// faceBook
		renrenShareOnOff = (TalpicCheckBox) findViewById(R.id.renrenShareOnOff);
		qqShareOnOff=(TalpicCheckBox)findViewById(R.id.qqShareOnOff);
		tencentWeiboShareOnOff=(TalpicCheckBox)findViewById(R.id.tencentWeiboShareOnOff);
		
		goBack = findViewById(R.id.goBack);

		weiboShareOnOff.setOnClickListener(this);
		facebookShareOnOff.setOnClickListener(this);
		renrenShareOnOff.setOnClickListener(this);
		qqShareOnOff.setOnClickListener(this);
		tencentWeiboShareOnOff.setOnClickListener(this);
		goBack.setOnClickListener(this);
		// Each switch starts in the state its assistant reports, so a service that is already
		// authorized opens as checked.
		shareUtil=ShareUtil.getInstance();
		WeiboAssistant weiboAssistant = shareUtil.getAssistant(1,this);
		weiboShareOnOff.setChecked(weiboAssistant.isAuthorizeAction());

		WeiboAssistant facebookAssistant = shareUtil.getAssistant(2,this);
		facebookShareOnOff.setChecked(facebookAssistant
				.isAuthorizeAction());
		
		WeiboAssistant renrenAssistant = shareUtil.getAssistant(3,this);
		renrenShareOnOff.setChecked(renrenAssistant
				.isAuthorizeAction());
		
		// The cast requires getAssistant with key 4 to yield a QQAssistant; the receivers
		// registered here stay active until onDestroy unregisters them.
		qqAssistant=(QQAssistant) shareUtil.getAssistant(4,this);
		qqAssistant.registerIntentReceivers();
		qqShareOnOff.setChecked(qqAssistant
				.isAuthorizeAction());
		
		tencentWeiboAssistant=(TencentWeiboAssistant) shareUtil.getAssistant(5,this);
		tencentWeiboShareOnOff.setChecked(tencentWeiboAssistant
				.isAuthorizeAction());
		
		
		// An optional error text from the caller is shown as a long toast. Posting it through a
		// view queues it on the UI thread, so it runs after onCreate has returned.
		String tipInfo = getIntent().getStringExtra(TIP_INFO);
		if (StringUtils.isNotEmpty(tipInfo)) {
			weiboShareOnOff.post(new Runnable() {

				@Override
				public void run() {
					// Toast tips
					CommonUtil.toast(ShareSettingActivity.this, tipInfo,
							Toast.LENGTH_LONG);
				}
			});

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A left-to-right swipe closes the screen and consumes the event by returning true without
		// dispatching it to the views; every other event goes through normal dispatch.
		boolean ret = true;
		// 从左向右滑动结束该页面
		if (CommonUtil.touchLeft2Right(ev)) {
			goBack();
		} else {
			ret = super.dispatchTouchEvent(ev);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// QQ receivers are unregistered before ShareUtil is destroyed, matching the registration
		// order in onCreate.
		qqAssistant.unregisterIntentReceivers();
		shareUtil.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBack:
			goBack();
			break;
		case R.id.weiboShareOnOff:
			// 设置微博是否分享
			WeiboAssistant weiboAssistant = shareUtil.getAssistant(1,this);
			if (weiboShareOnOff.isChecked()) {
				// A switch turned on for an unauthorized service is reset to off at once and set
				// back on only in onComplete. Cancel, error and exception all leave it off, so the
				// switch shows checked only after authorization has completed.
				if (!weiboAssistant.isAuthorizeAction()) {
					weiboShareOnOff.setChecked(false);
					// 根据当前状态来设置SSO授权
					shareUtil.authorize(weiboAssistant,new AuthorizeListener() {
						
						@Override
						public void onWeiboException(String msg) {
							weiboShareOnOff.setChecked(false);
						}
						
						@Override
						public void onError(String msg) {
							weiboShareOnOff.setChecked(false);
						}
						
						@Override
						public void onComplete() {
							weiboShareOnOff.setChecked(true);
						}
						
						@Override
						public void onCancel() {
							weiboShareOnOff.setChecked(false);
							
						}
					});
				}
			} else {
				// Turning the switch off calls reAuthorize on the assistant rather than starting a
				// new authorization.
				weiboAssistant.reAuthorize();
			}
			break;
		// Same flow as the Weibo case, but using the Tencent Weibo assistant held in the field
		// instead of fetching one.
		case R.id.tencentWeiboShareOnOff:
			if (tencentWeiboShareOnOff.isChecked()) {
				if (!tencentWeiboAssistant.isAuthorizeAction()) {
					tencentWeiboShareOnOff.setChecked(false);
					shareUtil.authorize(tencentWeiboAssistant,new AuthorizeListener() {
						
						@Override
						public void onWeiboException(String msg) {
							tencentWeiboShareOnOff.setChecked(false);
						}
						
						@Override
						public void onError(String msg) {
							tencentWeiboShareOnOff.setChecked(false);
						}
						
						@Override
						public void onComplete() {
							tencentWeiboShareOnOff.setChecked(true);
						}
						
						@Override
						public void onCancel() {
							tencentWeiboShareOnOff.setChecked(false);
							
						}
					});
				}
			}else{
				tencentWeiboAssistant.reAuthorize();
			}
			break;
		case R.id.facebookShareOnOff:
			// 设置faceBook是否分享
			WeiboAssistant facebookAssistant = shareUtil.getAssistant(2,this);
			if (facebookShareOnOff.isChecked()) {
				if (!facebookAssistant.isAuthorizeAction()) {
					facebookShareOnOff.setChecked(false);
					shareUtil.authorize(facebookAssistant,new AuthorizeListener() {
						
						@Override
						public void onWeiboException(String msg) {
							facebookShareOnOff.setChecked(false);
						}
						
						@Override
						public void onError(String msg) {
							facebookShareOnOff.setChecked(false);
						}
						
						@Override
						public void onComplete() {
							facebookShareOnOff.setChecked(true);
						}
						
						@Override
						public void onCancel() {
							facebookShareOnOff.setChecked(false);
							
						}
					});
				}
			} else {
				facebookAssistant.reAuthorize();
			}
			break;
		case R.id.renrenShareOnOff:
			// 设置renren是否分享
			WeiboAssistant renrenAssistant = shareUtil.getAssistant(3,this);
			if (renrenShareOnOff.isChecked()) {
				if (!renrenAssistant.isAuthorizeAction()) {
					renrenShareOnOff.setChecked(false);
					shareUtil.authorize(renrenAssistant,new AuthorizeListener() {
						
						@Override
						public void onWeiboException(String msg) {
							renrenShareOnOff.setChecked(false);
						}
						
						@Override
						public void onError(String msg) {
							renrenShareOnOff.setChecked(false);
						}
						
						@Override
						public void onComplete() {
							renrenShareOnOff.setChecked(true);
						}
						
						@Override
						public void onCancel() {
							renrenShareOnOff.setChecked(false);
							
						}
					});
				}
			} else {
				renrenAssistant.reAuthorize();
			}
			break;
		// QQ uses the field assistant whose intent receivers were registered in onCreate.
		case R.id.qqShareOnOff:
			if (qqShareOnOff.isChecked()) {
				if (!qqAssistant.isAuthorizeAction()) {
					qqShareOnOff.setChecked(false);
					shareUtil.authorize(qqAssistant,new AuthorizeListener() {
						
						@Override
						public void onWeiboException(String msg) {
							qqShareOnOff.setChecked(false);
						}
						
						@Override
						public void onError(String msg) {
							qqShareOnOff.setChecked(false);
						}
						
						@Override
						public void onComplete() {
							qqShareOnOff.setChecked(true);
						}
						
						@Override
						public void onCancel() {
							qqShareOnOff.setChecked(false);
							
						}
					});
				}
			}else{
				qqAssistant.reAuthorize();
			}
			
			
			break;
		default:
			break;
		}

	}

	@Override
	protected void goBack() {
		// True if any of the Weibo, Facebook, Renren, QQ or Tencent Weibo toggles is checked.
		boolean isShare = weiboShareOnOff.isChecked() // 微博分享
				|| facebookShareOnOff.isChecked() // FaceBook分享
				|| renrenShareOnOff.isChecked()// 人人网分享
				|| qqShareOnOff.isChecked()
				|| tencentWeiboShareOnOff.isChecked()
				;

		// 设置是否分享
		Intent intent = new Intent();
		// For example, if only QQ is checked, IS_SHARE is true; if all five are off, it is false.
		// The result code is RESULT_OK either way, so callers must read the extra to tell these
		// cases apart.
		intent.putExtra(IS_SHARE, isShare);
		setResult(Activity.RESULT_OK, intent);

		// The transition override comes right after finish so it sets the closing animation for
		// this screen.
		finish();
		// 界面从右边弹出过渡动画
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
