/*
 * Builds a two-page pager with a login form on even positions and a registration form on odd ones,
 * and handles every click from both pages in one listener. A form click validates the input and
 * then starts a background task that calls the service. On success the task stores the credentials
 * in config preferences, tells the activity, and clears offline messages on a worker thread. QQ
 * and Sina logins get a user id through a listener and pass it to the same login task with a fixed
 * type. The input fields are set only when instantiateItem inflates each page, so onClick depends
 * on those pages already existing.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login.Type;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.weibo.GetUserIdListener;
import com.bravifen.weibo.ShareUtil;
import com.bravifen.weibo.WeiboAssistant;
import com.bravifen.weibo.impl.tencent.TencentWeiboAssistant;
import com.bravifen.widget.TalpicCheckBox;

import java.util.List;

public class LoginRegisterViewPagerAdapter extends TalpicPagerAdapter<List<Object>> implements View.OnClickListener {

	/**
	 * Each time the matching page is inflated these fields are reassigned, so they point at the
	 * views created most recently.
	 */
	private EditText loginEmail, loginPassword, registerEmail, registerPassword, registerRepeatPassword;

	private TalpicCheckBox registrationAgreement;
	private ViewPager viewpager;
	private ShareUtil shareUtil;
	private WeiboAssistant weiboAssistant;
	/**
	 * The latest task of each kind is kept so that a later click can cancel one still running
	 * before replacing it.
	 */
	private AsyncTask<Integer, Integer, TM_Result_Code> loginTask;
	private AsyncTask<Integer, Integer, TM_Result_Code> registerTask;
	private BaseActivity baseActivity;

	public LoginRegisterViewPagerAdapter(Activity mActivity, List<Object> data) {
		super(mActivity, data);
		baseActivity = (BaseActivity) mActivity;
	}

	@Override
	public int getCount() {
		// The count is fixed at two: position 0 is the login page and position 1 the register
		// page.
		return 2;
	}

	@Override
	public Object getPagerData(int position) {
		return null;
	}

	@Override
	public void setPagerData(int position, Object data) {

	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = null;
		// Parity picks the layout, and with a count of two that means position 0 is login and
		// position 1 is register.
		if (position % 2 == 0) {
			view = mInflater.inflate(R.layout.login, null);
			loginEmail = (EditText) view.findViewById(R.id.loginEmail);
			loginPassword = (EditText) view.findViewById(R.id.loginPassword);
			view.findViewById(R.id.login).setOnClickListener(this);
			view.findViewById(R.id.forgetPassword).setOnClickListener(this);
			View sinaWeibo = view.findViewById(R.id.sinaWeiboLogin);
			View qq = view.findViewById(R.id.qqLogin);
			qq.setOnClickListener(this);
			sinaWeibo.setOnClickListener(this);
		} else if (position % 2 == 1) {
			view = mInflater.inflate(R.layout.register, null);
			registerEmail = (EditText) view.findViewById(R.id.registerEmail);
			registerPassword = (EditText) view.findViewById(R.id.registerPassword);
			registerRepeatPassword = (EditText) view.findViewById(R.id.registerRepeatPassword);
			registrationAgreement = (TalpicCheckBox) view.findViewById(R.id.registrationAgreement);

			view.findViewById(R.id.register).setOnClickListener(this);
		}
		// The container is cast and kept on the first call, and onClick later reads the current
		// page from this pager.
		if (viewpager == null) {
			viewpager = (ViewPager) container;
		}
		viewpager.addView(view, 0);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The current page decides whether a register or login click submits that form or only
		// switches to it.
		int position = viewpager.getCurrentItem();
		switch (v.getId()) {
		case R.id.register: {
			if (position == 1) {
				String userNameStr = registerEmail.getText().toString().trim();
				String passwordStr = registerPassword.getText().toString().trim();
				String repeatPasswordStr = registerRepeatPassword.getText().toString().trim();

				if (StringUtils.isEmpty(userNameStr)) {
					CommonUtil.toast(mActivity, R.string.user_id_empty_error);
					return;
				} else if (userNameStr.length() < 6 || userNameStr.length() > 30) {
					CommonUtil.toast(mActivity, R.string.user_id_length_error);
					return;
				}
				if (!StringUtils.isEmail(userNameStr)) {
					CommonUtil.toast(mActivity, R.string.username_must_be_email);
					return;
				}

				// The trimmed password must be 6 to 16 characters, so 5 or 17 are rejected.
				if (passwordStr.length() < 6 || passwordStr.length() > 16) {
					CommonUtil.toast(mActivity, R.string.password_length_error);
					return;
				}
				// A mismatch, an unchecked agreement and no server connection are tested in that
				// order; without a connection nothing runs and no message appears.
				if (!passwordStr.equals(repeatPasswordStr)) {
					CommonUtil.toast(mActivity, R.string.password_not_same);
				} else if (!registrationAgreement.isChecked()) {
					CommonUtil.toast(mActivity, R.string.agree_agreement_false);
				} else if (((BaseActivity) mActivity).isServerConnected()) {
					// An unfinished earlier task is cancelled first. Both branches build a fresh
					// task because an AsyncTask instance can execute only once.
					if (registerTask != null && registerTask.getStatus() != Status.FINISHED) {
						registerTask.cancel(true);
						registerTask = new RegisterTask(userNameStr, passwordStr);
					} else {
						registerTask = new RegisterTask(userNameStr, passwordStr);
					}
					// A task created just above is always PENDING, so execution starts whenever
					// this point is reached.
					if (registerTask.getStatus() == Status.PENDING) {
						registerTask.execute(0);
					}
				}
			} else {
				viewpager.setCurrentItem(1);
			}
			break;
		}
		case R.id.login: {
			if (position == 0) {
				String loginUserNameStr = loginEmail.getText().toString().trim();
				String loginPasswordStr = loginPassword.getText().toString().trim();
				if (StringUtils.isEmpty(loginUserNameStr)) {
					CommonUtil.toast(mActivity, R.string.user_id_empty_error);
					return;
				} else if (StringUtils.isEmpty(loginPasswordStr)) {
					CommonUtil.toast(mActivity, R.string.password_empty_error);
					return;
				}
				// Only the id is lowercased, after the empty checks; the password keeps its case.
				loginUserNameStr = loginUserNameStr.toLowerCase();
				if (((BaseActivity) mActivity).isServerConnected()) {
					if (loginTask != null && loginTask.getStatus() != Status.FINISHED) {
						loginTask.cancel(true);
						loginTask = new LoginTask(loginUserNameStr, loginPasswordStr, null);
					} else {
						loginTask = new LoginTask(loginUserNameStr, loginPasswordStr, null);
					}
					// execute returns the task itself, so this assignment keeps the same
					// reference.
					loginTask = loginTask.execute(0);
				}
			} else {
				viewpager.setCurrentItem(0);
			}
			break;
		}
		case R.id.qqLogin: {
			if (shareUtil == null)
				shareUtil = ShareUtil.getInstance();
			// The QQ assistant lives on the activity and gets its listener only once; later taps
			// just call authorize again.
			if (baseActivity.tencentWeiboAssistant == null) {
				baseActivity.tencentWeiboAssistant = (TencentWeiboAssistant) shareUtil.getAssistant(5,
						mActivity);
				// On success the returned id logs in as Qq_Oid with no password, cancelling any
				// running login first; a failure does nothing.
				baseActivity.tencentWeiboAssistant.setGetUserIdListener(new GetUserIdListener() {

					@Override
					public void getUserIdSuccess(String userId) {
						if (loginTask != null && loginTask.getStatus() != Status.FINISHED) {
							loginTask.cancel(true);
							loginTask = new LoginTask(userId, null, Type.Qq_Oid);
						} else {
							loginTask = new LoginTask(userId, null, Type.Qq_Oid);
						}
						loginTask = loginTask.execute(0);
					}

					@Override
					public void getUserIdFailed() {

					}
				});
			}
			shareUtil.authorize(baseActivity.tencentWeiboAssistant, null);
			break;
		}
		case R.id.sinaWeiboLogin: {
			if (shareUtil == null)
				shareUtil = ShareUtil.getInstance();
			// Unlike the QQ one, the Sina assistant is held by this adapter and created on the
			// first tap only.
			if (weiboAssistant == null) {
				weiboAssistant = shareUtil.getAssistant(1, mActivity);
				// Like the QQ listener, but the id is submitted as Weibo_Oid.
				weiboAssistant.setGetUserIdListener(new GetUserIdListener() {

					@Override
					public void getUserIdSuccess(String userId) {
						if (loginTask != null && loginTask.getStatus() != Status.FINISHED) {
							loginTask.cancel(true);
							loginTask = new LoginTask(userId, null, Type.Weibo_Oid);
						} else {
							loginTask = new LoginTask(userId, null, Type.Weibo_Oid);
						}
						loginTask = loginTask.execute(0);
					}

					@Override
					public void getUserIdFailed() {

					}
				});
			}
			shareUtil.authorize(weiboAssistant, null);
			break;
		}
		case R.id.forgetPassword: {
			// Password recovery is handed to the activity's dialog.
			if (mActivity instanceof BaseActivity)
				((BaseActivity) mActivity).getPasswordDialog();
			else
				CommonUtil.toast(mActivity, R.string.unknown_error);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Registers an email account off the UI thread and shows a cancelable progress dialog while it
	 * runs.
	 */
	private class RegisterTask extends AsyncTask<Integer, Integer, TM_Result_Code> {

		private ProgressDialog pDialog;

		private String userEmail;

		private String password;

		public RegisterTask(String userEmail, String password) {
			super();
			this.userEmail = userEmail;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.register),
					mActivity.getString(R.string.register_ing));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected TM_Result_Code doInBackground(Integer... params) {
			// The email is lowercased here, and this lowercased value is the one saved on success.
			userEmail = userEmail.toLowerCase();
			return mTalpicService.register(userEmail, password);
		}

		@Override
		protected void onPostExecute(TM_Result_Code result) {
			// The dialog is dismissed on every outcome before the result is read.
			pDialog.dismiss();
			pDialog = null;
			if (result != TM_Result_Code.SUCCESS) {
				// KEY_DUPLICATE means the email already exists. The account and password codes
				// share one message, and any other non-success code gives a generic failure.
				if (result == TM_Result_Code.KEY_DUPLICATE) {
					CommonUtil.toast(mActivity, R.string.user_email_has_exist);
				} else if (result == TM_Result_Code.WRONG_ACCOUNT || result == TM_Result_Code.USER_NOT_EXIST
						|| result == TM_Result_Code.WRONG_PASSWORD) {
					CommonUtil.toast(mActivity, R.string.id_or_password_err);
				} else {
					CommonUtil.toast(mActivity, R.string.register_failure);
				}
			} else {
				SharedPreferences preference = AppConfigUtil.getConfigSharedPreferences(mActivity);
				Editor editor = preference.edit();
				// The id type is saved as the fixed value 1 rather than a protobuf enum number,
				// and commit writes synchronously.
				editor.putString("USER_ID", userEmail);
				editor.putString("USER_PWD", password);
				editor.putInt("USER_ID_TYPE", 1);
				editor.commit();
				baseActivity.loginOrRegisterSuccess();
				// For non-anonymous users, offline messages are fetched and, if there are any,
				// cleared on a separate thread so the service calls stay off the main thread.
				if (!baseActivity.isAnonymous()) {
					new Thread() {
						public void run() {
							List<TM_Message> list = mTalpicService.getOffLineMessage();
							if (list != null && !list.isEmpty()) {
								mTalpicService.cleanOffLineMessage();
							}
						};
					}.start();
				}
			}
		}
	}

	/**
	 * Logs in with an id, a password that may be null and a type that may be null, then saves the
	 * same keys as registration.
	 */
	private class LoginTask extends AsyncTask<Integer, Integer, TM_Result_Code> {

		private ProgressDialog pDialog;

		private String userId;

		private String password;

		private com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login.Type type;

		public LoginTask(String userId, String password, Type type) {
			super();
			this.userId = userId;
			this.password = password;
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog
					.show(mActivity, mActivity.getString(R.string.login), mActivity.getString(R.string.login_ing));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected TM_Result_Code doInBackground(Integer... params) {
			if (type == null) {
				if (StringUtils.isEmail(userId)) {
					type = TCQ_Login.Type.Email;
				} else {
					type = TCQ_Login.Type.Account;
				}
			}
			// QQ and Sina logins reach this call with a null password and an explicit type.
			return mTalpicService.login(type, userId, password);
		}

		@Override
		protected void onPostExecute(TM_Result_Code result) {
			pDialog.dismiss();
			pDialog = null;
			if (result != TM_Result_Code.SUCCESS) {
				if (result == TM_Result_Code.WRONG_ACCOUNT || result == TM_Result_Code.USER_NOT_EXIST
						|| result == TM_Result_Code.WRONG_PASSWORD) {
					CommonUtil.toast(mActivity, R.string.id_or_password_err);
				} else {
					CommonUtil.toast(mActivity, R.string.login_failure);
				}
			} else {
				SharedPreferences preference = AppConfigUtil.getConfigSharedPreferences(mActivity);
				Editor editor = preference.edit();
				editor.putString("USER_ID", userId);
				editor.putString("USER_PWD", password);
				// The type's protobuf number is stored; type is not null here because
				// doInBackground filled it in before this method runs.
				editor.putInt("USER_ID_TYPE", type.getNumber());
				editor.commit();
				baseActivity.loginOrRegisterSuccess();
				// This is the same offline-message cleanup that runs after registration.
				if (!baseActivity.isAnonymous()) {
					new Thread() {
						public void run() {
							List<TM_Message> list = mTalpicService.getOffLineMessage();
							if (list != null && !list.isEmpty()) {
								mTalpicService.cleanOffLineMessage();
							}
						};
					}.start();
				}
			}
		}

	}

}
