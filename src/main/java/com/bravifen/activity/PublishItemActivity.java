/*
 * Lets a signed-in user compose an item from a required picture, optional recorded audio, a
 * required title and tags, then upload it with optional location and sharing. initItemInfo can
 * prefill tags, media paths and title from intent extras. After that, onActivityResult and
 * recordAudioSuccess set the picture and audio paths, and the delete buttons clear them. A single
 * onClick routes every button: it first highlights one of three bordered sections, then performs
 * the button's action. Publishing runs CreateItemTask, which builds audio and image payloads,
 * calls the service, caches the returned files, posts to any authorized share assistants and moves
 * to SquareActivity.
 */
package com.bravifen.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.ChooseTagListViewAdapter;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.GpsBaseActivityByBaidu;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.weibo.ShareUtil;
import com.bravifen.weibo.WeiboAssistant;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.TalpicCheckBox;
import com.bravifen.widget.TalpicLinearLayout;
import com.bravifen.widget.TalpicRelativeLayout;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class listens to its own views for clicks and title focus. GPS results and finished
 * recordings arrive through the base-class callbacks getGpsSuccess, getGpsTimeout and
 * recordAudioSuccess, which it overrides.
 */
public class PublishItemActivity extends GpsBaseActivityByBaidu implements View.OnFocusChangeListener, View.OnClickListener {
    
    /**
     * Extra keys read by initItemInfo. The tag list is a serializable List of Integer tag ids and
     * the other three are strings. Either path is used only if it names an existing file.
     */
    public static final String INTENT_DATA_ITEM_TAG_LIST = "INTENT_DATA_ITEM_TAG_LIST";
    public static final String INTENT_DATA_ITEM_AUDIO_PATH = "INTENT_DATA_ITEM_AUDIO_PATH";
    public static final String INTENT_DATA_ITEM_PICTURE_PATH = "INTENT_DATA_ITEM_PICTURE_PATH";
    public static final String INTENT_DATA_ITEM_DESCRIPTION = "INTENT_DATA_ITEM_DESCRIPTION";
    
    private ImageView itemPicture;
    private TalpicCheckBox openSign;
    private TalpicCheckBox shareSign;
    private TalpicCheckBox locationSign;
    private EditText publishTitle;
    private View recordAudio;
    private RoundProgressBar publishAudio;
    private View takePicture;

    private View deletePicture;
    private View deleteAudio;
    private View audioArea;
    private View pictureArea;
    /**
     * Pixel size shared by the audio and picture areas, computed once in onCreate.
     */
    private int pictureAreaWidth;
    private int pictureAreaHeight;
    private View cancel;
    private TextView tagTxt;
    private View publish;
    private TextView locationTxt;
    private TalpicRelativeLayout publishTagArea;
    private View publishOpen;
    private View publishShare;
    private View publishLocation;
    
    private TalpicLinearLayout publishMedia;
    private TalpicLinearLayout otherInfoArea;
    
    /**
     * Paths of the temporary audio and picture files now attached; null or empty means none. The
     * activity owns these files: the delete buttons and onDestroy remove them from disk.
     */
    private String audioPath;
    private String picturePath;

    /**
     * Created on the first location check and reused after that. Its dismiss listener is where a
     * GPS result or a failure is turned into the location label.
     */
    private ProgressDialog gpsDialog;
    
    private CameraTool cameraTool;
    private ChooseTagListViewAdapter tagListViewAdapter;
    private ShareUtil shareUtil;
    
    private AudioTool audioTool;
    
    /**
     * Ids of the chosen tags, shared by the tag dialog adapter, tagTxt and CreateItemTask. It
     * stays null until the intent or the first tag pick supplies a list.
     */
    private List<Integer> choosedTagList;
    
    /**
     * Last location from getGpsSuccess. Once it is set, checking the location box again reuses it
     * instead of asking for GPS again.
     */
    private TalpicModel.TM_Geo_Info talpicGeoInfo;
    
    /**
     * Most recent publish task; a new publish click cancels it first if it has not finished.
     */
    private AsyncTask<TalpicService, Integer, TalpicC2S_Item.TCA_CreateItem> createItemTask;
    
    private FullScreenDialog tagDialog;
    
    /**
     * Playback states for the publishAudio button. onClick moves IDEL, STOP or PAUSE to PLAY and
     * PLAY to PAUSE, the audio listener moves to STOP when playback ends, and deleting the audio
     * returns to IDEL.
     */
    private final int PUBLISH_AUDIO_IDEL = 0;
    private final int PUBLISH_AUDIO_STOP = 2;
    private final int PUBLISH_AUDIO_PLAY = 3;
    private final int PUBLISH_AUDIO_PAUSE = 4;
    private int PUBLISH_AUDIO_STATE = PUBLISH_AUDIO_IDEL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views exist by the time the base class's
        // onCreate runs.
        this.setContentView(R.layout.publish_item);
        super.onCreate(savedInstanceState);
        
        publishTitle = (EditText)findViewById(R.id.publishTitle);
        
        publishMedia = (TalpicLinearLayout)findViewById(R.id.publishMedia);
        publishTagArea = (TalpicRelativeLayout)findViewById(R.id.publishTagArea);
        tagTxt = (TextView)findViewById(R.id.tagTxt);
        otherInfoArea = (TalpicLinearLayout)findViewById(R.id.otherInfoArea);

        recordAudio = findViewById(R.id.recordAudio);
        publishAudio = (RoundProgressBar)findViewById(R.id.publishAudio);
        deleteAudio = findViewById(R.id.deleteAudio);
        audioArea = findViewById(R.id.audioArea);
        
        pictureArea = findViewById(R.id.pictureArea);
        itemPicture = (ImageView)findViewById(R.id.itemPicture);
        takePicture = findViewById(R.id.takePicture);
        deletePicture = findViewById(R.id.deletePicture);
        cancel = findViewById(R.id.cancel);
        publish = findViewById(R.id.publish);
        
        publishOpen = findViewById(R.id.publishOpen);
        publishShare = findViewById(R.id.publishShare);
        publishLocation = findViewById(R.id.publishLocation);
        
        openSign = (TalpicCheckBox)findViewById(R.id.openSign);
        shareSign = (TalpicCheckBox)findViewById(R.id.shareSign);
        locationSign = (TalpicCheckBox)findViewById(R.id.locationSign);        
        locationTxt = (TextView)findViewById(R.id.locationTxt);        
        
        // Each media area gets half of the screen width minus 40dp of margin, and the picture is
        // 100dp tall. For example, a 720 px screen where 40dp is 80 px gives (720 - 80) >> 1 = 320
        // px per area.
        int width = this.getWindowManager().getDefaultDisplay().getWidth() - CommonUtil.dip2px(this, 40);
        pictureAreaWidth = width >> 1;
        pictureAreaHeight = CommonUtil.dip2px(this, 100);
        audioArea.getLayoutParams().width = pictureAreaWidth;
        pictureArea.getLayoutParams().width = pictureAreaWidth;
        
        ViewGroup.LayoutParams l = itemPicture.getLayoutParams();
        l.width = pictureAreaWidth;
        l.height = pictureAreaHeight;
        
        publishTitle.setOnClickListener(this);        
        recordAudio.setOnClickListener(this);
        publishAudio.setOnClickListener(this);
        deleteAudio.setOnClickListener(this);
        takePicture.setOnClickListener(this);
        deletePicture.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publish.setOnClickListener(this);
        publishTagArea.setOnClickListener(this);
        
        publishOpen.setOnClickListener(this);
        publishShare.setOnClickListener(this);
        publishLocation.setOnClickListener(this);
        
        openSign.setOnClickListener(this);
        shareSign.setOnClickListener(this);
        locationSign.setOnClickListener(this);        
        
        publishTitle.setOnFocusChangeListener(this);
        
        this.cameraTool = new CameraTool(this);
        this.shareUtil = ShareUtil.getInstance();
        
        // Swaps the button icon when the progress bar's status changes: statuses 2 and 4 show the
        // pause icon, 3 and 5 the play icon, and any other status leaves the icon as it is.
        publishAudio.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener(){

            @Override
            public void onStatusChange(RoundProgressBar roundProgressBar, int status) {
                if(status == 2 || status == 4) {
                    roundProgressBar.setBackgroundResource(R.drawable.icon_pause);
                }
                else if(status == 5 || status == 3) {
                    roundProgressBar.setBackgroundResource(R.drawable.icon_play);
                }
            }
            
        });
       
        // Runs last because it writes into the views found above and uses shareUtil, which was
        // just set.
        this.initItemInfo();
    }

    /**
     * Restores the compose state from the launching intent and presets the share box.
     */
    private void initItemInfo() {
        Intent i = this.getIntent();
        this.choosedTagList = (List<Integer>)i.getSerializableExtra(INTENT_DATA_ITEM_TAG_LIST);
        if (choosedTagList != null && !choosedTagList.isEmpty()) {
            tagTxt.setText("");
            // Joins tag names with commas, so ids [2, 5] become the name of 2, a comma, then the
            // name of 5. An absent or empty list leaves tagTxt as the layout set it.
            for (int index = 0;index < choosedTagList.size();index ++) {
                Integer tagId = choosedTagList.get(index);
                if (index != 0) {
                    tagTxt.append(",");
                }
                tagTxt.append(this.global.getTagNameById(tagId.intValue()));
            }
        }
        
        String audioPath = i.getStringExtra(INTENT_DATA_ITEM_AUDIO_PATH);
        String picturePath = i.getStringExtra(INTENT_DATA_ITEM_PICTURE_PATH);
        String description = i.getStringExtra(INTENT_DATA_ITEM_DESCRIPTION);
        // An audio path is adopted only if it names an existing file; the record button is then
        // swapped for the play and delete buttons.
        if (StringUtils.isNotEmpty(audioPath) && FileUtils.isFile(audioPath)) {
            recordAudio.setVisibility(View.GONE);
            publishAudio.setVisibility(View.VISIBLE);
            deleteAudio.setVisibility(View.VISIBLE);
            this.audioPath = audioPath;
        }
        
        if (StringUtils.isNotEmpty(picturePath) && FileUtils.isFile(picturePath)) {
            // The picture is decoded from its file bytes for display, and its path is kept so
            // publish and delete can use it.
            byte[] bytes = ImageUtil.getBytes(picturePath);
            this.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
            takePicture.setVisibility(View.GONE);
            deletePicture.setVisibility(View.VISIBLE);
            this.picturePath = picturePath;
        }
        
        if (StringUtils.isNotEmpty(description)) {
            publishTitle.setText(description);
            // Puts the cursor after the prefilled text.
            publishTitle.setSelection(description.length());
        }
        
        boolean sinaShare = false;
        boolean tencentWeiboShare = false;
        boolean facebookShare = false;
        boolean qqShare = false;
        boolean renrenShare = false;
        // Asks share assistants 1, 5, 2, 3 and 4 in that order and stops at the first whose
        // isAuthorizeAction is true. The box is checked when any one is authorized, so which flag
        // ends up set does not change the result.
        WeiboAssistant sa = shareUtil.getAssistant(1, this);
        if (sa.isAuthorizeAction()) {
            sinaShare = true;
        }
        else {
            WeiboAssistant tencent = shareUtil.getAssistant(5, this);
            if (tencent.isAuthorizeAction()) {
                tencentWeiboShare = true;
            }
            else {
                WeiboAssistant fa = shareUtil.getAssistant(2, this);
                if (fa.isAuthorizeAction()) {
                    facebookShare = true;
                }
                else {
                    WeiboAssistant re = shareUtil.getAssistant(3, this);
                    if (re.isAuthorizeAction()) {
                        renrenShare = true;
                    }
                    else {
                        WeiboAssistant qq = shareUtil.getAssistant(4, this);
                        if (qq.isAuthorizeAction()) {
                            qqShare = true;
                        }
                    }
                }
            }
        }
        if (sinaShare || tencentWeiboShare || facebookShare || renrenShare || qqShare) {
            shareSign.setChecked(true);
        }
        else {
            shareSign.setChecked(false);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, but super.onActivityResult is still called for
        // every result.
        if (resultCode == RESULT_OK) {
            // Request 5 comes from ShareSettingActivity, which the share box starts. Its IS_SHARE
            // extra sets the box, and a missing extra means unchecked.
            if (requestCode == 5) {
                boolean isShare = data.getBooleanExtra("IS_SHARE", false);
                if (isShare) {
                    this.shareSign.setChecked(true);
                }
                else {
                    this.shareSign.setChecked(false);
                }
            }
            else if (requestCode == 3 && data != null) {
                Uri uri = data.getData();
                if (cameraTool != null) {
                    cameraTool = new CameraTool(this);
                }
                String path = cameraTool.resizePic(CameraTool.getAbsoluteImagePath(uri, this));
                this.picturePath = path;
                if (StringUtils.isNotEmpty(this.picturePath)) {
                    byte[] bytes = ImageUtil.getBytes(picturePath);
                    this.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
                    takePicture.setVisibility(View.GONE);
                    deletePicture.setVisibility(View.VISIBLE);
                }
                else {
                    CommonUtil.toast(this, R.string.file_not_exist_or_type_error, Toast.LENGTH_LONG);
                }
            }
            else if (cameraTool != null){
                cameraTool.onActivityResult(requestCode, resultCode, data);
                if (requestCode == CameraTool.REQUEST_CAPTURE_IMAGE) {
                    this.picturePath = cameraTool.getCachePath();
                    if (StringUtils.isNotEmpty(this.picturePath)) {
                        byte[] bytes = ImageUtil.getBytes(picturePath);
                        this.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
                        takePicture.setVisibility(View.GONE);
                        deletePicture.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Deletes any temporary media still attached when the activity ends, including a picture
        // that was kept for sharing after a publish.
        if (StringUtils.isNotEmpty(this.audioPath)) {
            FileUtils.deleteFile(this.audioPath);
        }
        if (StringUtils.isNotEmpty(this.picturePath)) {
            FileUtils.deleteFile(this.picturePath);
        }
        super.onDestroy();
    }

    @Override
    protected void goBack() {
        // Finishes with a left-in, right-out transition; the cancel button uses this too.
        this.finish();
        this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void recordAudioSuccess(String audioPath) {
        this.audioPath = audioPath;
        recordAudio.setVisibility(View.GONE);
        publishAudio.setVisibility(View.VISIBLE);
        deleteAudio.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        // The first switch only moves the highlight border to the section the view belongs to; the
        // second performs the action. A view listed in both, such as recordAudio or
        // publishTagArea, gets both effects.
        switch (v.getId()) {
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
            case R.id.publishShare:
            case R.id.shareSign:
                publishMedia.showBorder(false);
                publishTagArea.showBorder(false);
                otherInfoArea.showBorder(true);
                break;
            default:
                break;
        }
        switch (v.getId()) {
            case R.id.cancel:
                goBack();
                break;
            case R.id.takePicture:
                this.chooseGetPictureWay();
                break;
            case R.id.recordAudio:
                this.showRecordDialog();
                break;
            // Clicks do nothing when no audio is attached. The AudioTool is fetched and given its
            // listener once, on the first play.
            case R.id.publishAudio:
                
                if(!StringUtils.isEmpty(audioPath)){
                    if(audioTool==null){
                        audioTool = getAudioTool();
                        audioTool.setOnStateChangedListener(new OnStateChangedListener(){
    
                            @Override
                            public void onStateChanged(int state) {
                                // When playback finishes or stops, the state is reset to STOP, so
                                // the next click takes the fresh-start branch with a newly read
                                // duration.
                                if(state == PLAY_OVER || state == PLAY_STOP){
                                    PUBLISH_AUDIO_STATE = PUBLISH_AUDIO_STOP;
                                    publishAudio.stop();
                                }
                            }

                            @Override
                            public void onError(int type) {
                                
                            }
                        });
                    }
                    
                    // From IDEL or STOP, playback starts fresh and the progress bar is sized from
                    // CameraTool.timeOfVoice. From PAUSE, the media is played again and the bar
                    // resumes with reStart.
                    if(PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_IDEL || PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_STOP || PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_PAUSE){
                    
                        audioTool.playMedia(audioPath);
                        if(PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_IDEL || PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_STOP){
                            int r = CameraTool.timeOfVoice(audioPath);
                            // When the duration is not positive, playback is stopped again and
                            // this break leaves the switch before the state becomes PLAY.
                            if(r>0)
                                publishAudio.play(r);
                            else {
                                audioTool.stopMedia();
                                break;
                            }
                        }else{
                            publishAudio.reStart();
                        }
                        PUBLISH_AUDIO_STATE = PUBLISH_AUDIO_PLAY;
                    }else if(PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_PLAY){
                        publishAudio.setBackgroundResource(R.drawable.icon_play);
                        audioTool.pauseMedia();
                        publishAudio.pause();
                        PUBLISH_AUDIO_STATE = PUBLISH_AUDIO_PAUSE;
                    }
                    
                }
                
                break;
            case R.id.publishTagArea:
                this.openTagDialog();
                break;
            case R.id.locationSign:
                // When checked, the GPS dialog is shown and a location requested if none is stored
                // yet; otherwise the stored one is shown at once. When unchecked, a showing dialog
                // is closed and the default label restored.
                if (this.locationSign.isChecked()) {
                    if (gpsDialog == null) {
                        gpsDialog = ProgressDialog.show(this, getString(R.string.gps_dialog_title), getString(R.string.gps_dialog_message));
                        gpsDialog.setCancelable(true);
                        // Dismissal ends the timeout task, whether it comes from getGpsSuccess,
                        // getGpsTimeout or the user cancelling. Without a location the box is
                        // unchecked; with one, the label shows the location's tab-separated parts
                        // joined with no separator, so parts A, B and C become ABC.
                        gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                clearGpsTimeOutTask();
                                if (talpicGeoInfo == null) {
                                    locationSign.setChecked(false);
                                    locationTxt.setText(R.string.location);
                                }
                                else {
                                    if (StringUtils.isNotEmpty(talpicGeoInfo.getFLocation())) {
                                        String[] locs = talpicGeoInfo.getFLocation().split("\t");
                                        String disp = "";
                                        for (String s : locs) {
                                            disp += s;
                                        }
                                        locationTxt.setText(disp);
                                    }
                                }
                            }
                        });
                    }
                    if (talpicGeoInfo == null) {
                        gpsDialog.show();
                        openGetGpsInfo(true);
                    }
                    else {
                        if (StringUtils.isNotEmpty(talpicGeoInfo.getFLocation())) {
                            String[] locs = talpicGeoInfo.getFLocation().split("\t");
                            String disp = "";
                            for (String s : locs) {
                                disp += s;
                            }
                            locationTxt.setText(disp);
                        }
                    }
                }
                else {
                    if (gpsDialog != null) {
                        if (gpsDialog.isShowing()) {
                            gpsDialog.dismiss();
                        }
                    }
                    locationTxt.setText(R.string.location);
                }
                break;
            case R.id.publish:
                // Publishing needs, in this order, a logged-in user, a title that is not blank
                // after trimming, a picture and at least one tag. The first failing check shows a
                // message and stops.
                if (super.isAnonymous()) {
                    super.showLoginRegisterDialog();
                    CommonUtil.toast(this, R.string.no_login, Toast.LENGTH_LONG);
                    return;
                }
                if (StringUtils.isEmpty(publishTitle.getText().toString().trim())) {
                    CommonUtil.toast(this, R.string.publish_title_empty_error);
                    return;
                }
                else if (StringUtils.isEmpty(picturePath)) {
                    CommonUtil.toast(this, R.string.publish_item_not_picture_error, Toast.LENGTH_LONG);
                    return;
                }
                else if (choosedTagList == null || choosedTagList.isEmpty()) {
                    CommonUtil.toast(this, R.string.publish_tag_empty_error, Toast.LENGTH_LONG);
                    return;
                }
                // Nothing happens when the server is not connected. The share choice is read at
                // click time and passed to the task.
                if (isServerConnected()) {
                    if (createItemTask != null) {
                        if (createItemTask.getStatus() != AsyncTask.Status.FINISHED) {
                            createItemTask.cancel(true);
                        }
                    }
                    createItemTask = new CreateItemTask(shareSign.isChecked()).execute(service);
                }
                break;
            case R.id.deletePicture:
                // Removes the picture file from disk, not just from the form, and brings back the
                // take-picture button.
                if (StringUtils.isNotEmpty(picturePath)) {
                    FileUtils.deleteFile(picturePath);
                }
                picturePath = null;
                takePicture.setVisibility(View.VISIBLE);
                deletePicture.setVisibility(View.GONE);
                itemPicture.setImageDrawable(null);
                break;
            case R.id.deleteAudio:
                if (StringUtils.isNotEmpty(audioPath)) {
                    FileUtils.deleteFile(audioPath);
                }
                audioPath = null;
                recordAudio.setVisibility(View.VISIBLE);
                publishAudio.setVisibility(View.GONE);
                deleteAudio.setVisibility(View.GONE);
                
                // The player is stopped only if it was started, since audioTool exists only after
                // a first play. The state and the progress bar are then reset.
                if(PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_PLAY || PUBLISH_AUDIO_STATE==PUBLISH_AUDIO_PAUSE){
                    audioTool.stopMedia();
                }
                PUBLISH_AUDIO_STATE = PUBLISH_AUDIO_IDEL;
                publishAudio.setBackgroundResource(R.drawable.icon_play);
                publishAudio.setProgress(0);

                break;
            case R.id.shareSign:
                // Checking the box asks all five assistants. If none is authorized, the box is
                // unchecked again and ShareSettingActivity opens with request code 5, whose result
                // onActivityResult handles.
                if (this.shareSign.isChecked()) {
                    WeiboAssistant sa = shareUtil.getAssistant(1, this);
                    boolean sinaShare = false;
                    boolean facebookShare = false;
                    boolean tencentShare = false;
                    boolean renrenShare = false;
                    boolean qqShare = false;
                    
                    if (sa.isAuthorizeAction()) {
                        sinaShare = true;
                    }
                    
                    WeiboAssistant fa = shareUtil.getAssistant(2, this);
                    if (fa.isAuthorizeAction()) {
                        facebookShare = true;
                    }
                    
                    WeiboAssistant re = shareUtil.getAssistant(3, this);
                    if (re.isAuthorizeAction()) {
                        renrenShare = true;
                    }
                    
                    WeiboAssistant tencent = shareUtil.getAssistant(5, this);
                    if (tencent.isAuthorizeAction()) {
                        tencentShare = true;
                    }
                    
                    WeiboAssistant qq = shareUtil.getAssistant(4, this);
                    if (qq.isAuthorizeAction()) {
                        qqShare = true;
                    }
                    
                    if (!(sinaShare || facebookShare || renrenShare || tencentShare || qqShare)) {
                        this.shareSign.setChecked(false);
                        Intent intent = new Intent(this, ShareSettingActivity.class);
                        intent.putExtra("TIP_INFO", getString(R.string.no_share_setting));
                        startActivityForResult(intent, 5);
                        this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
                break;
            // Close button of the tag dialog, wired to this listener in openTagDialog.
            case R.id.tagListDismiss:
                if (tagDialog != null)
                    if (tagDialog.isShowing()) {
                        tagDialog.dismiss();
                    }
                break;
        }
    }
    
    /**
     * Offers the image_choice options. Item 0 opens a gallery chooser for any image with request
     * code 3, item 1 starts a camera capture that CameraTool handles, and other items do nothing.
     */
    private void chooseGetPictureWay() {
        TalpicAlertUtil.showAlert(this, getString(R.string.pic_chooser_title), 
                getResources().getStringArray(R.array.image_choice), null, new TalpicAlertUtil.OnAlertItemClick() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        Intent localIntent1 = new Intent();
                        localIntent1.setType("image/*");
                        localIntent1.setAction("android.intent.action.GET_CONTENT");
                        Intent localIntent2 = Intent.createChooser(localIntent1, getString(R.string.pic_chooser_title));
                        PublishItemActivity.this.startActivityForResult(localIntent2, 3);
                        break;
                    case 1:
                        cameraTool.takePicture();
                        break;
                    default:
                        
                }
            }
        }); 
    }
    
    @Override
    protected void getGpsSuccess(TalpicModel.TM_Geo_Info talpicGeoInfo) {
        this.talpicGeoInfo = talpicGeoInfo;
        this.gpsDialog.dismiss();
    }

    @Override
    protected void getGpsTimeout() {
        this.gpsDialog.dismiss();
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                CommonUtil.toast(getApplicationContext(), R.string.get_gps_timeout);
            }
        });
    }
    
    /**
     * Builds the full-screen tag dialog on first use and only refreshes the chosen marks on later
     * calls. The tags listed are therefore those global held when the dialog first opened.
     */
    private final void openTagDialog() {
        if (this.tagDialog == null) {
            tagDialog = new FullScreenDialog(this);
            tagDialog.setContentView(R.layout.tag_list_view);
            tagDialog.setAnimations(R.style.Android_Animations_Right);
            
            ListView listView = (ListView)tagDialog.findViewById(R.id.listView);
            List<TalpicC2S_Item.TCA_GetTagList.ItemTag> gTaglist = this.global.getTagList();
            List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagList = null;
            // Copies the global tag list into a new list for the adapter; a null global list is
            // passed on as null.
            if (gTaglist != null) {
                tagList = new ArrayList<TalpicC2S_Item.TCA_GetTagList.ItemTag>();
                for (TalpicC2S_Item.TCA_GetTagList.ItemTag tag : gTaglist) {
                    tagList.add(tag);
                }
            }
            tagListViewAdapter =  new ChooseTagListViewAdapter(this, tagList);
            tagListViewAdapter.setChoosedTag(choosedTagList);
            listView.setAdapter(tagListViewAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // A tap toggles that tag and then closes the dialog.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    addOrRemoveTag(tagListViewAdapter.getItem(position));
                    tagDialog.dismiss();
                }
                
            });
            tagDialog.show();
            // The close button is looked up after show and routed to the tagListDismiss case in
            // onClick.
            View tagListDismiss = tagDialog.findViewById(R.id.tagListDismiss);
            tagListDismiss.setVisibility(View.VISIBLE);
            tagListDismiss.setOnClickListener(this);
        }
        else {
            tagDialog.show();
            tagListViewAdapter.setChoosedTag(this.choosedTagList);
            tagListViewAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Toggles a tag id in choosedTagList and keeps tagTxt in step: adding appends the localized
     * name, while removing rebuilds the whole text from the remaining ids.
     */
    private final void addOrRemoveTag(TalpicC2S_Item.TCA_GetTagList.ItemTag talpicTag) {
        if (choosedTagList == null) {
            choosedTagList = new ArrayList<Integer>(1);
        }
        boolean add = true;
        // remove(Object) deletes by value here because tagId is an Integer. Breaking right after
        // the removal stops the loop from going on over a list it has just changed.
        for (Integer tagId : choosedTagList) {
            if (talpicTag.getFId() == tagId.intValue()) {
                add = false;
                choosedTagList.remove(tagId);
                break;
            }
        }
        if (add) {
            // Adding stops at three tags: with ids [1, 4, 9] chosen, a fourth tap only shows a
            // toast.
            if (choosedTagList.size() >= 3) {
                CommonUtil.toast(this, R.string.publish_tag_list_out_of_max);
            }
            else {
                String tagName = null;
                // Locales whose language starts with zh use the Chinese name; all others use the
                // English one.
                if (Locale.getDefault().getLanguage().startsWith("zh")) {
                    tagName = talpicTag.getFNameCn();
                }
                else {
                    tagName = talpicTag.getFNameEn();
                }
                choosedTagList.add(new Integer(talpicTag.getFId()));
                String txt = tagTxt.getText().toString();
                if (StringUtils.isNotEmpty(txt)) {
                    tagTxt.append(",");
                }
                tagTxt.append(tagName);
            } 
        }
        else {
            // After a removal the text is rebuilt from global.getTagNameById. For example,
            // removing 7 from [4, 7] leaves only the name of 4.
            tagTxt.setText("");
            for (int index = 0;index < choosedTagList.size();index ++) {
                Integer tagId = choosedTagList.get(index);
                if (index != 0) {
                    tagTxt.append(",");
                }
                tagTxt.append(this.global.getTagNameById(tagId.intValue()));
            } 
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.publishTitle:
                    publishMedia.showBorder(true);
                    publishTagArea.showBorder(false);
                    otherInfoArea.showBorder(false);
                    break;
            }
        }
    }
    
    /**
     * Uploads the composed item off the UI thread and finishes the activity on success; each
     * publish click runs a new instance.
     */
    private class CreateItemTask extends AsyncTask<TalpicService, Integer, TalpicC2S_Item.TCA_CreateItem> {
        private String itemTitle;
        private ProgressDialog pDialog;
        private String picturePathTemp;
        /**
         * Whether to post to share assistants after success; fixed when the task is created.
         */
        private boolean shareToOther = false;
        
        public CreateItemTask(boolean shareToOther) {
            this.shareToOther = shareToOther;
        }
        
        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(PublishItemActivity.this, PublishItemActivity.this.getString(R.string.publish_item_dialog_title),
                    getString(R.string.publish_item_dialog_message));
            pDialog.setCancelable(true);
            pDialog.show();
        }
        
        @Override
        protected TalpicC2S_Item.TCA_CreateItem doInBackground(TalpicService... params) {
            // Payloads are added audio first, then image. The file-id mapping after the response
            // depends on this order.
            itemTitle = publishTitle.getText().toString();
            List<TalpicModel.TM_Payload> files = new ArrayList<TalpicModel.TM_Payload>();
            String audioPathTemp = audioPath;
            if (StringUtils.isNotEmpty(audioPathTemp)) {
                TalpicModel.TM_Payload.Builder p = TalpicModel.TM_Payload.newBuilder();
                p.setFType(TalpicModel.TM_Payload.Type.Audio);
                byte bytes[] = FileUtils.getBytes(audioPathTemp);
                p.setFSize(bytes.length);
                p.setFData(ByteString.copyFrom(bytes));
                // For audio, the dimension field holds CameraTool.timeOfVoice of the file.
                p.setFDimension(CameraTool.timeOfVoice(audioPathTemp));
                files.add(p.build());
            }
            picturePathTemp = picturePath;
            if (StringUtils.isNotEmpty(picturePathTemp)){
                TalpicModel.TM_Payload.Builder p = TalpicModel.TM_Payload.newBuilder();
                p.setFType(TalpicModel.TM_Payload.Type.Image);
                byte bytes[] = FileUtils.getBytes(picturePathTemp);
                p.setFSize(bytes.length);
                p.setFData(ByteString.copyFrom(bytes));
                // The image is decoded again to read its pixel size. For example, 640 x 480 packs
                // to 640 * 65536 + 480 = 41943520; only the low 16 bits of each value are kept.
                Bitmap bitmap = ImageUtil.getBitmap(ImageUtil.getBytes(picturePathTemp));
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // width in the high 16 bits, height in the low 16 bits
                p.setFDimension((w << 16) & 0xffff0000 | (h & 0x0000ffff));
                files.add(p.build());
                // The bitmap was needed only for its size, so it is recycled right away.
                bitmap.recycle();
            }
            TalpicModel.TM_Geo_Info geoInfo = null;
            // Location is sent only when one is stored and the box is still checked.
            if (talpicGeoInfo != null) {
                if (locationSign.isChecked()) {
                    geoInfo = talpicGeoInfo;
                }
            }
            // Sends the title, tag ids, payloads, optional location and the open box state. A null
            // or non-SUCCESS response skips all of the local bookkeeping below.
            TalpicC2S_Item.TCA_CreateItem resp = params[0].createItem(itemTitle, choosedTagList, files, geoInfo, openSign.isChecked());
            if (resp != null && resp.getFCode() == TalpicModel.TM_Result_Code.SUCCESS){
                // Increments the stored publish count, starting from "0" when unset; "4" becomes
                // "5".
                String publishCountStr = global.getSetting("PUBLISH_WORKS_COUNT_KEY", "0");
                int publishCount = Integer.parseInt(publishCountStr);
                global.setSetting("PUBLISH_WORKS_COUNT_KEY", String.valueOf(publishCount + 1));
                
                // File ids are matched to payloads by position. Audio takes index 0; the picture
                // takes index 0 when only one id came back and index 1 otherwise.
                List<String> fids = resp.getFFileIdList();
                int size = fids.size();
                if (size > 0) {
                    if (StringUtils.isNotEmpty(audioPathTemp)) {
                        String audioPid = fids.get(0);
                        byte bytes[] = FileUtils.getBytes(audioPathTemp);
                        // The uploaded audio bytes are cached under the returned id, both in the
                        // database and as a file, and then the temporary recording is deleted.
                        TalpicDataDAOImpl.getInstance(PublishItemActivity.this).updateData(audioPid, 10, bytes, System.currentTimeMillis());
                        try {
                            FileUtils.saveFile(bytes, audioPid, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        FileUtils.deleteFile(audioPathTemp);
                    }
                    if (StringUtils.isNotEmpty(picturePathTemp)){
                        String picturePid = null;
                        if (size == 1) {
                            picturePid = fids.get(0);
                        }
                        else {
                            picturePid = fids.get(1);
                        }
                        byte bytes[] = FileUtils.getBytes(picturePathTemp);
                        // The picture bytes are cached under their returned id the same way; a
                        // failed file save is ignored.
                        TalpicDataDAOImpl.getInstance(PublishItemActivity.this).updateData(picturePid, 5, bytes, System.currentTimeMillis());
                        try {
                            FileUtils.saveFile(bytes, picturePid, 4);
                        } catch (IOException e) {
                        }
                        // When sharing, the picture file is left in place because onPostExecute
                        // passes its path to shareInfo; onDestroy deletes it later.
                        if (!shareToOther) {
                            FileUtils.deleteFile(picturePathTemp);
                        }
                    }
                }
            }
            
            return resp;
        }

        @Override
        protected void onPostExecute(TalpicC2S_Item.TCA_CreateItem result) {
            // On success with sharing, every authorized assistant gets a post. Unlike
            // initItemInfo, all five are checked, so several can post.
            boolean respSuccess = false;
            if (result != null && result.getFCode() == TalpicModel.TM_Result_Code.SUCCESS) {
                respSuccess = true;
                if (shareToOther) {
                    boolean sinaShare = false;
                    boolean facebookShare = false;
                    boolean qqShare = false;
                    boolean renrenShare = false;
                    boolean tencentShare = false;
                    
                    WeiboAssistant sa = shareUtil.getAssistant(1, PublishItemActivity.this);
                    if (sa.isAuthorizeAction()) {
                        sinaShare = true;
                    }
                    
                    WeiboAssistant fa = shareUtil.getAssistant(2, PublishItemActivity.this);
                    if (fa.isAuthorizeAction()) {
                        facebookShare = true;
                    }
                    
                    WeiboAssistant re = shareUtil.getAssistant(3, PublishItemActivity.this);
                    if (re.isAuthorizeAction()) {
                        renrenShare = true;
                    }
                    
                    WeiboAssistant tencent = shareUtil.getAssistant(5, PublishItemActivity.this);
                    if (tencent.isAuthorizeAction()) {
                        tencentShare = true;
                    }
                    
                    WeiboAssistant qq = shareUtil.getAssistant(4, PublishItemActivity.this);
                    if (qq.isAuthorizeAction()) {
                        qqShare = true;
                    }
                    
                    if (sinaShare || facebookShare || renrenShare || tencentShare || qqShare) {
                        // The text comes from getShareInfo. Assistants 1 and 2 get the local
                        // picture path, 3 only the item URL, 5 the text and image URL, and 4 the
                        // text, item URL and image URL; imageUrl stays empty when there is no
                        // picture.
                        String itemId = result.getFItemId();
                        
                        String shareInfo = shareUtil.getShareInfo(PublishItemActivity.this, itemId, itemTitle);
                        String imageUrl = "";
                        if (StringUtils.isNotEmpty(picturePathTemp)) {
                            imageUrl = shareUtil.getShareImageUrl(PublishItemActivity.this, itemId);
                        }
                        
                        if (sinaShare) {
                            shareUtil.shareInfo(sa, picturePathTemp, shareInfo);
                        }
                        
                        if (facebookShare) {
                            shareUtil.shareInfo(fa, picturePathTemp, shareInfo);
                        }
                        
                        if (renrenShare) {
                            shareUtil.shareInfo(re, shareUtil.getShareUrl(PublishItemActivity.this, itemId));
                        }
                        
                        if (tencentShare) {
                            shareUtil.shareInfo(tencent, shareInfo, imageUrl);
                        }
                        
                        if (qqShare) {
                            String itemUrl = shareUtil.getShareUrl(PublishItemActivity.this, itemId);
                            shareUtil.shareInfo(qq, shareInfo, itemUrl, imageUrl);
                        }
                    }
                }
            }
            // The progress dialog is closed for both outcomes.
            pDialog.dismiss();
            pDialog = null;
            
            if (respSuccess) {
                CommonUtil.toast(PublishItemActivity.this, R.string.publish_item_success);
                
                // Returns to SquareActivity, reusing an existing instance and clearing activities
                // above it, then finishes this one. On failure the form stays open so the user can
                // try again.
                Intent intent = new Intent(PublishItemActivity.this, SquareActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PublishItemActivity.this.startActivity(intent);
                PublishItemActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                
                PublishItemActivity.this.finish();
            }
            else {
                CommonUtil.toast(PublishItemActivity.this, R.string.publish_item_failed);
            }
        }

    }
}
