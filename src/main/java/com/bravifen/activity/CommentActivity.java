/*
 * Shows the comments of one item, whose id, author id and "write now" flag come from the launching
 * intent. Comments are loaded by GetCommentsTask, first when the service binds, then on retry or
 * pull-to-refresh. New text, image or audio comments are posted by SendCommentTask, which also
 * appends them to the list locally. Managers can delete a comment through a context menu that
 * hands the row index to DeleteCommentThread. The replyTo* fields are set by onReplyClick, dropped
 * by checkReplyTxt, and cleared after a successful send; pDialog is shared by both tasks.
 */
package com.bravifen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.CommentListViewAdapter;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.MediaInputActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.widget.OnResizeListener;
import com.bravifen.widget.TalpicLinearLayout;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the pull-to-refresh listener so that a pull gesture reaches onRefresh and reloads in
 * refresh mode.
 */
public class CommentActivity extends MediaInputActivity implements PullToRefreshBase.OnRefreshListener {

  /**
   * Intent extra keys: a missing author id reads as -1, and a missing write flag reads as false.
   */
  public static final String INTENT_ITEM_ID         = "INTENT_ITEM_ID";
  public static final String INTENT_ITEM_AUTHOR_ID  = "INTENT_ITEM_AUTHOR_ID";
  public static final String INTENT_WRITE_COMMENT   = "INTENT_WRITE_COMMENT";

  /**
   * Reports layout size changes; onCreate uses them to keep the list scrolled to its end.
   */
  private TalpicLinearLayout resizeLayout;
  //show load failed or empty
  private View tipInfo;
  /**
   * showTxt and retry belong to the tipInfo panel; retry's label switches between retry and
   * refresh depending on whether the load failed or came back empty.
   */
  private TextView showTxt;
  private Button retry;
  private View goBack;


  private PullToRefreshListView pullListView;
  private CommentListViewAdapter commentListViewAdapter;
  private String itemId;
  private long itemAuthorId;
  private boolean writeComment;
  /**
   * The reply target: all three are null for a plain comment and are passed unchanged to the
   * server with each send.
   */
  private Long replyToUserId;
  private String replyToName;
  private String replyToCommentId;

  /**
   * The viewer dialog is built lazily on first use, and the screen size used to fit images is
   * measured once at that point.
   */
  private FullScreenDialog showImageDialog;

  private ImageView showImage;

  private int showImageWidth;
  private int showImageHeight;

  /**
   * Id of the image currently decoded into showImage, so the same image is not decoded again.
   */
  private String imageId;
  /**
   * Shared by both tasks: it is nulled after dismissal, so the next task creates a fresh dialog.
   */
  protected ProgressDialog pDialog;
  
  
	/**
	 * INIT shows a progress dialog and the tip panel; REFRESH only replaces the list on a
	 * non-empty result and ends the pull animation.
	 */
	private final int GET_COMMENT_TYPE_INIT = 0;
	private final int GET_COMMENT_TYPE_REFRESH = 1;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.comment);
    super.onCreate(savedInstanceState);

    //get intent params
    Intent intent = getIntent();
    itemId = intent.getStringExtra(INTENT_ITEM_ID);
    itemAuthorId = intent.getLongExtra(INTENT_ITEM_AUTHOR_ID, -1);
    writeComment = intent.getBooleanExtra(INTENT_WRITE_COMMENT, false);


    resizeLayout = (TalpicLinearLayout) findViewById(R.id.resizeLayout);
    tipInfo = findViewById(R.id.tipInfo);
    showTxt = (TextView) findViewById(R.id.showTxt);
    retry = (Button) findViewById(R.id.retry);


    pullListView = (PullToRefreshListView) findViewById(R.id.pullListView);
    final ListView commentListView = pullListView.getRefreshableView();

    // The adapter gets the author, item and list view before it is attached; setCommentManage runs
    // after this because its menu listener reads both the adapter and pullListView.
    commentListViewAdapter = new CommentListViewAdapter(this, null);
    commentListViewAdapter.setAuthorId(itemAuthorId);
    commentListViewAdapter.setItemId(itemId);
    commentListViewAdapter.setItemType(Constant.LoadMoreType.ITEM_COMMENT);
    commentListViewAdapter.setAbsListView(commentListView);
    pullListView.setOnRefreshListener(this);
    commentListView.setAdapter(commentListViewAdapter);
    setCommentManage();
    
    
    goBack = findViewById(R.id.goBack);

    goBack.setOnClickListener(this);
    retry.setOnClickListener(this);


    resizeLayout.setOnResizeListener(new OnResizeListener() {
      @Override
      public void onSizeChanged(View w, int newx, int newy, int oldx, int oldy) {
        // An old height of 0 marks the first layout pass, which is skipped. Later resizes post the
        // scroll so it runs after the current layout pass. Position size + 1 lies beyond the last
        // comment when one header row precedes them, so the list jumps to its end.
        if (oldy > 0) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              ListView tempListView = (ListView) pullListView.getRefreshableView();
              tempListView.setSelection(commentListViewAdapter.getList().size() + 1);
            }
          });
        }
      }
    });

    initMediaInputView(false);

  }
  
  
  /**
   * Anonymous users and any role other than Manager get no context menu, so delete is offered only
   * to managers.
   */
  public void setCommentManage() {
	  if(isAnonymous()) {
		  return;
	  }
	 
	  if(global.getUser_2().getFRole() == TalpicModel.TM_Role.Manager) {
		pullListView.getRefreshableView()
  	    .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
			                  ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo mInfo =
					(AdapterView.AdapterContextMenuInfo) menuInfo;
				int mListPos = mInfo.position;
				ListView tempListView = (ListView) pullListView.getRefreshableView();
				//skip the header view
				if(tempListView.getHeaderViewsCount() > 0 && mListPos > 0){
					mListPos = mListPos - 1;
				}
				//skip the load-more row
				if(commentListViewAdapter.getContinueLoad() != 2){
					mListPos = mListPos - 1;
				}
				
				if(mListPos < 0){
					return;
				}
				// Handed over to onContextItemSelected, which runs later when the menu item is
				// chosen.
				op_list_position = mListPos;
				
				menu.add(0, ITEM_DELETE_COMMENT_ID, 0, R.string.delete);
        
			}
  		
		});
	  }
	
  }

  /**
   * -1 means no row is pending; it is reset once a delete starts, so a repeated selection does
   * nothing.
   */
  private int op_list_position = -1;
  private final int ITEM_DELETE_COMMENT_ID = 0;
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
  
      switch (item.getItemId()) {
      	case ITEM_DELETE_COMMENT_ID:
      		if(op_list_position >= 0) {
      			new DeleteCommentThread(op_list_position).start();
      			op_list_position = -1;
      		}
      		
      		break;
      }
    
      return super.onContextItemSelected(item);
  }
  
  /**
   * Runs the admin removal call off the main thread. If the server is not connected, it returns
   * without any message.
   */
  private class DeleteCommentThread extends Thread {
	  
	  private int dataPosition;
	  
	  public DeleteCommentThread(int dataPosition) {
		  this.dataPosition = dataPosition;
		  
	  }
	  
	  @Override
	  public void run() {
		  
		  if(!isServerConnected()) {
			  return;
		  }
		  
		  TalpicModel.TM_Comment comment = commentListViewAdapter.getItem(dataPosition);
		  
		  TalpicModel.TM_Result_Code resultCode = service.itemAdmin(comment.getFId(),
				  TalpicC2S_Item.TCQ_Item_Admin.TCQ_Admin_OP.REMOVE_COMMENT, null);
		  if(resultCode == TalpicModel.TM_Result_Code.SUCCESS) {
			  // The row is only removed and the list refreshed on the main thread, through deleteFollowHandler.
			  deleteFollowHandler.obtainMessage(0, dataPosition, 0).sendToTarget();
			 
		  } else {
			  tip(6);
		  }
	  }
  }
  
  /**
   * Created during construction on the main thread, so handleMessage runs there; msg.arg1 carries
   * the adapter index to remove.
   */
  private Handler deleteFollowHandler = new Handler(){
		public void handleMessage(Message msg) {
			CommonUtil.toast(CommentActivity.this, R.string.tip_delete_suc);
			
			commentListViewAdapter.removeItem(msg.arg1);
			commentListViewAdapter.notifyDataSetChanged();
		}
	};
  
  /**
   * Builds the reply prefix from the reply_user format, with a name pattern of letters, digits,
   * the CJK range, dot and underscore. It is anchored with ^, so only a prefix at the very start
   * of the text is removed and the body is returned.
   */
  private String replaceText(String text) {
    String reg = String.format(getString(R.string.reply_user), "[a-zA-Z0-9\\u4e00-\\u9fa5\\.\\_]+");
    reg = "^" + reg;
    return text.replaceAll(reg, "");
  }

  /**
   * Swaps any existing reply prefix for the one for name while keeping the typed body: the prefix
   * for A followed by "hi" becomes the prefix for B followed by "hi". The cursor is then put at
   * the end.
   */
  public void onReplyClick(Long userId, String name, String commentId) {
    replyToUserId = userId;
    replyToName = name;
    replyToCommentId = commentId;
    String text = replaceText(inputText.getText().toString());
    inputText.setText(String.format(getString(R.string.reply_user), name));
    inputText.append(text);
    // The media button is made unfocusable so that focus goes to inputText when the keyboard
    // opens.
    buttonMediaInput.setFocusable(false);
    buttonMediaInput.setFocusableInTouchMode(false);
    CommonUtil.openKeyboard(this,inputText);
    inputText.setSelection(inputText.getText().toString().length());
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);

    switch (v.getId()) {
      case R.id.goBack: {
        // The back view calls goBack only when recordAreaShowing() returns true.
        if (recordAreaShowing()) {
          goBack();
        }
      }
      break;
      // Retry repeats the full INIT load, including the progress dialog and tip handling.
      case R.id.retry: {
        //load comments
        new GetCommentsTask(GET_COMMENT_TYPE_INIT).execute(0);
      }
      break;
      case R.id.showImageLayout: {
        if (showImageDialog != null) {
          showImageDialog.dismiss();
        }
      }
      break;
    }
  }


  @Override
  protected void goBack() {
    super.goBack();
    overridePendingTransition(R.anim.left_in, R.anim.right_out);
  }

  /**
   * The first load happens here rather than in onCreate because both the adapter and the task need
   * the bound service.
   */
  protected void bindServiceSuccess() {
    super.bindServiceSuccess();
    if (commentListViewAdapter != null) {
      commentListViewAdapter.setTalpicService(service);
    }
    
    new GetCommentsTask(GET_COMMENT_TYPE_INIT).execute(0);
  }

  @Override
  protected void sendPicture(String path) {
    TalpicModel.TM_Payload.Builder fileBuilder = TalpicModel.TM_Payload.newBuilder();
    fileBuilder.setFType(TalpicModel.TM_Payload.Type.Image);
    // The whole file is read into memory and sent inline; its size field is the byte count.
    byte[] data = FileUtils.getBytes(path);
    fileBuilder.setFSize(data.length);
    fileBuilder.setFData(ByteString.copyFrom(data));
    //Measured picture size
    Bitmap bitmap = ImageUtil.getBitmap(ImageUtil.getBytes(path));
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    // Packs the width into the upper 16 bits and the height into the lower 16. For example,
    // 640x480 gives (640 << 16) | 480 = 41943520. Sides above 65535 lose their high bits.
    int dimension = (w << 16) & 0xffff0000;
    dimension = dimension | (h & 0xffff);

    fileBuilder.setFDimension(dimension);

    //check reply name
    checkReplyTxt();

    new SendCommentTask(replyToUserId, replyToName, replyToCommentId, fileBuilder.build()).execute(0);
  }

  @Override
  protected void sendAudio(String path) {
    TalpicModel.TM_Payload.Builder fileBuilder = TalpicModel.TM_Payload.newBuilder();
    fileBuilder.setFType(TalpicModel.TM_Payload.Type.Audio);
    byte[] data = FileUtils.getBytes(path);
    fileBuilder.setFSize(data.length);
    fileBuilder.setFData(ByteString.copyFrom(data));
    // For audio, the dimension field carries the value from CameraTool.timeOfVoice instead of
    // packed sizes.
    fileBuilder.setFDimension(CameraTool.timeOfVoice(path));

    //check reply name
    checkReplyTxt();

    new SendCommentTask(replyToUserId, replyToName, replyToCommentId, fileBuilder.build()).execute(0);
  }

  @Override
  protected void sendMessage(String text) {
    // Anonymous users get the login dialog and nothing is sent. Otherwise the reply prefix is
    // stripped from the text because the reply target travels in its own fields.
    if (isAnonymous()) {
      showLoginRegisterDialog();
      CommonUtil.toast(this, R.string.no_login, Toast.LENGTH_LONG);
    } else {
      checkReplyTxt();
      new SendCommentTask(replyToUserId, replyToName, replyToCommentId, replaceText(text)).execute(0);
    }
  }

  /**
   * Copies the reply fields at construction, so later replies or edits do not change an upload
   * already under way. Exactly one of mFile and mText is set by each constructor.
   */
  private class SendCommentTask extends AsyncTask<Integer, Integer, String> {

    private Long mReplyToUserId;
    private String mReplyToName;
    private String mReplyToCommentId;
    private TalpicModel.TM_Payload mFile;
    private String mText;
    private long createTime;

    public SendCommentTask(Long replyToUserId, String replyToName, String replyToCommentId, TalpicModel.TM_Payload file) {
      this.mReplyToUserId = replyToUserId;
      this.mReplyToName = replyToName;
      this.mReplyToCommentId = replyToCommentId;
      this.mFile = file;
    }

    public SendCommentTask(Long replyToUserId, String replyToName, String replyToCommentId, String text) {
      this.mReplyToUserId = replyToUserId;
      this.mReplyToName = replyToName;
      this.mReplyToCommentId = replyToCommentId;
      this.mText = text;
    }


    @Override
    protected void onPreExecute() {

        // An empty item id closes the screen. Otherwise the progress dialog is reused or created,
        // and its message is switched to the sending text.
        if (StringUtils.isEmpty(itemId)) {
          goBack();
        } else {

          sendSuccess();
          if (pDialog == null) {
            pDialog = ProgressDialog.show(CommentActivity.this,
              getString(R.string.comment_process_title),
              getString(R.string.comment_send_process_ing));
            pDialog.setCancelable(true);
          } else {
            pDialog.setMessage(getString(R.string.comment_send_process_ing));
          }

          if (!pDialog.isShowing()) {
            pDialog.show();
          }


        }
    }

    @Override
    protected String doInBackground(Integer... param) {
      String commentId = null;
      if (StringUtils.isEmpty(itemId)) {
        return commentId;
      }
      // Sending needs either text or a file, a connection and a logged-in user. In every other
      // case commentId stays null and onPostExecute shows the failure toast.
      if ((StringUtils.isNotEmpty(mText) || mFile != null) && isServerConnected()) {
        //check user
        if (!isAnonymous()) {
          // Stamped just before publishing; it becomes the local comment's date because the
          // server's time is not returned.
          createTime = System.currentTimeMillis();
          commentId = service.publishComment(itemId, itemAuthorId, mReplyToUserId, mReplyToCommentId, mText, mFile);
        }
      }
      return commentId;
    }

    @Override
    protected void onPostExecute(String commentId) {

        if (pDialog != null && pDialog.isShowing()) {
          pDialog.dismiss();
          pDialog = null;
        }


      // A non-empty id means success. The reply target is cleared, and a comment is built from the
      // current user and the sent data, so it appears without reloading the list.
      if (StringUtils.isNotEmpty(commentId)) {
        replyToName = null;
        replyToUserId = null;
        replyToCommentId = null;
        if (tipInfo.getVisibility() != View.GONE) {
          tipInfo.setVisibility(View.GONE);
        }
        //add comment success
        TalpicModel.TM_Comment.Builder comment = TalpicModel.TM_Comment.newBuilder();
        comment.setFAuthorId(global.getUser_2().getFUid());
        if (StringUtils.isNotEmpty(global.getUser_2().getFAvatarFid())) {
          comment.setFAuthorAvatar(global.getUser_2().getFAvatarFid());
        }

        if (StringUtils.isNotEmpty(global.getUser_2().getFName())) {
          comment.setFAuthorName(global.getUser_2().getFName());
        }


        comment.setFCdate(createTime);
        if (mFile != null) {
          TalpicModel.TM_Payload.Builder builder = TalpicModel.TM_Payload.newBuilder(mFile);
          // The local payload gets the new comment id as its file id, matching the key under which
          // its bytes are cached below.
          builder.setFFid(commentId);
          comment.setFFile(builder.build());
        }

        comment.setFId(commentId);
        comment.setFItemId(itemId);

        if (StringUtils.isNotEmpty(mReplyToCommentId)) {
          comment.setFReplyToCommId(mReplyToCommentId);
        }

        if (mReplyToUserId != null) {
          comment.setFReplyToId(mReplyToUserId);
        }

        if (StringUtils.isNotEmpty(mReplyToName)) {
          comment.setFReplyToName(mReplyToName);
        }

        if (StringUtils.isNotEmpty(mText)) {
          comment.setFText(mText);
        }

        commentListViewAdapter.addItem(comment.build());
        commentListViewAdapter.notifyDataSetChanged();

        ListView tempListView = (ListView) pullListView.getRefreshableView();
        tempListView.setSelection(commentListViewAdapter.getList().size() + 1);


        // Caches the uploaded bytes under the comment id so the new row can show them without
        // downloading.
        if (mFile != null) {
          final ByteString byteString = mFile.getFData();
          if (byteString != null) {
            final byte[] fileData = byteString.toByteArray();
            // 13 = image data, 14 = audio data
            int dataType = 13;
            if (mFile.getFType() == TalpicModel.TM_Payload.Type.Audio) {
              dataType = 14;
            }

            TalpicDataDAOImpl.getInstance(CommentActivity.this).saveData(commentId, dataType, fileData, System.currentTimeMillis());
          }
        }

      } else {
        CommonUtil.toast(CommentActivity.this, R.string.comment_send_failed);
      }

    }
  }

  //check the reply text
  private void checkReplyTxt() {
    String src = inputText.getText().toString();
    if (StringUtils.isNotEmpty(replyToName) &&
      src.indexOf(String.format(getString(R.string.reply_user), replyToName)) != 0) {
      replyToName = null;
      replyToUserId = null;
      replyToCommentId = null;
    }
  }

  public void onRefresh() {
    
	new GetCommentsTask(GET_COMMENT_TYPE_REFRESH).execute(0);
  }

  private class GetCommentsTask extends AsyncTask<Integer, Integer, List<TalpicModel.TM_Comment>> {

	  private int getCommentType;
	  
	  public GetCommentsTask(int getCommentType) {
		  this.getCommentType = getCommentType;
		  
	  }
	  
	@Override
    protected void onPreExecute() {

        if (StringUtils.isEmpty(itemId)) {
          goBack();
        } else {
        	if(getCommentType == GET_COMMENT_TYPE_INIT) {
        		
        		
	          if (pDialog == null) {
	            pDialog = ProgressDialog.show(CommentActivity.this,
	              getString(R.string.comment_process_title),
	              getString(R.string.comment_process_ing));
	
	            pDialog.setCancelable(true);
	          } else {
	            pDialog.setMessage(getString(R.string.comment_process_ing));
	          }
	
	          if (!pDialog.isShowing()) {
	            pDialog.show();
	          }
        	}
        }
	}
    
    /**
     * Returns null when the id is empty, the server is unreachable or the service returns null; an
     * empty list stays distinct, so the UI can tell failure from no comments. The result is
     * reversed, so [c3, c2, c1] becomes [c1, c2, c3].
     */
    @Override
    protected List<TalpicModel.TM_Comment> doInBackground(Integer... param) {

      List<TalpicModel.TM_Comment> list = null;
      List<TalpicModel.TM_Comment> tempList = null;

      if (StringUtils.isEmpty(itemId)) {
        return list;
      }
      if (isServerConnected()) {
        tempList = service.getItemComments(itemId, System.currentTimeMillis(), 0, null, null);
      }

      if (tempList != null) {
        int size = tempList.size();
        list = new ArrayList<TalpicModel.TM_Comment>(size);
        for (int i = size - 1; i >= 0; i--) {
          list.add(tempList.get(i));
        }
      }
      return list;
    }

    @Override
    protected void onPostExecute(List<TalpicModel.TM_Comment> result) {
      
  	
    
    // In INIT mode: null shows the failure tip with retry, empty shows the empty tip with refresh,
    // and anything else replaces the list. In each case the list then scrolls to its end.
    if(this.getCommentType == GET_COMMENT_TYPE_INIT) {
      if (pDialog != null && pDialog.isShowing()) {
        pDialog.dismiss();
        pDialog = null;
      }


      if (result == null) {
        tipInfo.setVisibility(View.VISIBLE);
        showTxt.setText(R.string.comment_loading_failed);
        retry.setText(R.string.retry);
      }else if (result.isEmpty()){
        tipInfo.setVisibility(View.VISIBLE);
        showTxt.setText(R.string.comment_loading_empty);
        retry.setText(R.string.refresh);
      } else {
        tipInfo.setVisibility(View.GONE);
        commentListViewAdapter.setList(result);
        commentListViewAdapter.notifyDataSetChanged();
      }

      ListView tempListView = (ListView) pullListView.getRefreshableView();
      tempListView.setSelection(commentListViewAdapter.getList().size() + 1);
      //write comment
      if (writeComment) {

        new Thread() {
          @Override
          public void run() {
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                buttonMediaInput.setFocusable(false);
                buttonMediaInput.setFocusableInTouchMode(false);
                CommonUtil.openKeyboard(CommentActivity.this,inputText);
              }
            });

          }
        }.start();

      }
    }else{
      // In refresh mode, a null or empty result leaves the current list untouched, but the pull
      // animation is always ended.
      if(null != result && !result.isEmpty()){
        commentListViewAdapter.setList(result);
        commentListViewAdapter.notifyDataSetChanged();
        ListView tempListView = (ListView) pullListView.getRefreshableView();
        tempListView.setSelection(commentListViewAdapter.getList().size() + 1);
      }
      pullListView.onRefreshComplete();
    }
    }
  }

  /**
   * imageId must be non-null because equals is called on it. The image is decoded to fit the
   * screen only when its id differs from the one shown last; otherwise the cached view is shown
   * again.
   */
  public void showImageDialog(String imageId, byte[] imageData) {
    if (showImageDialog == null) {
      showImageDialog = new FullScreenDialog(this);
      showImageDialog.setContentView(R.layout.show_image);
      showImageDialog.setAnimations(R.style.Android_Animations_Alpha);
      showImage = (ImageView) showImageDialog.findViewById(R.id.showImage);
      showImageDialog.findViewById(R.id.showImageLayout).setOnClickListener(this);
      //measure screen size
      Display display = getWindowManager().getDefaultDisplay();
      showImageWidth = display.getWidth();
      showImageHeight = display.getHeight();
    }
    if (!imageId.equals(this.imageId)) {
      ImageUtil.setImageToMax(showImage, imageData, showImageWidth, showImageHeight, 1);
      this.imageId = imageId;
    }
    showImageDialog.show();
  }


  @Override
  protected void onLoginRegisterDialogDismiss() {
    isAnonymous();
  }
}
