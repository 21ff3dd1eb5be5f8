/*
 * Runs the screen for editing an item that is already published. It fills a form from the item
 * passed in the launching intent: title, up to three tags, the open switch, location, one audio
 * clip and one picture. The user can change or remove these, and the result is sent to the bound
 * service. initItemInfo finds local copies of the media in the file cache first, then the
 * database, and for the picture the service; the picture load waits for bindServiceSuccess if the
 * service is not bound yet. audioIsChanged and pictureIsChanged let UpdateItemTask upload only
 * edited media and resend the other original payloads. After a successful update the rebuilt item
 * is handed back to the caller with RESULT_OK.
 */
package com.bravifen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.ChooseTagListViewAdapter;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_UpdateItem;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload.Type;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.RoundProgressBar.OnStatusChangeListener;
import com.bravifen.widget.TalpicCheckBox;
import com.bravifen.widget.TalpicLinearLayout;
import com.bravifen.widget.TalpicRelativeLayout;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditItemActivity extends MenuBaseActivity implements OnFocusChangeListener
{
	/**
	 * Extra key under which the caller passes the item to edit, and under which goBackWithResult
	 * puts the updated item back.
	 */
	public static final String	INTENT_ITEM_INFO			= "INTENT_ITEM_INFO";
	public static final String	INTENT_ITEM_INFO_INDEX		= "INTENT_ITEM_INFO_INDEX";

	public static final int		REQUEST_CODE_EDIT_ITEM		= 2;

	/**
	 * Item being edited. After a successful update it is replaced by the rebuilt copy, and that
	 * copy is what goBackWithResult returns.
	 */
	private TM_Item_Info		itemInfo					= null;
	/**
	 * Launching intent, kept so the result can be sent back in the same intent.
	 */
	private Intent				intent						= null;

	/**
	 * Ids of the chosen tags, in display order. It stays null until the item or the user supplies
	 * a tag, and addOrRemoveTag caps it at three. The edit button refuses to submit while it is
	 * null or empty.
	 */
	private List<Integer>		choosedTagList;

	private EditText			publishTitle;

	private TalpicLinearLayout	publishMedia;
	private TalpicRelativeLayout publishTagArea;
	private TextView			tagTxt;
	private TalpicLinearLayout	otherInfoArea;

	private View				recordAudio;
	private RoundProgressBar	publishAudio;
	private View				audioArea;

	private View				pictureArea;
	private ImageView			itemPicture;
	private View				takePicture;

	private View				cancel;
	private View				edit;
	private View				publishOpen;
	private View				locationDividingLine;
	private View				publishLocation;

	private TalpicCheckBox		openSign;
	private TalpicCheckBox		locationSign;
	private TextView			locationTxt;

	/**
	 * Original payloads and location read from the item. A payload is resent unchanged when its
	 * matching changed flag is still false.
	 */
	private TM_Payload			picturePayload				= null;
	private TM_Payload			audioPayload				= null;
	private TM_Geo_Info			geoInfo						= null;

	private FullScreenDialog	tagDialog;
	private ChooseTagListViewAdapter tagListViewAdapter;

	/**
	 * Local media files. audioPath can point at the cached copy of the original clip; deleting
	 * media sets the path to null.
	 */
	private String picturePath;
	private String audioPath;

	/**
	 * Size of the audio and picture slots. The two slots split the screen width evenly.
	 */
	private int pictureAreaWidth;
	private int pictureAreaHeight;

	/**
	 * True while playback is requested. The worker thread checks it before playing, so a pause
	 * made during the download stops the clip from starting.
	 */
	private boolean audioPlaying;
	private AudioTool audioTool;
	/**
	 * Set by a new recording or a deletion, and read by UpdateItemTask to decide between uploading
	 * new bytes and resending the original payload.
	 */
	private boolean audioIsChanged;
	private boolean pictureIsChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.edit_item);
		super.onCreate(savedInstanceState);

		intent = getIntent();
		itemInfo = (TM_Item_Info) intent.getExtras().get(INTENT_ITEM_INFO);

		publishTitle = (EditText) findViewById(R.id.publishTitle);

		publishMedia = (TalpicLinearLayout) findViewById(R.id.publishMedia);
		publishTagArea = (TalpicRelativeLayout) findViewById(R.id.publishTagArea);
		tagTxt = (TextView) findViewById(R.id.tagTxt);
		otherInfoArea = (TalpicLinearLayout) findViewById(R.id.otherInfoArea);

		recordAudio = findViewById(R.id.recordAudio);
		publishAudio = (RoundProgressBar) findViewById(R.id.publishAudio);
		audioArea = findViewById(R.id.audioArea);

		pictureArea = findViewById(R.id.pictureArea);
		itemPicture = (ImageView) findViewById(R.id.itemPicture);
		takePicture = findViewById(R.id.takePicture);

		cancel = findViewById(R.id.cancel);
		edit = findViewById(R.id.edit);
		publishOpen = findViewById(R.id.publishOpen);
		locationDividingLine = findViewById(R.id.locationDividingLine);
		publishLocation = findViewById(R.id.publishLocation);

		openSign = (TalpicCheckBox) findViewById(R.id.openSign);
		locationSign = (TalpicCheckBox) findViewById(R.id.locationSign);
		locationTxt = (TextView) findViewById(R.id.locationTxt);

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The width is half of the screen minus 40dp. For example, on a 1080px screen where
        // dip2px(40) gives 120, (1080 - 120) >> 1 = 480px per slot.
        pictureAreaWidth = (screenWidth - CommonUtil.dip2px(this, 40)) >> 1;
        pictureAreaHeight = CommonUtil.dip2px(this, 100);

        audioArea.getLayoutParams().width = pictureAreaWidth;
        pictureArea.getLayoutParams().width = pictureAreaWidth;
        ViewGroup.LayoutParams l = itemPicture.getLayoutParams();
        l.width = pictureAreaWidth;
        l.height = pictureAreaHeight;

		//绑定监听器
		publishTitle.setOnClickListener(this);
		publishAudio.setOnClickListener(this);
		cancel.setOnClickListener(this);
		edit.setOnClickListener(this);
		publishTagArea.setOnClickListener(this);
		publishOpen.setOnClickListener(this);
		publishLocation.setOnClickListener(this);
		openSign.setOnClickListener(this);
		locationSign.setOnClickListener(this);
		publishTitle.setOnFocusChangeListener(this);

		// Swaps the button icon as the bar's status changes: statuses 2 and 4 show the pause icon,
		// 3 and 5 show the play icon, and other statuses leave the icon as it is.
		publishAudio.setOnStatusChangeListener(new OnStatusChangeListener()
		{

			public void onStatusChange(RoundProgressBar progressBar,
					int newStatus)
			{
				switch (newStatus)
				{
					case 2:
					case 4:
						progressBar.setBackgroundResource(R.drawable.icon_pause);
						break;
					case 3:
					case 5:
						progressBar.setBackgroundResource(R.drawable.icon_play);
						break;
				}
			}
		});


		// Runs last because it writes into the views found and sized above.
		initItemInfo();
	}

	@Override
	protected boolean mustLogin()
	{
		return true;
	}

	/**
	 * Copies the item into the form and locates local copies of its media. It has to run before
	 * any click handler, since those read choosedTagList, geoInfo and the payload fields it sets.
	 */
	private void initItemInfo()
	{
		publishTitle.setText(itemInfo.getFTitle());

		// Tag names are joined with commas from the global tag table. For example, ids [3, 7] show
		// as "name3,name7", and the ids are copied into a new list.
		List<Integer> tags = itemInfo.getFTagsList();
		if (tags != null && !tags.isEmpty())
		{
			final int size = tags.size();
			choosedTagList = new ArrayList<Integer>(size);
            tagTxt.setText("");
			for (int i = 0; i < size; i++)
			{
				Integer tagId = tags.get(i);

				String tagName = global.getTagNameById(tagId);
				if (i != 0) {
					tagTxt.append(",");
				}
				tagTxt.append(tagName);

				choosedTagList.add(tagId);
			}
		}

		// A share status of 0 means open. UpdateItemTask writes 0 or 1 back using the same
		// convention.
		openSign.setChecked(itemInfo.getFShareStatus() == 0);
		geoInfo = itemInfo.getFGeo();
		// A location counts as set only when both latitude and longitude are non-zero. Otherwise
		// the location row and its divider are hidden.
		if (geoInfo != null && geoInfo.getFLatitude() != 0
				&& geoInfo.getFLongitude() != 0)
		{
			locationSign.setChecked(true);
			if (StringUtils.isNotEmpty(geoInfo.getFLocation()))
			{
				// Tab-separated parts are joined with nothing between them, so "A\tB" displays as
				// "AB".
				String[] locs = geoInfo.getFLocation().split("\t");
				String disp = "";
				for (String s : locs)
					disp += s;
				locationTxt.setText(disp);
			}
		}
		else
		{
			locationDividingLine.setVisibility(View.GONE);
			publishLocation.setVisibility(View.GONE);
		}

		// Keeps the last payload with type number 2 as the audio and the last with type number 1
		// as the picture. Any other payload type is ignored here.
		for (TM_Payload p : itemInfo.getFFilesList())
		{
			if (p.getFType().getNumber() == 2)
			{
				audioPayload = p;
				continue;
			}
			else if (p.getFType().getNumber() == 1)
				picturePayload = p;
		}

		if (audioPayload != null)
		{
			recordAudio.setVisibility(View.GONE);
			publishAudio.setVisibility(View.VISIBLE);

			String audioPid = audioPayload.getFFid();
			// Prefers the cached audio file. If it is absent, the bytes stored in the database are
			// written out as that file. If there is neither, audioPath stays null and playback
			// will fetch the clip later.
			if (FileUtils.hasFile(audioPid, 1))
			{
				audioPath = FileUtils.getFilePath(audioPid, 1);
			}
			else
			{
				TalpicData voiceData = TalpicDataDAOImpl.getInstance(this).getData(audioPid, 10);
				if(voiceData != null)
				{
					byte[] datas = voiceData.getData();
					if (datas != null && datas.length>0)
					{
						try
						{
							audioPath = FileUtils.saveFile(datas, audioPid, 1);
						}
						catch (IOException e)
						{
							tip(3);
						}

					}
				}
			}
		}

		if (picturePayload != null)
		{
			takePicture.setVisibility(View.GONE);

			String picturePidTemp = picturePayload.getFFid();
			// Shows the picture straight away when local bytes exist. Otherwise it loads the
			// picture through the service, or stores the id in picturePid when the service is not
			// bound yet.
			byte[] data = ImageUtil.getPictureData(this, picturePidTemp);
			boolean needLoadImage = true;

			if (data != null && data.length > 0)
			{
				itemPicture.setImageBitmap(ImageUtil.getBitmap(data));
				needLoadImage = false;
			}

			if (needLoadImage)
			{
				if (service != null)
				{
					getImage(picturePidTemp);
				}
				else
				{
					picturePid = picturePidTemp;
				}
			}

		}
	}

	/**
	 * Id of a picture whose load waited for the service. bindServiceSuccess starts the load once
	 * the connection exists.
	 */
	private String picturePid = null;
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		if (StringUtils.isNotEmpty(picturePid)) {
			getImage(picturePid);
		}
	}

	/**
	 * Loads the picture bytes asynchronously through the shared AsyncPayloadUtil. The callback
	 * shows the bitmap only if the user has not deleted or replaced the picture meanwhile and the
	 * view carries no tag, so late data does not overwrite a newer image.
	 */
	private void getImage(String picturePid) {
		AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
		asyncPayloadUtil.setService(service);
		asyncPayloadUtil.loadPayloadBytes(picturePid, picturePid, 6, null,
				new AsyncPayloadUtil.PayloadCallback() {
					public void getPayloadSuccess(byte[] data, String payloadId, int payloadType, Object extraData) {
						if (!pictureIsChanged && itemPicture.getTag() == null) {
							itemPicture.setImageBitmap(ImageUtil.getBitmap(data));
						}
					}
				}
		);
	}

	protected void onMainMenuInitOver() {
		// Turns off the base menu's publish action on this screen.
		setMenuEnable_Publish(false);
	}

	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void goBack()
	{
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Called after a new recording. The recording becomes the pending audio, and the record button
	 * is swapped for the player.
	 */
	protected void recordAudioSuccess(String path) {
		audioPath = path;
		audioIsChanged = true;

		recordAudio.setVisibility(View.GONE);
		publishAudio.setVisibility(View.VISIBLE);
	}

	/**
	 * The first switch moves the highlight border to the section the clicked view belongs to. The
	 * second switch performs the action, so some ids, such as recordAudio and publishTagArea, are
	 * handled by both.
	 */
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.pictureArea:
			case R.id.recordAudio:
			case R.id.publishTitle:
				publishMedia.showBorder(true);
				publishTagArea.showBorder(false);
				otherInfoArea.showBorder(false);
				break;

			case R.id.publishTagArea:
				publishMedia.showBorder(false);
				publishTagArea.showBorder(true);
				otherInfoArea.showBorder(false);
				break;

			case R.id.publishOpen:
			case R.id.openSign:
			case R.id.publishLocation:
			case R.id.locationSign:
				publishMedia.showBorder(false);
				publishTagArea.showBorder(false);
				otherInfoArea.showBorder(true);
				break;
		}

		switch (v.getId())
		{
			case R.id.cancel:
				goBack();
				break;

			case R.id.edit:
				// Checks run in this order: a login is required, then a non-empty title, then at
				// least one tag. Each failure shows a toast and stops.
				if (isAnonymous())
				{
					showLoginRegisterDialog();
					CommonUtil.toast(this, R.string.no_login, Toast.LENGTH_LONG);
					return;
				}

				String itemTitle = publishTitle.getText().toString();
				if (StringUtils.isEmpty(itemTitle)) {
					CommonUtil.toast(this, R.string.publish_title_empty_error);
					return;
				}

				if (choosedTagList == null || choosedTagList.isEmpty()) {
					CommonUtil.toast(this, R.string.publish_tag_empty_error);
					return;
				}

				if( isServerConnected() )
				{
					// A task still running is cancelled before a new one starts, so only the
					// latest submit goes on.
					if( updateItemTask != null && updateItemTask.getStatus()!= AsyncTask.Status.FINISHED )
						updateItemTask.cancel(true);
					updateItemTask = new UpdateItemTask().execute(service);
				}
				break;

			case R.id.recordAudio:
				showRecordDialog();
				break;

			case R.id.publishAudio:
				// Nothing happens when the item had no original audio payload.
				if (audioPayload != null) {
					// The AudioTool is created on first use. Its listener resets the button and
					// flag when the player reports state 5 or 6.
					if (audioTool == null) {
						audioTool = getAudioTool();
						audioTool.setOnStateChangedListener(new OnStateChangedListener() {
							public void onStateChanged(int currentState) {
								if (currentState == 6 || currentState == 5) {
									audioPlaying = false;
									publishAudio.stop();
								}
							}

							public void onError(int errorType) {
							}
						});
					}
					playOrPauseAudio(audioPayload.getFFid());
				}
				break;

			case R.id.publishTagArea:
				openTagDialog();
				break;

			case R.id.locationSign:
				// Turning location on shows the stored location text. If there is no stored
				// location, the box is unchecked again. Turning it off restores the default label.
				if (locationSign.isChecked())
				{
					if(geoInfo != null){
						if (StringUtils.isNotEmpty(geoInfo.getFLocation())) {
							String[] locs = geoInfo.getFLocation().split("\t");
							String disp = "";
							for (String s : locs) {
								disp += s;
							}
							locationTxt.setText(disp);
						}
					}else{
						locationSign.setChecked(false);
					}
				}
				else
				{
					locationTxt.setText(R.string.location);
				}
				break;

			// Deletes the local picture file, if any, and marks the picture changed. With no path
			// left, UpdateItemTask sends no picture.
			case R.id.deletePicture:
				if (StringUtils.isNotEmpty(picturePath)) {
					FileUtils.deleteFile(picturePath);
				}
				pictureIsChanged = true;
				picturePath = null;

				takePicture.setVisibility(View.VISIBLE);
				itemPicture.setImageDrawable(null);
				break;

			// Same as for the picture. Playback is stopped only if it is running, and the player
			// is reset to play with zero progress.
			case R.id.deleteAudio:
				if (StringUtils.isNotEmpty(audioPath)) {
					FileUtils.deleteFile(audioPath);
				}
				audioIsChanged = true;
				audioPath = null;

				recordAudio.setVisibility(View.VISIBLE);
				publishAudio.setVisibility(View.GONE);

				if (audioPlaying) {
					audioPlaying = false;
					audioTool.stopMedia();
				}
				publishAudio.setBackgroundResource(R.drawable.icon_play);
				publishAudio.setProgress(0);
				break;

			case R.id.tagListDismiss:
				if (tagDialog != null && tagDialog.isShowing())
					tagDialog.dismiss();
				break;

			default:
			break;
		}
	}

	/**
	 * Only one update task is tracked at a time. The edit button cancels it before starting
	 * another.
	 */
	private AsyncTask<TalpicService, Integer, TCA_UpdateItem> updateItemTask = null;
	/**
	 * Sends the edited item to the service in the background and, on success, rebuilds itemInfo.
	 * onPostExecute then closes the progress dialog and either returns the item or shows a failure
	 * toast.
	 */
	private class UpdateItemTask extends AsyncTask<TalpicService, Integer, TCA_UpdateItem> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute()
		{
			pDialog = ProgressDialog.show(EditItemActivity.this, EditItemActivity.this.getString(R.string.edit_item_dialog_title), EditItemActivity.this.getString(R.string.edit_item_dialog_message));
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@Override
		protected TCA_UpdateItem doInBackground(TalpicService... services)
		{
			String itemTitle = publishTitle.getText().toString();

			List<TM_Payload> files = new ArrayList<TM_Payload>();

			// The path is copied once, so the upload and the cache writes after success use the
			// same file even if audioPath changes meanwhile.
			String audioPathTemp = audioPath;
			// Audio changed with a path: a new payload is built from the file. Audio changed with
			// no path: no audio is sent. Audio unchanged: the original payload is resent. Audio is
			// added before the picture, which is why audio sits at index 0 below.
			if (audioIsChanged) {
				if (StringUtils.isNotEmpty(audioPathTemp)) {
					TM_Payload.Builder p = TM_Payload.newBuilder();
					p.setFType(Type.Audio);
					byte[] bytes = FileUtils.getBytes(audioPathTemp);
					p.setFSize(bytes.length);
					p.setFData(ByteString.copyFrom(bytes));
					p.setFDimension(CameraTool.timeOfVoice(audioPathTemp));
					files.add(p.build());
				}
			} else if (audioPayload != null) {
				files.add(audioPayload);
			}

			String picturePathTemp = picturePath;
			if (pictureIsChanged) {
				if (StringUtils.isNotEmpty(picturePathTemp)) {
					TM_Payload.Builder p = TM_Payload.newBuilder();
					p.setFType(Type.Image);
					byte[] bytes = FileUtils.getBytes(picturePathTemp);
					p.setFSize(bytes.length);
					p.setFData(ByteString.copyFrom(bytes));
					Bitmap bitmap = ImageUtil.getBitmap(ImageUtil.getBytes(picturePathTemp));
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					// Packs width into the high 16 bits and height into the low 16 bits. For
					// example, 640x480 gives 0x028001E0, which is 41943520.
					p.setFDimension((w << 16 & 0xFFFF0000) | (h & 0xFFFF));
					files.add(p.build());
					bitmap.recycle();
				}
			} else if (picturePayload != null) {
				files.add(picturePayload);
			}

			// This local variable shadows the field. Location is sent only while its box is
			// checked, and the choice is reused when itemInfo is rebuilt.
			TM_Geo_Info geoInfo = null;
			if (locationSign.isChecked()) {
				geoInfo = EditItemActivity.this.geoInfo;
			}

			boolean open = openSign.isChecked();
			TCA_UpdateItem resp = services[0].updateItem(itemInfo.getFItemId(), itemTitle, choosedTagList, files, geoInfo, open);

			// Media is cached only after the server reports success. The returned file ids replace
			// the temporary payload ids.
			if (resp != null && resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<String> fids = resp.getFFileIdList();
				final int size = fids.size();
				if (audioIsChanged) {
					// 保存音频
					if (audioPayload != null) {
						// The old clip's database row and cached file are removed before the new
						// bytes are stored under the new id.
						TalpicDataDAOImpl.getInstance(EditItemActivity.this).deleteData(
								audioPayload.getFFid(), 10);
						FileUtils.deleteFile(FileUtils.getFilePath(audioPayload.getFFid(),
								1));
					}

					// The new audio is taken to be the first returned id. Its bytes go into the
					// database and the file cache, the temporary recording is deleted, and the
					// payload in files gets the server id.
					if (StringUtils.isNotEmpty(audioPathTemp) && size > 0) {
						String audioPid = fids.get(0);
						byte[] bytes = FileUtils.getBytes(audioPathTemp);
						TalpicDataDAOImpl.getInstance(EditItemActivity.this).updateData(audioPid, 10,
								bytes, System.currentTimeMillis());
						try {
							FileUtils.saveFile(bytes, audioPid, 1);
						} catch (IOException e) {
							e.printStackTrace();
						}
						FileUtils.deleteFile(audioPathTemp);

						TM_Payload audio = files.get(0);
						TM_Payload.Builder audioBuilder = TM_Payload.newBuilder(audio);
						audioBuilder.setFFid(audioPid);
						files.set(0, audioBuilder.build());
					}
				}

				if (pictureIsChanged) {
					// 保存图片
					if (picturePayload != null) {
						TalpicDataDAOImpl.getInstance(EditItemActivity.this).deleteData(picturePayload.getFFid(), 5);
					}

					if (StringUtils.isNotEmpty(picturePathTemp) && size > 0) {
						// When only one id comes back, the picture takes index 0. When two come
						// back, it takes index 1, because the audio payload was added to files
						// first.
						int pictureIndex = size == 1? 0: 1;

						String picturePid = fids.get(pictureIndex);
						byte[] bytes = FileUtils.getBytes(picturePathTemp);
						TalpicDataDAOImpl.getInstance(EditItemActivity.this).updateData(picturePid, 5, bytes, System.currentTimeMillis());
						try {
							FileUtils.saveFile(bytes, picturePid, 4);
						} catch (IOException e) {
						}
						FileUtils.deleteFile(picturePathTemp);

						TM_Payload picture = files.get(pictureIndex);
						TM_Payload.Builder pictureBuilder = TM_Payload.newBuilder(picture);
						pictureBuilder.setFFid(picturePid);
						files.set(pictureIndex, pictureBuilder.build());
					}
				}

				// Starts from the old item so the fields not edited here are kept. Title, files,
				// tags, location and share status are then cleared or replaced.
				TM_Item_Info.Builder builder = TM_Item_Info.newBuilder(itemInfo);
				if (StringUtils.isNotEmpty(itemTitle)) {
					builder.setFTitle(itemTitle);
				} else {
					builder.clearFTitle();
				}

				builder.clearFFiles();
				if (!files.isEmpty()) {
					builder.addAllFFiles(files);
				}

				builder.clearFTags();
				if (!choosedTagList.isEmpty()) {
					builder.addAllFTags(choosedTagList);
				}

				if (geoInfo != null) {
					builder.setFGeo(geoInfo);
				} else {
					builder.clearFGeo();
				}

				// Open maps to share status 0 and closed to 1, matching how initItemInfo reads it.
				builder.setFShareStatus(open? 0: 1);

				itemInfo = builder.build();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(TCA_UpdateItem result)
		{
			pDialog.dismiss();
			pDialog = null;
			// On success the updated item is returned to the caller. On failure the screen stays
			// open so the user can try again.
			if (result != null && result.getFCode() == TM_Result_Code.SUCCESS)
			{
				CommonUtil.toast(EditItemActivity.this, R.string.update_item_success);
				goBackWithResult();
			}
			else
			{
				CommonUtil.toast(EditItemActivity.this, R.string.update_item_failed);
			}
		}
	}

	/**
	 * The first call builds the dialog, listing only tags whose FIsAct is false. Later calls just
	 * show the dialog again and refresh which tags are marked as chosen.
	 */
	private void openTagDialog()
	{
		if (tagDialog == null)
		{
			tagDialog = new FullScreenDialog(EditItemActivity.this);
            tagDialog.setContentView(R.layout.tag_list_view);
            tagDialog.setAnimations(R.style.Android_Animations_Right);

            ListView listView = (ListView) tagDialog.findViewById(R.id.listView);
            List<ItemTag> gTaglist = global.getTagList();
            List<ItemTag> tagList = null;
            if(gTaglist != null){
            	tagList = new ArrayList<ItemTag>();
            	for(ItemTag i:gTaglist){
            		if(i.getFIsAct() == false){
            			tagList.add(i);
            		}
            	}
            }

			tagListViewAdapter = new ChooseTagListViewAdapter(EditItemActivity.this, tagList);
			tagListViewAdapter.setChoosedTag(choosedTagList);
            listView.setAdapter(tagListViewAdapter);
            listView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each tap toggles one tag and closes the list, so choosing several tags takes
					// several openings.
					addOrRemoveTag(tagListViewAdapter.getItem(position));
					tagDialog.dismiss();
                }
            });

            tagDialog.show();

            View dismiss = tagDialog.findViewById(R.id.tagListDismiss);
            dismiss.setVisibility(View.VISIBLE);
            // The close button is routed to onClick, where tagListDismiss hides the dialog.
            dismiss.setOnClickListener(this);

		}
		else
		{
			tagDialog.show();
			tagListViewAdapter.setChoosedTag(choosedTagList);
			tagListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles a tag. If the id is already chosen, it is removed and the label is rebuilt from the
	 * remaining ids. Otherwise it is added and its name appended, unless three tags are already
	 * chosen, in which case a toast is shown and nothing changes.
	 */
	private final void addOrRemoveTag(final ItemTag talpicTag)
	{
		if (choosedTagList == null)
			choosedTagList = new ArrayList<Integer>(1);

		boolean add = true;

		for (Integer tagId : choosedTagList)
		{
			if (talpicTag.getFId() == tagId.intValue())
			{
				add = false;
				// Removing inside the loop is followed straight away by break, so the iteration
				// does not continue over the changed list.
				choosedTagList.remove(tagId);
				break;
			}
		}

		if (add)
		{
            if(choosedTagList.size() >= 3){
                CommonUtil.toast(this, R.string.publish_tag_list_out_of_max);
            }else {
                String tagName;
                // The Chinese name is used for any language code starting with "zh"; every other
                // locale gets the English name.
                if (Locale.getDefault().getLanguage().startsWith("zh")) {
                    tagName = talpicTag.getFNameCn();
                } else {
                    tagName = talpicTag.getFNameEn();
                }

                choosedTagList.add(talpicTag.getFId());
                String txt = tagTxt.getText().toString();
                if (StringUtils.isNotEmpty(txt)) {
                    tagTxt.append(",");
                }
                tagTxt.append(tagName);
            }
		}
		else
		{
			tagTxt.setText("");
			for (int i=0; i<choosedTagList.size(); i++)
			{
				Integer tagId = choosedTagList.get(i);

				if (i != 0) {
					tagTxt.append(",");
				}

				tagTxt.append(global.getTagNameById(tagId));

			}
		}
	}

	/**
	 * Puts the current itemInfo, which is the rebuilt copy after an update, into the launching
	 * intent, sets RESULT_OK and closes the screen.
	 */
	private final void goBackWithResult()
	{
		intent.putExtra(INTENT_ITEM_INFO, itemInfo);
		setResult(RESULT_OK, intent);
		goBack();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Focusing the title gets the same border highlight as clicking it.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
		{
			switch (v.getId())
			{
				case R.id.publishTitle:
					publishMedia.showBorder(true);
					publishTagArea.showBorder(false);
					otherInfoArea.showBorder(false);
					break;
			}
		}
	}

	/**
	 * Acts on the bar's status. Statuses 0 and 5 start playback, but only while the server is
	 * connected. Statuses 2 and 4 pause. Status 3 resumes. A clip length of zero or less stops
	 * playback instead of starting it.
	 */
	private void playOrPauseAudio(String userAudioPayloadId)
	{
		if (publishAudio.getStatus() == 0 || publishAudio.getStatus() == 5) {
			if (isServerConnected()) {
				audioPlaying = true;

				if (StringUtils.isNotEmpty(audioPath)) {
					int times = CameraTool.timeOfVoice(audioPath);
					if (times <= 0) {
						audioPlaying = false;
						audioTool.stopMedia();
						publishAudio.stop();
					} else {
						publishAudio.play(times);
						audioTool.playMedia(audioPath);
					}
				} else {
					// With no local file yet, the bar shows loading while a worker thread fetches,
					// saves and plays the clip.
					publishAudio.waitLoad();
					new GetSaveAndPlayAudio(userAudioPayloadId).start();
				}
			}
		} else if (publishAudio.getStatus() == 2 || publishAudio.getStatus() == 4) {
			audioTool.pauseMedia();
			audioPlaying = false;
			publishAudio.pause();
		} else if (publishAudio.getStatus() == 3) {
			audioPlaying = true;
			audioTool.playMedia(audioPath);
			publishAudio.reStart();
		}
	}

	/**
	 * Worker thread that resolves a local file for the clip and then plays it. It reads and writes
	 * the activity's audioPath and audioPlaying.
	 */
	private class GetSaveAndPlayAudio extends Thread
	{
		private String audioPayloadId;

		public GetSaveAndPlayAudio(String audioPayloadId)
		{
			this.audioPayloadId = audioPayloadId;
		}

		public void run()
		{
			if (StringUtils.isEmpty(audioPath)) {
				//优先从缓冲中获取
				if (FileUtils.hasFile(audioPayloadId, 1)) {
					audioPath = FileUtils.getFilePath(audioPayloadId, 1);
				}
			}

			//从数据库中获取
			if (StringUtils.isEmpty(audioPath)) {
				TalpicData tData = TalpicDataDAOImpl.getInstance(
						EditItemActivity.this).getData(audioPayloadId, 10);

				byte[] bytes = null;
				if (tData != null) {
					bytes = tData.getData();
				} else {
					//向服务器获取数据
					tip(1);
					bytes = service.getFile(1,
							audioPayloadId);

					if (bytes != null && bytes.length > 0) {
						//存入数据库
						TalpicDataDAOImpl.getInstance(EditItemActivity.this).updateData(audioPayloadId, 10,
								bytes, System.currentTimeMillis());
					}
				}

				// Empty or missing bytes show tip 2. A failed file write shows tip 3 and leaves
				// audioPath empty, which leads to the stop branch below.
				if (bytes == null || bytes.length == 0) {
					tip(2);
				} else {
					try {
						//保存文件
						audioPath = FileUtils.saveFile(bytes, audioPayloadId, 1);
					} catch (IOException e) {
						tip(3);
					}
				}
			}

		// Plays only if a file was found and playback was not paused during the fetch. Otherwise
		// the flag, player and bar are reset.
		if( StringUtils.isNotEmpty(audioPath) && audioPlaying )
		{
			int times = CameraTool.timeOfVoice(audioPath);
			if( times >0 )
			{
				publishAudio.play(times);
				audioTool.playMedia(audioPath);
			}
			else
			{
				audioPlaying = false;
				audioTool.stopMedia();
				publishAudio.stop();
			}
		}
		else
		{
			audioPlaying = false;
			audioTool.stopMedia();
			publishAudio.stop();
		}
	}
	}
}
