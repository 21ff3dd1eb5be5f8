/*
 * Lets a signed-in user edit their profile: avatar, name, sex, text signature, birthday, hobby and
 * a recorded audio signature. The screen starts from a TM_User passed in the launching intent and
 * fills its views in initUserInfo. Once the service is bound, it may refetch that user and refill
 * the views through userInfoHanlder. Edits are tracked by the headIsChange and audioIsChange flags
 * and by comparing the fields with userInfo in isTextChanged and isNameChanged. On submit,
 * saveUserInfo uploads the avatar, then the audio, then the name, then the other fields on a
 * worker thread, folding each success into userInfo. backNow returns the resulting userInfo to the
 * caller as a RESULT_OK extra.
 */
package com.bravifen.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload.Type;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the single click listener for every tappable view and dispatches on the view id in
 * onClick.
 */
public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The same key is used to read the starting user in onCreate and to hand the updated user back
	 * in backNow.
	 */
	public final static String INTENT_USER_INFO = "INTENT_USER_INFO";

	/**
	 * Read with getBoolean, so a missing extra means false, and bindServiceSuccess then refetches
	 * the user from the service.
	 */
	public final static String INTENT_LOADED_FROM_SERVER = "INTENT_NEED_RELOAD_FROM_SERVER";

	/**
	 * Baseline the change checks compare against; replaced by the refetch thread, by the audio
	 * delete thread and step by step during a save.
	 */
	private TM_User userInfo;

	private boolean loadedFromServer;

	private Intent intent;

	/**
	 * Set when a new avatar image arrives from the gallery or camera; cleared by the save thread
	 * after the upload attempt.
	 */
	private boolean headIsChange = false;

	/**
	 * Set after a new recording; cleared by a save or by deleting the audio signature.
	 */
	private boolean audioIsChange = false;

	private View goBack;

	private ImageView userHeadImage;

	private TextView itemAudioSignatureTipTxt;

	private EditText userNameValue;

	private View userSexMale;

	private View userSexFemale;

	private View userSexNone;

	private EditText userSignatureValue;

	private RoundProgressBar userAudioRoundBar;

	private TextView userBirthdayValue;

	private EditText userHobbyValue;

	private View cancel;

	private View submit;

	/**
	 * Background color that marks which of the three sex options is selected.
	 */
	private int colorCCCCCC;

	private CameraTool cameraTool;

	/**
	 * Encoded bytes of the pending avatar image; uploaded and cached by saveUserInfo.
	 */
	private byte[] headbytes;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_DATEPICKER = 1;

	private final int DIALOG_DELETE_RECORD = 2;

	private final int DIALOG_CONFIRM_EXIT = 3;

	/**
	 * Raw sex number; compared with getFSex().getNumber() and turned back into a TM_Sex with
	 * valueOf when saving.
	 */
	private int userSexValue;

	/**
	 * Local file of the audio signature; null until a recording, a cached file or a download
	 * supplies one.
	 */
	private String userAudioSignaturePath = null;

	/**
	 * Whether playback is wanted; the download thread plays only if this is still true when the
	 * bytes are ready.
	 */
	private boolean userAudioPlaying = false;

	/**
	 * Birthday in milliseconds; zero or less means unset, so the label stays empty and the picker
	 * opens at today.
	 */
	private long birthday;

	/**
	 * Built on the first avatar tap and shown again on later taps.
	 */
	private Dialog alertDialog;

	/**
	 * False only between starting a camera capture and its result, which routes that result to
	 * cameraTool.
	 */
	private boolean isAlreadyCrop = true;

	/**
	 * Obtained lazily on the first playback request.
	 */
	private AudioTool audioTool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_info_edit);
		super.onCreate(savedInstanceState);
		intent = getIntent();
		Bundle b = intent.getExtras();
		userInfo = (TM_User) b.get(INTENT_USER_INFO);
		loadedFromServer = b.getBoolean(INTENT_LOADED_FROM_SERVER);
		goBack = findViewById(R.id.goBack);
		userHeadImage = (ImageView) findViewById(R.id.userHeadImage);
		userSignatureValue = (EditText) findViewById(R.id.userSignatureValue);
		itemAudioSignatureTipTxt = (TextView) findViewById(R.id.itemAudioSignatureTipTxt);
		userAudioRoundBar = (RoundProgressBar) findViewById(R.id.userAudioRoundBar);
		userNameValue = (EditText) findViewById(R.id.userNameValue);
		userSexMale = findViewById(R.id.userSexMale);
		userSexFemale = findViewById(R.id.userSexFemale);
		userSexNone = findViewById(R.id.userSexNone);
		userBirthdayValue = (TextView) findViewById(R.id.userBirthdayValue);
		userHobbyValue = (EditText) findViewById(R.id.userHobbyValue);
		cancel = findViewById(R.id.cancel);
		submit = findViewById(R.id.submit);
		goBack.setOnClickListener(this);
		userHeadImage.setOnClickListener(this);
		itemAudioSignatureTipTxt.setOnClickListener(this);
		userAudioRoundBar.setOnClickListener(this);
		userSexMale.setOnClickListener(this);
		userSexFemale.setOnClickListener(this);
		userSexNone.setOnClickListener(this);
		userBirthdayValue.setOnClickListener(this);
		cancel.setOnClickListener(this);
		submit.setOnClickListener(this);
		colorCCCCCC = getResources().getColor(R.color._CCCCCC);
		initUserInfo();
	}

	@Override
	protected boolean mustLogin() {
		return true;
	}

	/**
	 * Copies userInfo into the views and does nothing when it is null. It runs again through
	 * INIT_USER after a refetch, so every branch sets both states of a view.
	 */
	private void initUserInfo() {

		if (userInfo != null) {

			String avatarId = userInfo.getFAvatarFid();
			if (StringUtils.isNotEmpty(avatarId)) {
				long userId = userInfo.getFUid();
				// Avatar bytes cached on disk under the user id are shown at once. Otherwise a
				// default head is chosen by sex and name while getUserHeadIcon fetches the real
				// one.
				byte[] headBytes = FileUtils.getBytes(String.valueOf(userId), 8);
				if (headBytes != null && headBytes.length > 0) {
					// The image goes in as the background and the foreground is cleared, so the
					// default head does not cover it.
					userHeadImage.setBackgroundDrawable(ImageUtil.getDrawable(headBytes));
					userHeadImage.setImageDrawable(null);
				}
				else {
					userHeadImage.setImageResource(ImageUtil.randomHeadBySex(userInfo.getFSex(), userInfo.getFName()));
					getUserHeadIcon(userId, avatarId);
				}
			}
			else {
				userHeadImage.setImageResource(ImageUtil.randomHeadBySex(userInfo.getFSex(), userInfo.getFName()));
			}

			userSignatureValue.setText(userInfo.getFSignature());
			String userName = userInfo.getFName();
			// A name that fails checkUserName is shown only as a hint. An empty field then counts
			// as that hint in isNameChanged and saveUserInfo, so leaving it alone is not a change.
			if (StringUtils.checkUserName(userName)) {
				userNameValue.setText(userName);
			}
			else {
				userNameValue.setHint(userName);
			}
			birthday = userInfo.getFBirthday();
			if (birthday > 0) {
				userBirthdayValue.setText(TimeUtil.formatBirthday(birthday));
			}
			userHobbyValue.setText(userInfo.getFInterest());

			// An empty audio id shows the record state. Otherwise the screen shows the play state
			// and reuses a local file if one was saved earlier.
			String audioSign = userInfo.getFAuidoFid();
			if (StringUtils.isEmpty(audioSign)) {
				userAudioRoundBar.setBackgroundResource(R.drawable.icon_record);
				itemAudioSignatureTipTxt.setText(R.string.add_audio_signature);
			}
			else {
				userAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
				itemAudioSignatureTipTxt.setText(R.string.delete_audio_signature);
				String userId = String.valueOf(userInfo.getFUid());
				if (FileUtils.hasFile(userId, 2)) {
					userAudioSignaturePath = FileUtils.getFilePath(userId, 2);
				}
			}

			// Highlights one option. A sex outside these three highlights none, but its number
			// still lands in userSexValue.
			TM_Sex sex = userInfo.getFSex();
			if (sex == TM_Sex.Male) {
				userSexMale.setBackgroundColor(colorCCCCCC);
				userSexFemale.setBackgroundDrawable(null);
				userSexNone.setBackgroundDrawable(null);
			}
			else if (sex == TM_Sex.Female) {
				userSexMale.setBackgroundDrawable(null);
				userSexFemale.setBackgroundColor(colorCCCCCC);
				userSexNone.setBackgroundDrawable(null);
			}
			else if (sex == TM_Sex.None) {
				userSexMale.setBackgroundDrawable(null);
				userSexFemale.setBackgroundDrawable(null);
				userSexNone.setBackgroundColor(colorCCCCCC);
			}
			userSexValue = sex.getNumber();

		}

	}

	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// Fresh data is fetched from the server only when the profile has not loaded it already.
		if (!loadedFromServer) {
			getUserInfo();
		}
	}

	/**
	 * Loads the avatar through the shared AsyncPayloadUtil using this activity's service. The
	 * callback replaces the default head only with non-empty bytes.
	 */
	private void getUserHeadIcon(final long userId, String avatarId) {
		AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
		asyncPayloadUtil.setService(service);
		asyncPayloadUtil.loadHeadIconByUserId(userId, avatarId, null, new AsyncPayloadUtil.UserHeadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes, long userId, Object extraData) {
				if (bytes != null && bytes.length > 0) {
					userHeadImage.setBackgroundDrawable(ImageUtil.getDrawable(bytes));
					userHeadImage.setImageDrawable(null);
				}
			}
		});
	}

	/**
	 * On a background thread, replaces userInfo with the server copy and posts INIT_USER so the
	 * views refill on the main thread. When there is no connection or a null result, the intent
	 * data stays.
	 */
	private void getUserInfo() {
		// 获取最新的用户信息
		new Thread() {
			@Override
			public void run() {
				if (isServerConnected()) {
					TM_User user = service.getUserInfo(userInfo.getFUid());
					if (user != null) {
						userInfo = user;
						userInfoHanlder.sendEmptyMessage(INIT_USER);
					}
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1 || isAlreadyCrop) {
				boolean fileError = false;
				if (data != null) {

					Bundle dataBundleimg = data.getExtras();
					if (dataBundleimg != null) {
						// Filled because the chooser intent asked for return-data.
						Bitmap tempBitmap = (Bitmap) dataBundleimg.getParcelable("data");
						if (tempBitmap != null) {
							headbytes = ImageUtil.getBytes(tempBitmap);
							headIsChange = true;
							userHeadImage.setBackgroundDrawable(new BitmapDrawable(tempBitmap));
							userHeadImage.setImageDrawable(null);
						}
						else {
							fileError = true;
						}
					}
					else {
						fileError = true;
					}
				}
				else {
					fileError = true;
				}
				if (fileError) {
					CommonUtil.toast(this, R.string.file_load_error, Toast.LENGTH_LONG);
				}
			}
			else if (cameraTool != null) {
				// Camera results are handed to cameraTool. After that, isAlreadyCrop is true
				// again, so a later OK result takes the inline-bitmap branch above. Only request
				// code REQUEST_CAPTURE_IMAGE is read here, from the tool's cache path.
				cameraTool.onActivityResult(requestCode, resultCode, data);
				isAlreadyCrop = true;
				if (requestCode == CameraTool.REQUEST_CAPTURE_IMAGE) {
					String path = cameraTool.getCachePath();
					if (path != null) {
						// The camera image is read back from the file the tool cached, not from
						// the intent.
						headbytes = ImageUtil.getBytes(new File(path));
						headIsChange = true;
						Bitmap tempBitmap = ImageUtil.getBitmap(headbytes);
						userHeadImage.setBackgroundDrawable(new BitmapDrawable(tempBitmap));
						userHeadImage.setImageDrawable(null);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void recordAudioSuccess(String audioPath) {
		super.recordAudioSuccess(audioPath);
		userAudioSignaturePath = audioPath;
		userAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
		itemAudioSignatureTipTxt.setText(R.string.delete_audio_signature);
		audioIsChange = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both back controls go through goBack, which asks for confirmation when something
		// changed.
		case R.id.goBack:
		case R.id.cancel:
			goBack();
			break;
		case R.id.userHeadImage:
			// List item 0 opens the gallery picker and item 1 opens the camera.
			if (alertDialog == null) {
				alertDialog = TalpicAlertUtil.showAlert(this, getString(R.string.user_info_change_head),
						getResources().getStringArray(R.array.image_choice), null, new TalpicAlertUtil.OnAlertItemClick() {
							@Override
							public void onClick(int whichButton) {
								switch (whichButton) {
								case 0:
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");
									// These extras ask the picker for a square 62 by 62 crop
									// returned inline, which onActivityResult reads from "data".
									intent.putExtra("crop", "true");
									// 图片的尺寸
									intent.putExtra("aspectX", 1);
									intent.putExtra("aspectY", 1);
									intent.putExtra("outputX", 62);
									intent.putExtra("outputY", 62);
									intent.putExtra("return-data", true);
									// Request code 1 is the one onActivityResult checks for the
									// gallery path.
									startActivityForResult(Intent.createChooser(intent,
											getString(R.string.pic_chooser_title)), 1);
									break;
								case 1:
									if (cameraTool == null) {
										cameraTool = new CameraTool(EditUserInfoActivity.this);
									}
									cameraTool.setCache(false);
									cameraTool.setCrop(true);
									// Makes the next OK result go to the cameraTool branch of
									// onActivityResult.
									isAlreadyCrop = false;
									cameraTool.takePicture();
									break;
								default:
								}
							}
						});
			}
			else {
				alertDialog.show();
			}
			break;
		case R.id.itemAudioSignatureTipTxt: {
			// With no server audio id and no local file, the tap records. Otherwise it offers to
			// delete the current signature.
			if (StringUtils.isEmpty(userInfo.getFAuidoFid()) && StringUtils.isEmpty(userAudioSignaturePath)) {
				showRecordDialog();
			}
			else {
				showDialog(DIALOG_DELETE_RECORD);
			}
		}
			break;
		case R.id.userAudioRoundBar:
			if (StringUtils.isEmpty(userInfo.getFAuidoFid()) && StringUtils.isEmpty(userAudioSignaturePath)) {
				showRecordDialog();
			}
			else {
				// The listener is attached once. When playback ends or stops, it clears the
				// playing flag and restores the play icon.
				if (audioTool == null) {
					audioTool = getAudioTool();
					audioTool.setOnStateChangedListener(new OnStateChangedListener() {

						@Override
						public void onStateChanged(int state) {
							if (state == PLAY_OVER || state == PLAY_STOP) {
								userAudioPlaying = false;
								userAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
							}
						}

						@Override
						public void onError(int error) {

						}
					});
				}
				// The server audio id is used only if playOrPauseAudio has to download the file.
				playOrPauseAudio(userInfo.getFAuidoFid());
			}
			break;
		case R.id.userBirthdayValue:
			showDialog(DIALOG_DATEPICKER);
			break;
		case R.id.userSexMale:
			userSexMale.setBackgroundColor(colorCCCCCC);
			userSexFemale.setBackgroundDrawable(null);
			userSexNone.setBackgroundDrawable(null);
			// Numbers mirror what initUserInfo takes from getFSex().getNumber() for the matching
			// option.
			userSexValue = 1;
			break;
		case R.id.userSexFemale:
			userSexMale.setBackgroundDrawable(null);
			userSexFemale.setBackgroundColor(colorCCCCCC);
			userSexNone.setBackgroundDrawable(null);
			userSexValue = 2;
			break;
		case R.id.userSexNone:
			userSexMale.setBackgroundDrawable(null);
			userSexFemale.setBackgroundDrawable(null);
			userSexNone.setBackgroundColor(colorCCCCCC);
			userSexValue = 0;
			break;
		case R.id.submit:
			// Saves only when something differs from userInfo; otherwise it returns at once with
			// the current data.
			if (headIsChange || audioIsChange || isTextChanged() || isNameChanged()) {
				CommonUtil.closeKeyboard(this);
				saveUserInfo();
			}
			else {
				backNow();
			}
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATEPICKER: {
			Date bir;
			if (birthday > 0) {
				bir = new Date(birthday);
			}
			else {
				bir = new Date();
			}
			dialog = new DatePickerDialog(EditUserInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Example: year 2000, monthOfYear 0, dayOfMonth 5 shows "2000 / 01 / 05"; the
					// picker's month is zero-based, hence the +1 for display.
					String yearStr = String.format("%02d", year);
					String monthStr = String.format("%02d", (monthOfYear + 1));
					String dayStr = String.format("%02d", dayOfMonth);
					userBirthdayValue.setText(new StringBuffer(yearStr).append(" / ").append(monthStr).append(" / ")
							.append(dayStr).toString());
					// Starts from now, so the stored value carries the current time of day;
					// setYear takes years since 1900.
					Date date = new Date();
					date.setYear(year - 1900);
					date.setMonth(monthOfYear);
					date.setDate(dayOfMonth);
					birthday = date.getTime();
				}
			}, bir.getYear() + 1900, bir.getMonth(), bir.getDate());
		}
			break;
		case DIALOG_DELETE_RECORD: {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.user_info_delete_audio_signature)
					.setTitle(R.string.tip).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stops playback and removes the local file first. A signature known
							// to the server is then removed there on a worker thread, and the UI
							// resets only after that succeeds.
							if (audioTool != null) {
								audioTool.stopMedia();
							}
							userAudioRoundBar.stop();
							if (StringUtils.isNotEmpty(userAudioSignaturePath)) {
								FileUtils.deleteFile(userAudioSignaturePath);
							}
							final String userAudioPayloadId = userInfo.getFAuidoFid();
							if (StringUtils.isNotEmpty(userAudioPayloadId)) {
								new Thread() {
									@Override
									public void run() {
										if (isServerConnected()) {
											boolean removeSuccess = service.removeUserAudio(userAudioPayloadId);
											// Cleared once the server call has run, whether or not
											// it succeeded.
											audioIsChange = false;
											if (removeSuccess) {
												// On success, the id is cleared in userInfo and both
												// the database copy and the saved file are removed,
												// so no stale audio is replayed.
												TM_User.Builder userBuilder = TM_User.newBuilder(userInfo);
												userBuilder.setFAuidoFid("");
												userInfo = userBuilder.build();
												TalpicDataDAOImpl.getInstance(EditUserInfoActivity.this).deleteData(
														String.valueOf(userInfo.getFUid()),
														9);
												FileUtils
														.deleteFile(FileUtils.getFilePath(String.valueOf(userInfo
																.getFUid()), 2));
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														removeUserAudioState();
													}
												});
											}
										}
									}
								}.start();
							}
							else {
								// A recording never uploaded has nothing on the server, so the
								// state resets at once.
								removeUserAudioState();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		}
			break;
		case DIALOG_CONFIRM_EXIT: {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.user_info_has_change).setTitle(R.string.tip)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming discards the unsaved edits and returns the last saved
							// userInfo.
							backNow();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		}
			break;
		}
		return dialog;
	}

	/**
	 * Puts the audio controls back into the no-signature state and forgets the local path.
	 */
	private void removeUserAudioState() {
		userAudioPlaying = false;
		userAudioSignaturePath = null;
		userAudioRoundBar.setBackgroundResource(R.drawable.icon_record);
		itemAudioSignatureTipTxt.setText(R.string.add_audio_signature);
		audioIsChange = false;
	}

	/**
	 * Returns false only when sex, birthday, trimmed signature and trimmed hobby all equal
	 * userInfo. A stored signature "hi " against the field's "hi" counts as changed.
	 */
	private boolean isTextChanged() {
		String signatureStr = userSignatureValue.getText().toString().trim();
		String hobbyStr = userHobbyValue.getText().toString().trim();
		int defaultSex = userInfo.getFSex().getNumber();
		if (defaultSex == userSexValue) {
			long defaultBirthday = userInfo.getFBirthday();
			if (defaultBirthday == birthday) {
				String defaultSignature = userInfo.getFSignature();
				if (signatureStr.equals(defaultSignature)) {
					String defaultHobby = userInfo.getFInterest();
					if (hobbyStr.equals(defaultHobby)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * An empty field falls back to its hint. Example: the hint holds the stored name and the field
	 * is empty, so the names match and this returns false.
	 */
	private boolean isNameChanged() {
		String nameStr = userNameValue.getText().toString().trim();
		if (StringUtils.isEmpty(nameStr)) {
			CharSequence userNameHint = userNameValue.getHint();
			if (userNameHint != null) {
				nameStr = userNameHint.toString().trim();
			}
		}
		String defaultName = userInfo.getFName();
		if (nameStr.equals(defaultName)) {
			return false;
		}
		return true;
	}

	/**
	 * Branches on the progress bar status. Status 0 or 5 starts playback, 2 or 4 pauses it, and 3
	 * resumes it. Starting needs a server connection even when a local file exists.
	 */
	private void playOrPauseAudio(String userAudioPayloadId) {
		if (userAudioRoundBar.getStatus() == 0
				|| userAudioRoundBar.getStatus() == 5) {
			if (isServerConnected()) {
				userAudioPlaying = true;
				if (StringUtils.isNotEmpty(userAudioSignaturePath)) {
					// A file with no measurable length is not played, and the controls are reset
					// instead.
					int times = CameraTool.timeOfVoice(userAudioSignaturePath);
					if (times > 0) {
						userAudioRoundBar.play(times);
						audioTool.playMedia(userAudioSignaturePath);
					}
					else {
						userAudioPlaying = false;
						audioTool.stopMedia();
						userAudioRoundBar.stop();
					}
				}
				else {
					// Without a local file, the bar shows loading while GetSaveAndPlayAudio
					// fetches and then plays.
					userAudioRoundBar.waitLoad();
					new GetSaveAndPlayAudio(userAudioPayloadId).start();
				}
			}
		}
		else if (userAudioRoundBar.getStatus() == 2
				|| userAudioRoundBar.getStatus() == 4) {
			audioTool.pauseMedia();
			userAudioPlaying = false;
			userAudioRoundBar.pause();
		}
		else if (userAudioRoundBar.getStatus() == 3) {
			userAudioPlaying = true;
			audioTool.playMedia(userAudioSignaturePath);
			userAudioRoundBar.reStart();
		}
	}

	/**
	 * Finds the audio by looking, in order, at the known path, a saved file, the database cache
	 * and then the service. It writes the bytes to a file and plays them only if playback is still
	 * wanted.
	 */
	private class GetSaveAndPlayAudio extends Thread {

		private String audioPayloadId;

		public GetSaveAndPlayAudio(String audioPayloadId) {
			this.audioPayloadId = audioPayloadId;
		}

		@Override
		public void run() {
			// 因为可能之前下载和播放过，所以这里先判断下是否已经下载
			String userId = String.valueOf(userInfo.getFUid());
			if (StringUtils.isEmpty(userAudioSignaturePath)) {
				// 此处再次判断当前的文件是否存在，文件存在的情况下，肯定是上面运行前未获取到文件绝对路径造成的，从而再次生成文件路径
				if (FileUtils.hasFile(userId, 2)) {
					userAudioSignaturePath = FileUtils.getFilePath(userId, 2);
				}
			}
			if (StringUtils.isEmpty(userAudioSignaturePath)) {
				byte[] bytes = null;
				TalpicData tData = TalpicDataDAOImpl.getInstance(EditUserInfoActivity.this).getData(userId,
						9);
				// Cached bytes skip the network. Downloaded non-empty bytes are cached with the
				// current time for later use.
				if (tData != null) {
					bytes = tData.getData();
				}
				else {
					tip(1);
					bytes = service.getFile(1, audioPayloadId);
					if (bytes != null && bytes.length > 0) {
						TalpicDataDAOImpl.getInstance(EditUserInfoActivity.this).updateData(userId,
								9, bytes, System.currentTimeMillis());
					}
				}
				// tip is called with a different code before the download, on empty bytes and on a
				// failed file write.
				if (bytes == null || bytes.length == 0) {
					tip(2);
				}
				else {
					try {
						userAudioSignaturePath = FileUtils.saveFile(bytes, userId, 2);
					}
					catch (IOException e) {
						tip(3);
					}
				}
			}
			// A pause or stop during the download clears userAudioPlaying, so the file is kept but
			// not played.
			if (StringUtils.isNotEmpty(userAudioSignaturePath) && userAudioPlaying) {
				int times = CameraTool.timeOfVoice(userAudioSignaturePath);
				if (times > 0) {
					userAudioRoundBar.play(times);
					audioTool.playMedia(userAudioSignaturePath);
				}
				else {
					userAudioPlaying = false;
					audioTool.stopMedia();
					userAudioRoundBar.stop();
				}
			}
			else {
				userAudioPlaying = false;
				audioTool.stopMedia();
				userAudioRoundBar.stop();
			}
		}
	}

	/**
	 * Message codes that worker threads send to userInfoHanlder so the view work runs on the main
	 * thread.
	 */
	private final int INIT_USER = 1;

	private final int INIT_HEAD = 2;

	private final int USER_INFO_SAVE_SUCCESS = 3;

	private final int USER_INFO_SAVE_FAILED = 4;

	private final int USER_NAME_HAS_EXIST = 5;

	private final int CLOSE_PROGRESS_DIALOG = 6;

	/**
	 * Created on the first save and shown again on later ones.
	 */
	private ProgressDialog pDialog = null;;

	/**
	 * Created with the activity, so it handles messages on the main looper. Each save outcome
	 * dismisses the progress dialog, and only success leaves the screen.
	 */
	private Handler userInfoHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_USER:
				initUserInfo();
				break;
			case INIT_HEAD:
				if (headbytes != null && headbytes.length > 0) {
					userHeadImage.setBackgroundDrawable(new BitmapDrawable(ImageUtil.getBitmap(headbytes)));
					userHeadImage.setImageDrawable(null);
				}
				else {
					userHeadImage.setImageResource(ImageUtil.randomHeadBySex(
							userInfo.getFSex(), userInfo.getFName()));
				}
				break;
			case USER_INFO_SAVE_SUCCESS:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				CommonUtil.toast(EditUserInfoActivity.this, R.string.user_info_save_success, Toast.LENGTH_LONG);
				backNow();
				break;
			case USER_INFO_SAVE_FAILED:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				CommonUtil.toast(EditUserInfoActivity.this, R.string.user_info_save_failed, Toast.LENGTH_LONG);
				break;
			case USER_NAME_HAS_EXIST:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				CommonUtil.toast(EditUserInfoActivity.this, R.string.user_name_already_exist, Toast.LENGTH_LONG);
				break;
			case CLOSE_PROGRESS_DIALOG:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Checks the name in this order: empty, then checkUserName, then length from 4 to 16. For
	 * example, "abc" fails the length check. Only a valid name starts the save thread.
	 */
	private void saveUserInfo() {

		String userName = userNameValue.getText().toString().trim();
		final String signatureStr = userSignatureValue.getText().toString().trim();
		final String hobbyStr = userHobbyValue.getText().toString().trim();

		if (StringUtils.isEmpty(userName)) {
			CharSequence userNameHint = userNameValue.getHint();
			if (userNameHint != null) {
				userName = userNameHint.toString().trim();
			}
		}

		final String nameStr = userName;

		if (StringUtils.isEmpty(nameStr)) {
			CommonUtil.toast(EditUserInfoActivity.this, R.string.user_name_empty_error);
		}
		else if (!StringUtils.checkUserName(nameStr)) {
			CommonUtil.toast(EditUserInfoActivity.this, R.string.user_name_style_error);
		}
		else if (nameStr.length() < 4
				|| nameStr.length() > 16) {
			CommonUtil.toast(EditUserInfoActivity.this, R.string.user_name_length_error);
		}
		else {

			// Cancelable, so the user can dismiss it while the thread keeps running.
			if (pDialog == null) {
				pDialog = ProgressDialog.show(this, getString(R.string.tip), getString(R.string.save_user_info_ing));
				pDialog.setCancelable(true);
			}
			if (!pDialog.isShowing()) {
				pDialog.show();
			}

			new Thread() {
				@Override
				public void run() {
					// Without a connection, the dialog just closes, with no toast and nothing
					// saved.
					if (!isServerConnected()) {
						userInfoHanlder.sendEmptyMessage(CLOSE_PROGRESS_DIALOG);
					}
					else {
						// 先保存头像
						TM_User.Builder userBuilder = TM_User.newBuilder(userInfo);
						String avatarId = userInfo.getFAvatarFid();

						if (headIsChange) {
							TM_Payload.Builder headPayload = TM_Payload.newBuilder();
							headPayload.setFData(ByteString.copyFrom(headbytes));
							headPayload.setFSize(headbytes.length);
							headPayload.setFType(Type.Image);
							Bitmap bitmap = ImageUtil.getBitmap(headbytes);
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							// Packs width into the high 16 bits and height into the low 16 bits. A
							// 62 by 62 image gives 62 << 16 | 62 = 4063294.
							headPayload.setFDimension((w << 16 & 0xFFFF0000) | (h & 0xFFFF));
							bitmap.recycle();
							// An empty id leaves the old avatar in userInfo, but headIsChange is
							// still cleared below.
							avatarId = service.setUserAvatar(headPayload.build());
							if (StringUtils.isNotEmpty(avatarId)) {
								userBuilder.setFAvatarFid(avatarId);
								userInfo = userBuilder.build();
								if (headbytes != null && headbytes.length > 0) {
									TalpicDataDAOImpl.getInstance(EditUserInfoActivity.this).updateData(
											String.valueOf(userInfo.getFUid()), 8,
											headbytes, System.currentTimeMillis());
									try {
										FileUtils.saveFile(headbytes, String.valueOf(userInfo.getFUid()),
												8);
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							headIsChange = false;
						}

						String audioSign = userInfo.getFAuidoFid();

						if (audioIsChange) {
							if (StringUtils.isNotEmpty(userAudioSignaturePath)) {
								byte[] audiobytes = ImageUtil.getBytes(new File(userAudioSignaturePath));
								TM_Payload.Builder audioPayload = TM_Payload.newBuilder();
								audioPayload.setFData(ByteString.copyFrom(audiobytes));
								audioPayload.setFSize(audiobytes.length);
								audioPayload.setFType(Type.Audio);
								// For audio, the dimension field carries the duration from
								// timeOfVoice.
								audioPayload.setFDimension(CameraTool.timeOfVoice(userAudioSignaturePath));
								audioSign = service.setUserAudio(audioPayload.build());
								if (StringUtils.isNotEmpty(audioSign)) {
									userBuilder.setFAuidoFid(audioSign);
									userInfo = userBuilder.build();
									if (audiobytes != null && audiobytes.length > 0) {
										TalpicDataDAOImpl.getInstance(EditUserInfoActivity.this).updateData(
												String.valueOf(userInfo.getFUid()), 9,
												audiobytes, System.currentTimeMillis());
										try {
											userAudioSignaturePath = FileUtils.saveFile(audiobytes,
													String.valueOf(userInfo.getFUid()), 2);
										}
										catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
							audioIsChange = false;
						}

						// Compared against userInfo, which already holds any avatar or audio saved
						// above.
						if (isNameChanged()) {
							TM_Result_Code code = service.setUserName(nameStr, nameStr);
							// KEY_DUPLICATE posts its own message. Other failures post the save failure.
							if (code != TM_Result_Code.SUCCESS) {
								// Keeps the avatar and audio saved so far in userInfo before
								// stopping. The text fields are not sent.
								userInfo = userBuilder.build();
								if (code == TM_Result_Code.KEY_DUPLICATE) {
									userInfoHanlder.sendEmptyMessage(USER_NAME_HAS_EXIST);
								}
								else {
									userInfoHanlder.sendEmptyMessage(USER_INFO_SAVE_FAILED);
								}
								return;
							}
							userBuilder.setFName(nameStr);
							userInfo = userBuilder.build();
						}

						if (isTextChanged()) {
							// Sex, signature, birthday and hobby are sent in one call and copied
							// into userInfo only if the call succeeds.
							boolean saveSuccess = service.setUserInfo(TM_Sex.valueOf(userSexValue), signatureStr,
									birthday, hobbyStr);
							if (!saveSuccess) {
								userInfo = userBuilder.build();
								userInfoHanlder.sendEmptyMessage(USER_INFO_SAVE_FAILED);
								return;
							}
							userBuilder.setFBirthday(birthday);
							userBuilder.setFInterest(hobbyStr);
							userBuilder.setFSex(TM_Sex.valueOf(userSexValue));
							userBuilder.setFSignature(signatureStr);
							userInfo = userBuilder.build();
						}
						userInfoHanlder.sendEmptyMessage(USER_INFO_SAVE_SUCCESS);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioTool != null) {
			audioTool.stopMedia();
		}
	}

	@Override
	protected void goBack() {
		if (headIsChange || audioIsChange || isTextChanged() || isNameChanged()) {
			showDialog(DIALOG_CONFIRM_EXIT);
		}
		else {
			backNow();
		}
	}

	/**
	 * Always reports RESULT_OK with the current userInfo, which includes any parts of a save that
	 * succeeded.
	 */
	private void backNow() {
		intent.putExtra(INTENT_USER_INFO, userInfo);
		setResult(RESULT_OK, this.intent);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
