/*
 * Displays one item with its author, main picture and comment list, and lets the user post text,
 * audio or image comments, share the item, and, for editor or manager roles, recommend or shield
 * it. The item arrives as an intent extra; once the base class reports the service bound, a
 * background thread fills in the author avatar, comments and picture, caching bytes in the local
 * data store and in files, and posts the results to the UI thread. The adapter's list always
 * starts with the item, followed either by one Integer marker or by comment objects. Each send
 * path runs checkReplyTxt and then SendCommentTask, which publishes through the service and
 * inserts the new comment locally without a reload.
 */
package com.bravifen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.ViewItemDetailListViewAdapyer;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.MediaInputActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AudioProgressUtil;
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
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewItemDetailActivity extends MediaInputActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener{
	
	/**
	 * Intent extra key under which the caller passes the serialized item; onCreate reads it, and
	 * the rest of the class tolerates it being absent.
	 */
	public static final String INIT_INTENT_ITEM_INFO = "INIT_INTENT_ITEM_INFO";
	
	/**
	 * View tag the adapter is expected to put on the picture's progress indicator; the picture
	 * loader looks it up by this tag to hide it.
	 */
	public static final String TAG_LOADING_ITEM_PICTURE = "TAG_LOADING_ITEM_PICTURE";
	
	//话题推荐ID
	private static final int RECOMMEND_ITEM_ID = 7777;
	/**
	 * Both ids act as status codes that travel through UpdateItemStatusThread and the handler
	 * bundle, so the two values must stay distinct.
	 */
	private static final int REFUSE_ITEM_ID = 8888;
	
	private View goBack;
	
	private TalpicModel.TM_Item_Info itemInfo;
	
	private PullToRefreshListView pullListView;
	private ListView listView;
	private ViewItemDetailListViewAdapyer listViewAdapter;
	
	private ImageView itemAuthorHead;
	private TextView itemAuthorName;
	
	protected ProgressDialog pDialog;
	
	private TalpicAlertUtil.OnAlertItemClick onAlertSelectId;
	
	/**
	 * Copy of the item id taken in onCreate and used by sending and admin actions; onRefresh
	 * replaces itemInfo but does not update this field.
	 */
	private String itemId;
	
	/**
	 * Set when no cached avatar exists at startup, so getUserHeadImage fetches it once the service
	 * is bound.
	 */
	private boolean needLoadHead = false;
	
	/**
	 * Reply target set by onReplyClick; checkReplyTxt and a successful send clear all three
	 * together, so they are either all set or all null.
	 */
	private String replyToName;
	private Long replyToUserId;
	private String replyToCommentId;
	//图片对话框
	private FullScreenDialog showImageDialog;
	private ImageView showImage;
	/**
	 * Id of the image currently decoded in showImage, used to skip decoding again when the same
	 * image is opened twice.
	 */
	private String imageId;
	//话题管理对话框items
	private Dialog manageItemDialog;
	//分享帮助类
	private ShareUtil shareUtil;
	
	/**
	 * Audio playback state; the state listener in initAudioObject resets audioPlaying and stops
	 * audioPlayer when playback stops or finishes.
	 */
	public RoundProgressBar audioPlayer;
	public String playingAudioId;
	public boolean audioPlaying = false;
	public String audioPath;
	
	public AudioProgressUtil audioProgressUtil;
	
	public AudioTool audioTool;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.view_item_detail);
		super.onCreate(savedInstanceState);
		
		// itemInfo may be null if the extra is missing; each later use checks it first.
		itemInfo = (TalpicModel.TM_Item_Info) this.getIntent().getSerializableExtra(INIT_INTENT_ITEM_INFO);
		
		if(itemInfo != null)
			itemId = itemInfo.getFItemId();
		
		goBack = findViewById(R.id.goBack);
		goBack.setOnClickListener(this);
		
		itemAuthorHead = (ImageView) this.findViewById(R.id.itemAuthorHead);
		
		itemAuthorName = (TextView) this.findViewById(R.id.itemAuthorName);
		itemAuthorHead.setOnClickListener(this);
		
		if(itemInfo != null){
			itemAuthorName.setText(itemInfo.getFAuthorName());
			long userIdTemp = itemInfo.getFAuthorId();
			
			// Only a positive author id has a cached avatar; otherwise a generated placeholder
			// head is shown and nothing is fetched.
			if(userIdTemp > 0){
				
				// Reads the avatar bytes cached under the author id; on a miss a placeholder is
				// shown and the fetch is deferred until the service is bound.
				byte[] headBytes = FileUtils.getBytes(String.valueOf(userIdTemp), 8);
				
				if(headBytes != null && headBytes.length > 0)
					itemAuthorHead.setImageDrawable(ImageUtil.getDrawable(headBytes));
				else{				
					needLoadHead = true;
					itemAuthorHead.setImageResource(ImageUtil.randomHeadBySex(TalpicModel.TM_Sex.None, itemInfo.getFAuthorName()));
				}	
			}
			else{
				itemAuthorHead.setImageResource(ImageUtil.randomHeadBySex(TalpicModel.TM_Sex.None, itemInfo.getFAuthorName()));
			}
		}
		
		pullListView = (PullToRefreshListView) this.findViewById(R.id.pullListView);
		listView = pullListView.getRefreshableView();
		
		// The initial list is [itemInfo, 0]; the marker 0 tells TheadGetPicture that comments
		// still need to be fetched.
		listViewAdapter = new ViewItemDetailListViewAdapyer(this, getDataList());
		listViewAdapter.setAbsListView(listView);
		listView.setAdapter(listViewAdapter);
		listView.setSelector(R.color.transparent);
		pullListView.setOnRefreshListener(this);
		initMediaInputView(true);
		shareUtil = ShareUtil.getInstance();
		
		initAudioObject();
	}
	
	/**
	 * Wires playback callbacks so the list's round progress bar stops when audio stops or reaches
	 * its end; onError leaves the state untouched.
	 */
	private void initAudioObject(){
		audioProgressUtil = new AudioProgressUtil(this, listView);
		
		audioTool = getAudioTool();
		audioTool.setOnStateChangedListener(new OnStateChangedListener() {
			
			@Override
			public void onStateChanged(int state) {
				if(state == PLAY_STOP || state == PLAY_OVER){
					if(audioPlayer != null){
						audioPlaying = false;
						audioPlayer.stop();
					}
				}					
			}
			
			@Override
			public void onError(int error) {
						
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handle;
		if(CommonUtil.touchLeft2Right(ev)){
			goBack();
			handle = true;
		}
		else
			handle = super.dispatchTouchEvent(ev);
		return handle;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 5 is the one shareItemInfo uses for the share settings screen; sharing
		// continues only if that screen returns IS_SHARE true.
		if(resultCode == RESULT_OK && requestCode == 5){
			boolean isShare = data.getBooleanExtra("IS_SHARE", false);
			if(isShare)
				this.shareInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		if(listViewAdapter != null)
			listViewAdapter.setTalpicService(service);
		if(listView != null){
			// Posting queues the load behind pending UI work, so the list has laid out its rows
			// before the loader looks up views by tag.
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					loadingPageData();
				}
			});
		}		
		getUserHeadImage();
	}
	
	/**
	 * Clears the flag before fetching, so a second bind does not start a second avatar request.
	 */
	private final void getUserHeadImage(){
		if(needLoadHead){
			needLoadHead = false;
			
			AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
			asyncPayloadUtil.setService(service);
			asyncPayloadUtil.loadHeadIconByUserId(itemInfo.getFAuthorId(), itemInfo.getFAuthorAvatar(),
					null, new AsyncPayloadUtil.UserHeadCallback() {

						@Override
						public void getPayloadSuccess(byte[] bytes, long userId,
								Object extraData) {
							if(bytes != null && bytes.length > 0)
								itemAuthorHead.setImageDrawable(ImageUtil.getDrawable(bytes));
						}
					});
		}
	}
	
	/**
	 * Builds the starting adapter list: the item at index 0 and the Integer 0 at index 1.
	 */
	public List<Object> getDataList(){
		List<Object> listObject = new ArrayList<Object>();
		
		listObject.add(itemInfo);
		listObject.add(Integer.valueOf(0));
		return listObject;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both audio tools are stopped, so playback started from either one does not outlive the
		// screen.
		audioProgressUtil.getAudioTool().stopMedia();
		audioTool.stopMedia();
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.goBack:
			// The back button only acts when recordAreaShowing() returns true.
			if(recordAreaShowing()){
				goBack();
			}
			break;
		// Tapping anywhere on the full-screen image layout closes the image dialog.
		case R.id.showImageLayout:
			showImageDialog.dismiss();
			break;
		case R.id.itemAuthorHead:
			if(itemInfo != null){
				TalpicModel.TM_User.Builder b = TalpicModel.TM_User.newBuilder();
				b.setFUid(itemInfo.getFAuthorId());
				b.setFAvatarFid(itemInfo.getFAuthorAvatar());
				b.setFName(itemInfo.getFAuthorName());
				Intent intent = new Intent(this, UserActivity.class);
				intent.putExtra("INTENT_USER_INFO", b.build());
				// CLEAR_TOP brings back an existing UserActivity instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		}
	}
	
	/**
	 * Queries the authorization state of the five assistants; if none is authorized, the settings
	 * screen opens for result 5, and onActivityResult resumes sharing from there.
	 */
	public void shareItemInfo(){
		boolean sinaShare = false,facebookShare = false,tencentShare = false,renrenShare=false,qqShare=false;
		
		WeiboAssistant sa = shareUtil.getAssistant(1, this);
		
		if(sa.isAuthorizeAction())
			sinaShare = true;
		
		WeiboAssistant fa = shareUtil.getAssistant(2, this);
		
		if(fa.isAuthorizeAction())
			facebookShare = true;
		
		WeiboAssistant re = shareUtil.getAssistant(3, this);
		
		if(re.isAuthorizeAction())
			renrenShare = true;
		
		WeiboAssistant tencent = shareUtil.getAssistant(5, this);
		
		if(tencent.isAuthorizeAction())
			tencentShare = true;
		
		WeiboAssistant qq = shareUtil.getAssistant(4, this);
		
		if(qq.isAuthorizeAction())
			qqShare = true;
		
		if(!(sinaShare || facebookShare || renrenShare || tencentShare || qqShare)){
			Intent intent = new Intent(this, ShareSettingActivity.class);
			intent.putExtra("TIP_INFO", getString(R.string.no_share_setting));
			startActivityForResult(intent, 5);
			
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
	    	shareInfo();
	    }
	}
	
	/**
	 * Shares the item through each authorized assistant, checking authorization again because it
	 * can also be reached from onActivityResult.
	 */
	private void shareInfo(){
		if(itemInfo != null){
			CommonUtil.toast(this, R.string.share_ing);
			
			List<TalpicModel.TM_Payload> files = itemInfo.getFFilesList();
			TalpicModel.TM_Payload picture = null;
			// Picks the first payload of type Image; when there is none, imagePath stays null and
			// smallImageUrl stays empty.
			if(files != null){
				for(TalpicModel.TM_Payload p : files){
					if(p.getFType() == TalpicModel.TM_Payload.Type.Image){
						picture = p;
						break;
					}
				}
			}
			
			boolean sinaShare = false,facebookShare = false,tencentShare = false,renrenShare=false,qqShare=false;
			
			WeiboAssistant sa = shareUtil.getAssistant(1, this);
			
			if(sa.isAuthorizeAction())
				sinaShare = true;
			
			WeiboAssistant fa = shareUtil.getAssistant(2, this);
			
			if(fa.isAuthorizeAction())
				facebookShare = true;
			
			WeiboAssistant re = shareUtil.getAssistant(3, this);
			
			if(re.isAuthorizeAction())
				renrenShare = true;
			
			WeiboAssistant tencent = shareUtil.getAssistant(5, this);
			
			if(tencent.isAuthorizeAction())
				tencentShare = true;
			
			WeiboAssistant qq = shareUtil.getAssistant(4, this);
			
			if(qq.isAuthorizeAction())
				qqShare = true;
			
			
			if(sinaShare || facebookShare || renrenShare || tencentShare || qqShare){
				String itemId = itemInfo.getFItemId();
				String text = shareUtil.getShareInfo(this, itemId, itemInfo.getFTitle());
				
				String smallImageUrl = "";
				if(picture!= null)
					smallImageUrl = shareUtil.getShareImageUrl(this, itemId);
				
				String imagePath = null;
				
				if(picture!= null){
					// Looks for the image file first, then the local data store record, writing
					// that record to a file so the assistants get a path; a write failure leaves
					// imagePath null.
					if(FileUtils.hasFile(picture.getFFid(), 4))
						imagePath = FileUtils.getFilePath(picture.getFFid(), 4);
					else{
						TalpicData talpicData = TalpicDataDAOImpl.getInstance(this).getData(picture.getFFid(), 5);
						if(talpicData != null){
							byte[] data = talpicData.getData();
							if(data != null && data.length > 0){
								try {
									imagePath = FileUtils.saveFile(data, picture.getFFid(), 4);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}				
				
				// Each assistant receives a different argument set: some get the image path and
				// text, one gets only the item URL, one the text with an image URL, one the text,
				// URL and image URL.
				if(sinaShare)
					shareUtil.shareInfo(sa, imagePath, text);
				if(facebookShare)
					shareUtil.shareInfo(fa, imagePath, text);
				if(renrenShare)
					shareUtil.shareInfo(re, shareUtil.getShareUrl(this, itemId));
				if(tencentShare)
					shareUtil.shareInfo(tencent, text, smallImageUrl);
				if(qqShare){
					String infoUrl = shareUtil.getShareUrl(this, itemId);
					shareUtil.shareInfo(qq, text, infoUrl, smallImageUrl);
				}
			}
		}
	}
	
	/**
	 * replaceText removes any leading reply prefix, so only the user's words are sent; the reply
	 * target travels in separate fields.
	 */
	protected void sendMessage(String text) {
		checkReplyTxt();
		SendCommentTask task = new SendCommentTask(replyToUserId, replyToName, replyToCommentId, replaceText(text));
		task.execute(0);
	}
	
	/**
	 * The payload dimension holds the recording's duration as returned by CameraTool.timeOfVoice.
	 */
	protected void sendAudio(String audioPath){
		TalpicModel.TM_Payload.Builder p = TalpicModel.TM_Payload.newBuilder();
		p.setFType(TalpicModel.TM_Payload.Type.Audio);
		byte[] audioData = FileUtils.getBytes(audioPath);
		p.setFSize(audioData.length);
		p.setFData(ByteString.copyFrom(audioData));
		p.setFDimension(CameraTool.timeOfVoice(audioPath));
		checkReplyTxt();
		SendCommentTask task = new SendCommentTask(replyToUserId, replyToName, replyToCommentId, p.build());
		task.execute(0);
	}
	
	protected void sendPicture(String picturePath){
		TalpicModel.TM_Payload.Builder p = TalpicModel.TM_Payload.newBuilder();
		p.setFType(TalpicModel.TM_Payload.Type.Image);
		byte[] pictureData = FileUtils.getBytes(picturePath);
		p.setFSize(pictureData.length);
		p.setFData(ByteString.copyFrom(pictureData));	
		
		// The file is decoded only to read its size for the dimension field.
		Bitmap bitmap = ImageUtil.getBitmap(ImageUtil.getBytes(picturePath));
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		//宽放高16位，高放低16位
		int w16 = w << 16 & 0xFFFF0000;
		int h16 = h & 0xFFFF;
		int whMix = w16 | h16;
		
		p.setFDimension(whMix);
		checkReplyTxt();
		SendCommentTask task = new SendCommentTask(replyToUserId, replyToName, replyToCommentId, p.build());
		task.execute(0);
	}
	
	/**
	 * Drops the reply target unless the input still begins with the reply prefix for replyToName.
	 * If the user deleted the prefix, the comment goes out as a plain comment.
	 */
	private void checkReplyTxt(){
		String text = inputText.getText().toString();		
		if(StringUtils.isNotEmpty(replyToName) && text.indexOf(String.format(getString(R.string.reply_user), replyToName)) != 0){
			replyToName = null;
			replyToUserId = null;
			replyToCommentId = null;
		}
	}
	
	/**
	 * Publishes one comment off the UI thread, either text or a media payload depending on the
	 * constructor. It then inserts the result into the list; the reply fields are copied in, so
	 * later edits to the activity fields do not affect a send already in flight.
	 */
	private class SendCommentTask extends AsyncTask<Integer, Integer, String>{
		private TalpicModel.TM_Payload mFile;
		private String mText;
		private String mReplyToName;
		private String mReplyToCommentId;
		private Long mReplyToUserId;
		private long createTime;
		
		public SendCommentTask(Long replyToUserId, String replyToName, String replyToCommentId,
				TalpicModel.TM_Payload file){
			mReplyToUserId = replyToUserId;
			mReplyToName = replyToName;
			mReplyToCommentId = replyToCommentId;
			mFile = file;
		}
		
		public SendCommentTask(Long replyToUserId, String replyToName, String replyToCommentId,
				String text){
			mReplyToUserId = replyToUserId;
			mReplyToName = replyToName;
			mReplyToCommentId = replyToCommentId;
			mText = text;
		}
		
		@Override
		protected void onPreExecute() {
			// Without an item id no dialog is shown, and doInBackground will return null.
			if(!StringUtils.isEmpty(itemId)){
				// The dialog is shared with the activity field: an existing one is reused with a
				// new message, and onPostExecute dismisses it and clears the field.
				if(pDialog == null){
					pDialog = ProgressDialog.show(ViewItemDetailActivity.this, getString(R.string.comment_process_title),
							getString(R.string.comment_send_process_ing));
					pDialog.setCancelable(true);			
				}
				else
					pDialog.setMessage(getString(R.string.comment_send_process_ing));
				
				if(!pDialog.isShowing())
					pDialog.show();
			}				
		}

		@Override
		protected String doInBackground(Integer... params) {
			String commentId;
			// Sends nothing if the item id is missing, there is neither text nor payload, the
			// server is not connected or the user is anonymous; commentId then stays null and
			// onPostExecute reports failure.
			if(!StringUtils.isEmpty(itemId) && (StringUtils.isNotEmpty(mText) || mFile != null)
					&& isServerConnected() && !isAnonymous()){
				// The time is taken just before the request and later stamps the locally inserted
				// comment.
				createTime = System.currentTimeMillis();
				commentId = service.publishComment(itemId, itemInfo.getFAuthorId(), mReplyToUserId, mReplyToCommentId, mText, mFile);
			}
			else
				commentId = null;
			
			// After a successful media send, the payload is rebuilt with the comment id as its
			// file id, and its bytes are cached under that id. That lets the list show the new
			// media without downloading it again.
			if(mFile != null && StringUtils.isNotEmpty(commentId)){
				TalpicModel.TM_Payload.Builder b = TalpicModel.TM_Payload.newBuilder(mFile);
				b.setFFid(commentId);
				mFile = b.build();	
				
				ByteString byteString = mFile.getFData();
				if(byteString != null){					
					byte[] data = byteString.toByteArray();
					
					// Store type 13 is used for images and 14 for audio; only images are also
					// written to a file.
					int type = 13;
					if(mFile.getFType() == TalpicModel.TM_Payload.Type.Audio)
						type = 14;
					
					TalpicDataDAOImpl.getInstance(ViewItemDetailActivity.this).saveData(commentId,
							type , data, System.currentTimeMillis());
					
					if(type == 13)
						try {
							FileUtils.saveFile(data, commentId, 7);
						} catch (IOException e) {}
				}					
			}
			
			return commentId;		
		}
		
		protected void onPostExecute(String response) {
			if(pDialog != null && pDialog.isShowing()){
				pDialog.dismiss();				
				pDialog = null;
			}				
			
			// A non-empty id means the server accepted the comment.
			if(StringUtils.isNotEmpty(response)){
				
				sendSuccess();
				
				// Clearing the reply target after success means the next comment is not sent as a
				// reply.
				replyToName = null;
				replyToUserId = null;
				replyToCommentId = null;
				
				TalpicModel.TM_Comment.Builder b = TalpicModel.TM_Comment.newBuilder();
				// The comment is built locally from the signed-in user and the values sent, rather
				// than fetched back from the server.
				b.setFAuthorId(global.getUser_2().getFUid());
				
				if(StringUtils.isNotEmpty(global.getUser_2().getFAvatarFid()))
					b.setFAuthorAvatar(global.getUser_2().getFAvatarFid());
				if(StringUtils.isNotEmpty(global.getUser_2().getFName()))
					b.setFAuthorName(global.getUser_2().getFName());
				
				b.setFCdate(createTime);
				
				if(mFile != null)
					b.setFFile(mFile);
				
				b.setFId(response);
				b.setFItemId(itemId);
				
				if(StringUtils.isNotEmpty(mReplyToCommentId))
					b.setFReplyToCommId(mReplyToCommentId);
				if(mReplyToUserId != null)
					b.setFReplyToId(mReplyToUserId);
				if(StringUtils.isNotEmpty(mReplyToName))
					b.setFReplyToName(mReplyToName);
				if(StringUtils.isNotEmpty(mText))
					b.setFText(mText);
				
				List<Object> dataList = listViewAdapter.getList();
				// The new comment goes first, after the item. For example, [item, c1, c2] becomes
				// [item, new, c1, c2], and [item, 2] becomes [item, new]. A list shorter than two
				// elements is handed back without the new comment.
				if(dataList != null && dataList.size() >= 2){
					// subList is a view of dataList; the result is copied into a fresh list before
					// setList.
					List<Object> newListData = dataList.subList(1, dataList.size());
					Object obj = newListData.get(0);
					if(obj instanceof TalpicModel.TM_Comment)
						newListData.add(0, b.build());
					else{						
						newListData = new ArrayList<Object>();
						newListData.add(b.build());						
					}
					dataList = new ArrayList<Object>();
					dataList.add(itemInfo);
					dataList.addAll(newListData);
				}
				listViewAdapter.setList(dataList);
				
				listViewAdapter.notifyDataSetChanged(true);
				listView.setSelection(2);
			}				
			else{
				CommonUtil.toast(ViewItemDetailActivity.this, R.string.comment_send_failed);
				String txt = inputText.getText().toString();
				// On failure the text is restored only when the input is empty, so anything the
				// user typed since is kept.
				if(StringUtils.isEmpty(txt))
					inputText.setText(mText);
			}				
		}
	}	
	
	/**
	 * Builds a regex anchored at the start from the reply_user format, with a name made of
	 * letters, digits, CJK characters, dot, underscore, parentheses or asterisk. For example, the
	 * input reply prefix for a user followed by "hi" becomes "hi".
	 */
	private String replaceText(String text){
		String check = "^"+String.format(getString(R.string.reply_user), "[a-zA-Z0-9\\u4e00-\\u9fa5\\.\\_\\(\\)\\*]+");
		return text.replaceAll(check, "");
	}
	
	/**
	 * Starts a new loader thread on each call; onRefresh calls it again after every successful
	 * refresh.
	 */
	public void loadingPageData(){
		new TheadGetPicture().start();
	}
	
	protected void goBack(){
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	/**
	 * Runs three steps in order: the author avatar in the item row, comments when the list still
	 * holds marker 0 or 4, and the item's picture. Each step reads the file cache, then the local
	 * data store, then the server, and hands UI changes to runOnUiThread.
	 */
	private class TheadGetPicture extends Thread{
		public TheadGetPicture(){
			super("Get_big_picture_thread");
		}
		
		public void run(){
			if(itemInfo != null && isServerConnected()){
				byte[] bytes = (byte[]) null;
				String itemId = itemInfo.getFItemId();
				String authorAvatarStr = itemInfo.getFAuthorAvatar();
				
				if(StringUtils.isNotEmpty(authorAvatarStr)){
					long userId = itemInfo.getFAuthorId();
					String authorId = String.valueOf(userId);
					
					ImageView userHeadViewTemp = null;
					try{
						// The avatar view is found by a tag of item id plus avatar id; any
						// exception leaves it null and skips the avatar step.
						userHeadViewTemp = (ImageView) listView.findViewWithTag(new StringBuilder(String.valueOf(itemId)).append(authorAvatarStr).toString());
					}catch(Exception e){}
					
					final ImageView userHeadView = userHeadViewTemp;
					
					if(userHeadView != null){
						// When the avatar file already exists, this step does nothing.
						boolean hasFile = FileUtils.hasFile(authorId, 8);
						
						if(!hasFile)
						{
							TalpicData talpicData = TalpicDataDAOImpl.getInstance(ViewItemDetailActivity.this).getData(authorId, 8);
							
							if(talpicData != null)
								bytes = talpicData.getData();
							
							if(bytes == null || bytes.length == 0){
								bytes = service.getUserAvatar(userId, authorAvatarStr);
							}
							
							if(bytes != null && bytes.length > 0){
								// Bytes fetched from any source are written to both the data store
								// and the file cache, so the next load hits the file.
								TalpicDataDAOImpl.getInstance(ViewItemDetailActivity.this).updateData(authorId, 8, bytes, System.currentTimeMillis());
								try {
									FileUtils.saveFile(bytes, authorId, 8);
								} catch (IOException e) {}
								
								final byte[] dataBytes = bytes;
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										userHeadView.setBackgroundDrawable(ImageUtil.getDrawable(dataBytes));
										userHeadView.setImageDrawable(null);
									}
								});
							}
							
						}
					}
				}
				
				// Index 1 holds either the first comment or an Integer marker. Comments are
				// fetched only for marker 0 (initial) or 4 (set when a previous fetch returned
				// null); marker 2 (set for an empty result) is left alone.
				Object obj = listViewAdapter.getItem(1);
				
				if(!(obj instanceof TalpicModel.TM_Comment)){
					
					if(((Integer)obj).intValue() == 0 || ((Integer)obj).intValue() == 4){
						List<TalpicModel.TM_Comment> commentList = service.getItemComments(itemId,
								System.currentTimeMillis(), 0, null, null);
						List<Object> list = new ArrayList<Object>();
						
						list.add(itemInfo);
						if(commentList == null)
							list.add(Integer.valueOf(4));
						else if(commentList.isEmpty()){
							list.add(Integer.valueOf(2));
						}
						else
							list.addAll(commentList);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								listViewAdapter.setList(list);
								listViewAdapter.notifyDataSetChanged();
							}
						});	
					}
				}
				
				List<TalpicModel.TM_Payload> files = itemInfo.getFFilesList();
				TalpicModel.TM_Payload picture = null;
				for(TalpicModel.TM_Payload p : files){
					// Selects the first payload whose type number is 1.
					if(p.getFType().getNumber() == 1){
						picture = p;
						break;
					}
				}
				
				if(picture != null){
					bytes = null;
					bytes = (byte[]) bytes;
					boolean hasFile = FileUtils.hasFile(picture.getFFid(), 4);
					
					// The picture is loaded and the UI updated only when no picture file exists
					// yet.
					if(!hasFile)
					{
						TalpicData talpicData = TalpicDataDAOImpl.getInstance(ViewItemDetailActivity.this).getData(picture.getFFid(), 5);
						
						if(talpicData != null)
							bytes = talpicData.getData();
						
						if(bytes == null || bytes.length == 0){	
							bytes = service.getFile(1, picture.getFFid());
						}
							
						if(bytes != null && bytes.length > 0){
							TalpicDataDAOImpl.getInstance(ViewItemDetailActivity.this).updateData(picture.getFFid(), 5, bytes, System.currentTimeMillis());
							try {
								FileUtils.saveFile(bytes, picture.getFFid(), 4);
							} catch (IOException e) {}
						}
						
						// The UI runnable runs even when no bytes were found, so the progress
						// indicator is always hidden and a failure image is shown instead.
						final byte[] dataBytes = bytes;
						final String payloadId = picture.getFFid();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								View loadingItemPictureProgress = listView.findViewWithTag(TAG_LOADING_ITEM_PICTURE);
								
								if(loadingItemPictureProgress != null)
									loadingItemPictureProgress.setVisibility(View.GONE);
								
								ImageView picture = (ImageView) listView.findViewWithTag(payloadId);								
								
								if(picture != null){									
									if(dataBytes != null && dataBytes.length > 0)
										picture.setImageBitmap(ImageUtil.getBitmap(dataBytes));
									else{
										picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										// For the failure image, a row taller than 500 is cut down
										// to 300 so the placeholder does not take a full-size
										// slot.
										if(picture.getLayoutParams().height > 500)
											picture.getLayoutParams().height = 300;
										picture.setImageResource(R.drawable.load_failed);
									}
								}												
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Replaces any existing reply prefix in the input with one for userName and keeps the text the
	 * user already typed after it. Example: the prefix for A plus "hi" becomes the prefix for B
	 * plus "hi".
	 */
	public void onReplyClick(Long userId, String userName, String commentId){
		this.replyToUserId = userId;
		this.replyToName = userName;
		this.replyToCommentId = commentId;
		
		String text = replaceText(inputText.getText().toString());
		inputText.setText(String.format(getString(R.string.reply_user), userName));
		inputText.append(text);
		
		// The media input button loses focus handling here so the keyboard opens on inputText.
		buttonMediaInput.setFocusable(false);
        buttonMediaInput.setFocusableInTouchMode(false);
		
		CommonUtil.openKeyboard(this, inputText);
		// Puts the cursor at the end of the rebuilt text.
		inputText.setSelection(inputText.getText().toString().length());
	}
	
	/**
	 * Creates the full-screen dialog once and reuses it. The bitmap is decoded only when fId
	 * differs from the last one shown; fId must be non-null.
	 */
	public void showImageDialog(String fId, byte[] data){
		if(showImageDialog == null){
			showImageDialog = new FullScreenDialog(this);
			showImageDialog.setContentView(R.layout.show_image);
			showImageDialog.setAnimations(R.style.Android_Animations_Alpha);
			
			showImage = (ImageView) showImageDialog.findViewById(R.id.showImage);
			showImageDialog.findViewById(R.id.showImageLayout).setOnClickListener(this);
		}
		if(!fId.equals(imageId)){
			showImage.setImageBitmap(ImageUtil.getBitmap(data));
			imageId = fId;
		}
		showImageDialog.show();
	}
	
	/**
	 * Creates the management listener once. Button index 0 is recommend and 1 is shield, matching
	 * the order of manageItems in onPrepareOptionsMenu, so editors, who see only one entry, can
	 * only recommend.
	 */
	private TalpicAlertUtil.OnAlertItemClick getOnAlertSelectId(){
		if(onAlertSelectId == null){
			onAlertSelectId = new TalpicAlertUtil.OnAlertItemClick() {
				
				public void onClick(int whichButton) {
					switch(whichButton){
					case 0:
						AlertDialog.Builder builder=new AlertDialog.Builder(ViewItemDetailActivity.this);
						builder.setTitle(R.string.recommend);
						View v = ViewItemDetailActivity.this.getLayoutInflater().inflate(R.layout.recomment_dialog_main, null);
						builder.setView(v);
						final EditText numberEditText = (EditText) v.findViewById(R.id.number);
						numberEditText.setSelection(numberEditText.length());
						builder.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
										
							public void onClick(DialogInterface dialog, int which) {
								if(isServerConnected()){									
									// An empty number field counts as 1.
									int number = 1;
									String numberStr = numberEditText.getText().toString();
									
									if(StringUtils.isNotEmpty(numberStr))
										number = Integer.parseInt(numberStr);
									
									UpdateItemStatusThread thread = new UpdateItemStatusThread(itemId, RECOMMEND_ITEM_ID);
									thread.setNumber(Integer.valueOf(number));
									thread.start();
								}							
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
						break;
						
					case 1:
						builder = new AlertDialog.Builder(ViewItemDetailActivity.this);
						builder.setTitle(R.string.manage);
						builder.setMessage(R.string.confirm_shield);
						builder.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
										
							public void onClick(DialogInterface dialog, int which) {
								if(isServerConnected()){
									UpdateItemStatusThread thread = new UpdateItemStatusThread(itemId, REFUSE_ITEM_ID);
									thread.start();
								}							
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();;
					}
				}
			};
		}		
		return onAlertSelectId;		
	}

	
	/**
	 * Uses the menu key as a toggle for the management dialog. The first press builds it from the
	 * user's role, and later presses show or cancel it. Anonymous users and roles other than
	 * Editor or Manager get nothing, and for those roles the dialog stays null, so it is rebuilt
	 * on every press.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		if(!isAnonymous()){
			if(manageItemDialog == null){				
				String[] manageItems = null;
				TalpicModel.TM_Role role = global.getUser_2().getFRole();
				
				if(role == TalpicModel.TM_Role.Editor)
					manageItems = new String[]{getString(R.string.recommend)};
				else if(role == TalpicModel.TM_Role.Manager)
					manageItems = new String[]{getString(R.string.recommend),getString(R.string.shield)};
				
				if(manageItems != null)
					manageItemDialog = TalpicAlertUtil.showAlert(this, null, manageItems, null, getOnAlertSelectId());
			}
			else if(manageItemDialog.isShowing())
				manageItemDialog.cancel();
			else
				manageItemDialog.show();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRefresh() {		
		// Reloads the item and the newest 20 comments off the UI thread. The refresh indicator is
		// always completed, whether or not the server was reachable.
		new  Thread(){
			public void run(){
				if(isServerConnected() && itemInfo != null){
					String itemId = itemInfo.getFItemId();
					TalpicModel.TM_Item_Info newItemInfo = service.getItemById(itemId);
					// A null result keeps the old item, so the list never loses its first element.
					if(newItemInfo != null)
						itemInfo = newItemInfo;
					
					final List<TalpicModel.TM_Comment> commentList = service.getItemComments(itemId,
							System.currentTimeMillis(), 0, null, 20);
					final List<Object> list = new ArrayList<Object>();
					
					list.add(itemInfo);
					// Same markers as the initial load: 4 when the request returned null, 2 when
					// it returned no comments.
					if(commentList == null)
						list.add(Integer.valueOf(4));
					else if(commentList.isEmpty())
						list.add(Integer.valueOf(2));
					else
						list.addAll(commentList);
					ViewItemDetailActivity.this.runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							listViewAdapter.setList(list);
							// A page shorter than the requested 20 sets continue-load state 2, and
							// a full page sets 0; after a null result the state is left unchanged.
							if(commentList != null){
								if(commentList.size() < 20)
									listViewAdapter.setContinueLoad(2);
								else
									listViewAdapter.setContinueLoad(0);
							}
							
							listView.invalidateViews();
							pullListView.onRefreshComplete();	
							// Runs the loader again so the avatar and picture in the refreshed
							// item row are filled in.
							loadingPageData();
						}
					});
					
				}
				else{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pullListView.onRefreshComplete();							
						}
					});
					
				}
			}
		}.start();
	}	
	
	/**
	 * Sends one admin operation for an item. The thread is named after the item id; number is set
	 * only for recommend and stays null for shield.
	 */
	private class UpdateItemStatusThread extends Thread{
		private String itemInfoId;
		private int status;
		private Integer number;
		
		public UpdateItemStatusThread(String itemInfoId, int state){
			super(itemInfoId);
			this.itemInfoId = itemInfoId;
			status = state;
		}
		
		public void setNumber(Integer number) {
			this.number = number;
		}

		@Override
		public void run() {
			TalpicC2S_Item.TCQ_Item_Admin.TCQ_Admin_OP opType = null;
			
			// Any status other than the two ids leaves opType null.
			if(status == REFUSE_ITEM_ID)
				opType = TalpicC2S_Item.TCQ_Item_Admin.TCQ_Admin_OP.REMOVE_ITEM;
			else if(status == RECOMMEND_ITEM_ID)
				opType = TalpicC2S_Item.TCQ_Item_Admin.TCQ_Admin_OP.ADD_TO_HOT;
			
			TalpicModel.TM_Result_Code response = service.itemAdmin(itemInfoId, opType, number);
			
			// Only success posts a message, so a failed operation shows no feedback.
			if(response == TalpicModel.TM_Result_Code.SUCCESS){
				Bundle bd = new Bundle();
				bd.putString("ITEM_INFO_ID", itemInfoId);
		    	bd.putInt("ITEM_STATUS", status);
		    	
		    	Message msg = new Message();
		    	msg.setData(bd);
	        	updateItemHandler.sendMessage(msg);
			}
		}
	}	
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * toast or finish the screen.
	 */
	private Handler updateItemHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			Bundle bd = msg.getData();
    		int status = bd.getInt("ITEM_STATUS");
    		String itemInfoId = bd.getString("ITEM_INFO_ID");
    		
    		switch(status){
    		case RECOMMEND_ITEM_ID:
    			CommonUtil.toast(ViewItemDetailActivity.this, R.string.recomment_success);
    			break;
    		case REFUSE_ITEM_ID:
    			// A successful shield of the item on screen closes this screen, since the item was
    			// removed.
    			if(itemInfoId != null && itemInfoId.equals(itemId)){
					ViewItemDetailActivity.this.goBack();
				}
    		}
		}
	};
}
