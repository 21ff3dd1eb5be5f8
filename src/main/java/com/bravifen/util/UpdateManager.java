/*
 * Keeps one app-wide manager that can offer an update through checkUpdateInfo once init has given
 * it an activity and setRemoteVersion the server's Version. Choosing update opens a progress
 * dialog and starts a thread that downloads the APK into the cache folder. That thread posts each
 * new percentage, and then the outcome, to the main thread. The main thread closes the dialog and
 * either opens the package installer or shows a failure toast. The cancel button only raises a
 * flag that the download loop checks between reads.
 */
package com.bravifen.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.model.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers the server's newest version: update downloads the APK with a progress bar and starts its
 * install; ignore stores the version as IGNORE_VERSION_CODE, which BaseActivity skips from then on.
 * A forced update has no ignore and cannot be dismissed.
 */
public class UpdateManager {

	private static final String APK_NAME = "talpic_update.apk";

	private static UpdateManager instance = null;

	private BaseActivity mActivity;
	private Version remoteVersion;
	/**
	 * Bound to the main looper, so every post from the download thread runs on the UI thread,
	 * where the views live.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Dialog downloadDialog;
	private ProgressBar progressBar;
	private TextView progressTxt;
	/**
	 * Set on the UI thread by the cancel button and read by the download thread, hence volatile.
	 */
	private volatile boolean cancelDownload;

	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	private UpdateManager() {
	}

	public void init(BaseActivity activity) {
		this.mActivity = activity;
	}

	public void setRemoteVersion(Version version) {
		this.remoteVersion = version;
	}

	/**
	 * Shows the update dialog when the remote version is newer than the installed one.
	 */
	public void checkUpdateInfo() {
		// Nothing is offered before init or setRemoteVersion, when the remote number is not above
		// the installed version code, or when there is no URL to fetch.
		if (mActivity == null || remoteVersion == null
				|| remoteVersion.getVersionNumber() <= CommonUtil.getAppVersionCode(mActivity)
				|| StringUtils.isEmpty(remoteVersion.getUpdateUrl())) {
			return;
		}
		// Captured so the buttons keep using this version even if setRemoteVersion replaces the
		// field while the dialog is open.
		final Version version = remoteVersion;
		StringBuilder message = new StringBuilder(mActivity.getString(R.string.update_to_version,
				version.getVersionString()));
		if (StringUtils.isNotEmpty(version.getExtraString())) {
			message.append("\n").append(version.getExtraString());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.new_version)
				.setMessage(message).setCancelable(!version.isForciblyUpdate())
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog(version);
					}
				});
		if (!version.isForciblyUpdate()) {
			builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mActivity.getGlobal().setSetting("IGNORE_VERSION_CODE",
							String.valueOf(version.getVersionNumber()));
					CommonUtil.toast(mActivity, R.string.ignore_version_tip);
				}
			});
		}
		builder.show();
	}

	private void showDownloadDialog(final Version version) {
		View view = View.inflate(mActivity, R.layout.update_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressTxt = (TextView) view.findViewById(R.id.updateTxt);
		progressBar.setMax(100);
		// Reset here because the manager is shared, so a cancel from an earlier download does not
		// stop this one.
		cancelDownload = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.update_ing)
				.setView(view).setCancelable(false);
		if (!version.isForciblyUpdate()) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload = true;
				}
			});
		}
		downloadDialog = builder.show();
		new Thread("Download_Apk_Thread") {
			public void run() {
				downloadApk(version.getUpdateUrl());
			}
		}.start();
	}

	/**
	 * Runs on its own thread; progress, the install and errors are handed to the UI thread.
	 */
	private void downloadApk(String url) {
		File apk = new File(FileUtils.CACHE_PATH, APK_NAME);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		boolean done = false;
		try {
			apk.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// -1 when the server sends no length; progress then stays at 0% until the download
			// ends.
			long total = conn.getContentLength();
			is = conn.getInputStream();
			os = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long count = 0;
			int lastPercent = -1;
			int len;
			while (!cancelDownload && (len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				count += len;
				// Long arithmetic avoids overflow: 2,500,000 of 5,000,000 bytes gives 250,000,000
				// / 5,000,000 = 50.
				int percent = total > 0 ? (int) (count * 100 / total) : 0;
				// Posting only when the whole percentage changes keeps the UI updates to at most
				// 101 when the length is known.
				if (percent != lastPercent) {
					lastPercent = percent;
					showProgress(percent);
				}
			}
			// An IOException skips this line, so done stays false; a cancel ends the loop early
			// and also leaves done false.
			done = !cancelDownload;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Copied into finals for the runnable; cancelled tells a user's cancel apart from a
		// failure, and only a failure gets a toast.
		final boolean success = done;
		final boolean cancelled = cancelDownload;
		handler.post(new Runnable() {
			public void run() {
				// A press of the cancel button has already closed the dialog, hence the check.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
				if (success) {
					installApk(apk);
				} else if (!cancelled) {
					CommonUtil.toast(mActivity, R.string.tip_download_failed);
				}
			}
		});
	}

	private void showProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				progressBar.setProgress(percent);
				progressTxt.setText(percent + "%");
			}
		});
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive type lets the system installer take the downloaded file.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mActivity.startActivity(intent);
		} catch (RuntimeException e) {
			// No installer, or file URIs refused (targetSdk 24 and later).
			e.printStackTrace();
			CommonUtil.toast(mActivity, R.string.tip_file_load_failed);
		}
	}
}
