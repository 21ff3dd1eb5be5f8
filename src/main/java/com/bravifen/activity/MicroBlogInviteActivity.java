/*
 * Lets the user write an invite text and publish it, with an attached image, through one or both
 * of two share assistants that ShareUtil hands out under the ids 1 and 5. onCreate binds the
 * views, sends every click to onClick and text edits to afterTextChanged, and sets each checkbox
 * from whether its assistant is already authorized. Checking a box for an assistant that is not
 * yet authorized unchecks it and starts authorization, and only a completed authorization checks
 * it again. Publishing needs non-empty text, an invite.jpg under APP_BASE_PATH (copied from assets
 * if missing) and at least one checked box; it then shares and leaves.
 */
package com.bravifen.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.ShareUtil;
import com.bravifen.weibo.WeiboAssistant;
import com.bravifen.weibo.impl.tencent.TencentWeiboAssistant;
import com.bravifen.widget.TalpicCheckBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 分享邀请
 * 
 */
public class MicroBlogInviteActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	private View cancel;
	private View publish;

	private View microBlogAttach;
	private EditText microBlogText;
	/**
	 * The label shows this minus the current length, so typing 150 characters shows -10.
	 */
	private final int MICRO_BLOG_MAX_LENGTH = 140; // 微博限制的字数

	private View sinaWeiboTxt;
	private TalpicCheckBox weiboShareOnOff;

	private View tencentWeiboTxt;
	private TalpicCheckBox tencentWeiboShareOnOff;
	private TextView fontLengthTip;

	private ShareUtil shareUtil;
	private TencentWeiboAssistant tencentWeiboAssistant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.micro_blog_invite);

		cancel = findViewById(R.id.cancel);
		publish = findViewById(R.id.publish);

		microBlogAttach = findViewById(R.id.microBlogAttach);
		microBlogText = (EditText) findViewById(R.id.microBlogText);
		fontLengthTip = (TextView) findViewById(R.id.fontLengthTip);

		sinaWeiboTxt = findViewById(R.id.sinaWeiboTxt);
		weiboShareOnOff = (TalpicCheckBox) findViewById(R.id.weiboShareOnOff);

		tencentWeiboTxt = findViewById(R.id.tencentWeiboTxt);
		tencentWeiboShareOnOff = (TalpicCheckBox) findViewById(R.id.tencentWeiboShareOnOff);

		microBlogText.setMaxLines(MICRO_BLOG_MAX_LENGTH);

		cancel.setOnClickListener(this);
		publish.setOnClickListener(this);
		microBlogAttach.setOnClickListener(this);
		sinaWeiboTxt.setOnClickListener(this);
		weiboShareOnOff.setOnClickListener(this);
		tencentWeiboTxt.setOnClickListener(this);
		tencentWeiboShareOnOff.setOnClickListener(this);

		microBlogText.addTextChangedListener(this);
		// The starting label counts any text the layout already put in the field, so an empty
		// field shows 140.
		fontLengthTip.setText(String.valueOf(MICRO_BLOG_MAX_LENGTH
				- microBlogText.length()));

		// Moving the cursor to the end makes typing add to any preset text.
		microBlogText.setSelection(microBlogText.length());
		// Posting delays the keyboard request until the queued runnable runs, after onCreate has
		// returned and the view is set up.
		microBlogText.post(new Runnable() {

			@Override
			public void run() {
				CommonUtil.openKeyboard(MicroBlogInviteActivity.this,
						microBlogText);
			}
		});

		shareUtil = ShareUtil.getInstance();
		
		// A previously authorized assistant starts with its box checked.
		WeiboAssistant wa = shareUtil.getAssistant(1, this);
		weiboShareOnOff.setChecked(wa.isAuthorizeAction());
		
		// The cast throws ClassCastException if assistant 5 is not a TencentWeiboAssistant.
		tencentWeiboAssistant = (TencentWeiboAssistant) shareUtil
				.getAssistant(5, this);
		tencentWeiboShareOnOff.setChecked(tencentWeiboAssistant
				.isAuthorizeAction());
	}

	@Override
	protected void goBack() {
		super.goBack();
		// The reverse slide animation plays for every exit through goBack, including after
		// publishing.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, writing only the n bytes read each time, so
	 * a short last read of 1000 bytes adds no old buffer bytes; the caller closes the stream.
	 */
	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:

			goBack();
			break;

		case R.id.publish:

			String inviteText = microBlogText.getText().toString();
			// Empty text shows a toast and ends the click without sharing.
			if (StringUtils.isEmpty(inviteText)) {
				CommonUtil.toast(this, R.string.no_invite_text);
				break;
			}

			// The image is copied to disk once and reused on later publishes while the file
			// exists.
			String inviteImg = FileUtils.APP_BASE_PATH + "/invite.jpg";
			if (!FileUtils.isFile(inviteImg)) {
				InputStream is = null;
				boolean createFile = false;
				try {
					is = getAssets().open("micro_blog_attach.jpg");
					
					byte[] bytes = toByteArray(is);
					// inviteImg is replaced with the path returned by saveFile.
					inviteImg = FileUtils.saveFile(bytes, FileUtils.APP_BASE_PATH, "invite.jpg");
					createFile = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// without the attached image nothing is shared
					if (!createFile) {
						// This break leaves the whole switch, so a failed copy ends the publish
						// with no toast.
						break;
					}
				}
			}

			boolean sinaInvite = weiboShareOnOff.isChecked();
			boolean tencentInvite = tencentWeiboShareOnOff.isChecked();

			// With neither box checked nothing is shared and the screen stays open.
			if (!sinaInvite && !tencentInvite) {
				CommonUtil.toast(this, R.string.no_invite_platform);
				return;
			}

			if (sinaInvite) {
				WeiboAssistant sa = shareUtil.getAssistant(1, this);
				shareUtil.shareInfo(sa, inviteImg, inviteText);
			}

			if (tencentInvite) {
				WeiboAssistant tencent = shareUtil.getAssistant(5, this);
				shareUtil.shareInfo(tencent, inviteText, inviteImg);
			}

			// Leaves right after the share requests; their results are not waited for here.
			goBack();

			break;

		case R.id.sinaWeiboTxt:
		case R.id.weiboShareOnOff:
			WeiboAssistant wa = shareUtil.getAssistant(1, this);

			// Acts only when the click left the box checked and its assistant is not authorized;
			// unchecking, or checking an authorized assistant, needs nothing more.
			if (weiboShareOnOff.isChecked() && !wa.isAuthorizeAction()) {
				// The box stays unchecked until onComplete, so a checked box means the assistant
				// is authorized.
				weiboShareOnOff.setChecked(false);

				shareUtil.authorize(wa, new AuthorizeListener() {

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

			break;

		case R.id.tencentWeiboTxt:
		case R.id.tencentWeiboShareOnOff:
			// Same rule as assistant 1, using the assistant stored in onCreate instead of fetching
			// it again.
			if (tencentWeiboShareOnOff.isChecked()
					&& !tencentWeiboAssistant.isAuthorizeAction()) {
				tencentWeiboShareOnOff.setChecked(false);

				shareUtil.authorize(tencentWeiboAssistant,
						new AuthorizeListener() {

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
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Recomputed from the whole field each time, so 12 characters show 128, whether they were
		// typed or pasted.
		int len = microBlogText.length();
		fontLengthTip.setText(String.valueOf(MICRO_BLOG_MAX_LENGTH - len));
	}

}
