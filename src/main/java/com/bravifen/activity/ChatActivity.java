/*
 * Drives a one-to-one chat screen with the user passed in the starting Intent. When the service
 * binds, GetChatTask loads a page of stored history; pulling down loads older pages above it.
 * Text, picture and audio input from the media area goes through SendChatTask, which sends over
 * the service, stores attachments and the message locally, then appends it to the list. Incoming
 * pushes are saved on a background thread: messages from this friend are appended to the list, and
 * others raise the global unread counters. Both tasks share one progress dialog, pDialog.
 */
package com.bravifen.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.ChatListViewAdapter;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.MediaInputActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.data.database.inter.TalpicMessageDAO;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.widget.OnResizeListener;
import com.bravifen.widget.TalpicLinearLayout;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录查看界面
 * 
 */
public class ChatActivity extends MediaInputActivity implements PullToRefreshBase.OnRefreshListener {

    /**
     * Modes for GetChatTask: INIT replaces the whole list with the first page, MORE prepends an
     * older page at the top.
     */
    private final int GET_CHAT_TYPE_INIT = 0x0; //初始化获取聊天记录
    private final int GET_CHAT_TYPE_MORE = 0x1; //获取更多聊天记录
    /** 传递User实体给当前Activity的Key */
    public static final String INTENT_USER_INFO = "INTENT_USER_INFO";
    /** 记录进入当前Activity的user实体 */
    private TM_User friendUser;
    /**
     * Saves the messages this screen sends after the server has accepted them; it is set once in
     * onCreate.
     */
    private TalpicMessageDAOImpl messageDao;
    /**
     * Created on the first options-menu press, then shown or cancelled on later presses.
     */
    private Dialog manageItemDialog;
    private TalpicLinearLayout resizeLayout;
    private View goBack; //回退按钮
    private PullToRefreshListView pullListView;
    private ChatListViewAdapter chatListViewAdapter;
    private View tipInfo; //提示
    private TextView showTxt; //提示信息
    private Button retry; //重新加载
    private TextView userName; //拉取的该用户名称
    private ImageView userHeadImage; //拉取的该用户头像
    /**
     * Shared by GetChatTask (INIT mode only) and SendChatTask; each onPostExecute dismisses it and
     * sets it to null so the next task creates a fresh one.
     */
    protected ProgressDialog pDialog; //等待信息对话框
    private FullScreenDialog showImageDialog; //显示大图对话框
    private ImageView showImage; //显示的大图
    /**
     * The logged-in user, read once in onCreate; its id joined with the friend's id, as in "5,9",
     * is the key for this chat's stored rows.
     */
    private TM_User globalUser;
    /**
     * Set when no cached avatar was found, so getUserHeadImage fetches one after the service
     * binds.
     */
    private boolean needLoadHead = false;//是否需要取头像
    /**
     * Id of the picture now in showImage, so reopening the same picture skips decoding it again.
     */
    private String imageId; //当前显示的图片ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置ActivityLayout
        this.setContentView(R.layout.chat);

        // Everything below dereferences friendUser, so the caller must put a TM_User under
        // INTENT_USER_INFO.
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            friendUser = (TM_User) bundle.get(INTENT_USER_INFO);
        }

        //初始化layout
        resizeLayout = (TalpicLinearLayout) this.findViewById(R.id.resizeLayout);
        tipInfo = this.findViewById(R.id.tipInfo);
        showTxt = (TextView) this.findViewById(R.id.showTxt);
        retry = (Button) this.findViewById(R.id.retry);
        userName = (TextView) this.findViewById(R.id.userName);
        userHeadImage = (ImageView) this.findViewById(R.id.userHeadImage);

        userName.setOnClickListener(this);
        userHeadImage.setOnClickListener(this);
        userName.setText(friendUser.getFName());
        // Only positive ids are looked up in the avatar cache; any other id falls straight to a
        // random head picked by sex and name, with no fetch.
        long userId = friendUser.getFUid();
        if (userId > 0) {
            // Reads the cached avatar stored under the user id with category 8; a null or empty
            // result means it has not been downloaded yet.
            byte[] bytes = FileUtils.getBytes(String.valueOf(userId), 8);//取缓存中的头像
            if (bytes != null && bytes.length > 0) {
                userHeadImage.setImageDrawable(ImageUtil.getDrawable(bytes));
            } else {
                // The download needs the bound service, so it is deferred to bindServiceSuccess
                // through this flag.
                needLoadHead = true;
                userHeadImage.setImageResource(ImageUtil.randomHeadBySex(friendUser.getFSex(), friendUser.getFName()));
            }
        } else {
            userHeadImage.setImageResource(ImageUtil.randomHeadBySex(friendUser.getFSex(), friendUser.getFName()));
        }

        pullListView = (PullToRefreshListView) this.findViewById(R.id.pullListView);
        pullListView.setPullLabel(getString(R.string.pull_to_load_more_pull_label));
        pullListView.setReleaseLabel(getString(R.string.pull_to_load_more_release_label));
        ListView listView = pullListView.getRefreshableView();
        // Starts with no list; rows arrive only when GetChatTask or a send finishes.
        chatListViewAdapter = new ChatListViewAdapter(this, null);
        chatListViewAdapter.setAbsListView(listView);
        listView.setAdapter(chatListViewAdapter);
        pullListView.setOnRefreshListener(this);
        goBack = this.findViewById(R.id.goBack);
        goBack.setOnClickListener(this);
        retry.setOnClickListener(this);

        // If this is null, onResume finishes the activity before any task can use it.
        globalUser = global.getUser_2();
        messageDao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(this);

        //键盘收起或者弹出时
        resizeLayout.setOnResizeListener(new OnResizeListener() {
            @Override
            public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
                //屏幕变小
                if (oldh > 0) {
                    // Posted rather than run at once so the selection is applied after the new
                    // layout pass. The oldh > 0 check skips the first sizing, when there is no
                    // earlier height.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //滚动至列表尾部，选中最后一行
                            ((ListView) pullListView.getRefreshableView()).setSelection(chatListViewAdapter.getList().size() + 1);
                        }
                    });
                }
            }
        });

        //初始化媒体输入区域
        super.initMediaInputView(false);
    }

    @Override
    protected void onStart() {
        // Clears pending notification-bar entries whenever the chat becomes visible.
        super.onStart();
        global.clearNotificationBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the screen when there is no logged-in user, since the tasks build keys and
        // messages from globalUser.
        if (globalUser == null) {
            this.finish();
            return;
        }
    }

    /** 当前界面是否要求必须登录才能访问 */
    @Override
    protected boolean mustLogin() {
        return true;
    }

    /**
     * 重写父类，添加手势控制
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A left-to-right swipe is consumed here and closes the screen; the event never reaches
        // the child views, so the list does not also scroll.
        boolean flag = false;
        if (CommonUtil.touchLeft2Right(ev)) {
            goBack();
            flag = true;
        } else {
            flag = super.dispatchTouchEvent(ev);
        }
        return flag;
    }

    /**
     * Button事件相应
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.goBack:
                // goBack runs only when recordAreaShowing() returns true; otherwise the press does
                // nothing beyond super.onClick.
                if (recordAreaShowing())
                    goBack();
                break;
            case R.id.userName:
            case R.id.userHeadImage:
                // Passes only the id and name to UserActivity; other fields of friendUser are not
                // copied into the new TM_User.
                TM_User.Builder b = TM_User.newBuilder();
                b.setFUid(friendUser.getFUid());
                b.setFName(friendUser.getFName());
                Intent intent = new Intent(this, UserActivity.class);
                intent.putExtra(INTENT_USER_INFO, b.build());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                //定义Activity的动画效果
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.retry: //重新拉取
                // Reloads the first page. The empty-state tip stays visible until a later send or
                // push hides it.
                new GetChatTask(GET_CHAT_TYPE_INIT).execute(0);
                break;
            case R.id.showImageLayout: //关闭图片
                // Null until showImageDialog has built the dialog once.
                if (showImageDialog != null) {
                    showImageDialog.dismiss();
                }
                break;
        }
    }

    /**
     * 返回按钮事件
     */
    @Override
    protected void goBack() {
        super.goBack();
        // Plays the reverse of the slide used when UserActivity is opened.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * 界面绑定完成之后
     */
    @Override
    protected void bindServiceSuccess() {
        super.bindServiceSuccess();
        
        //设置服务
        if (chatListViewAdapter != null) {
            // The adapter is created in onCreate, so it normally exists by now; the check guards
            // against a bind that arrives earlier.
            chatListViewAdapter.setTalpicService(service);
        }
        
        //加载聊天记录
        new GetChatTask(GET_CHAT_TYPE_INIT).execute(0);
        getUserHeadImage();
    }

    /**
     * 加载头像
     */
    private final void getUserHeadImage() {
        if (needLoadHead) {
            // Cleared before the request starts, so a second bind does not start a second
            // download.
            needLoadHead = false;
            AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
            asyncPayloadUtil.setService(service);
            asyncPayloadUtil.loadHeadIconByUserId(friendUser.getFUid(), friendUser.getFAvatarFid(), null, new AsyncPayloadUtil.UserHeadCallback() {
                @Override
                public void getPayloadSuccess(byte[] bytes, long userId, Object object) {
                    if (bytes != null && bytes.length > 0) {
                        // Runs only when bytes arrive; on an empty result the random head set in
                        // onCreate stays.
                        userHeadImage.setImageDrawable(ImageUtil.getDrawable(bytes));
                    }
                }
            });
        }
    }

    /**
     * 点击发送图片
     */
    @Override
    protected void sendPicture(String fileName) {
        // Null or empty names are ignored, so nothing is sent and nothing is deleted.
        if (StringUtils.isNotEmpty(fileName)) {
            TM_Payload.Builder p = TM_Payload.newBuilder();
            p.setFType(TM_Payload.Type.Image);
            byte[] bytes = FileUtils.getBytes(fileName);
            p.setFSize(bytes.length);
            // ByteString.copyFrom copies the array, so the payload keeps its data after the file
            // is deleted below.
            p.setFData(ByteString.copyFrom(bytes));
            Bitmap bitmap = ImageUtil.getBitmap(ImageUtil.getBytes(fileName));
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Packs width into the high 16 bits and height into the low 16. For 640x480: 640 << 16
            // = 0x02800000, OR 480 (0x1E0) gives 0x028001E0. A side larger than 65535 loses its
            // upper bits.
            p.setFDimension(((w << 16) & 0xffff0000) | (h & 0x0000ffff));
            new SendChatTask(p.build()).execute(0);
            // Deleted right after the task starts; the send uses only the payload bytes.
            FileUtils.deleteFile(fileName);
        }
    }

    /**
     * 点击发送语音
     */
    @Override
    protected void sendAudio(String fileName) {
        if (StringUtils.isNotEmpty(fileName)) {
            TM_Payload.Builder p = TM_Payload.newBuilder();
            p.setFType(TM_Payload.Type.Audio);
            byte[] bytes = FileUtils.getBytes(fileName);
            p.setFSize(bytes.length);
            p.setFData(ByteString.copyFrom(bytes));
            // For audio the dimension field carries the value from CameraTool.timeOfVoice instead
            // of a packed size.
            p.setFDimension(CameraTool.timeOfVoice(fileName));
            new SendChatTask(p.build()).execute(0);

            FileUtils.deleteFile(fileName);
        }
    }

    /**
     * 点击发送消息
     */
    @Override
    protected void sendMessage(String currendText) {
        // Text is sent as given; SendChatTask sends nothing when it is empty, and the failure path
        // then runs.
        new SendChatTask(currendText).execute(0);
    }

    /**
     * 是否在本界面提醒用户有新消息到达
     */
    @Override
    protected boolean registerPushMessageToNotifyBar() {
        // Returning false keeps onMessageReceived from pushing incoming messages to the
        // notification bar while this screen is open.
        return false;
    }

    /**
     * 推送新的通知，设置为已读
     */
    @Override
    public void onMessageReceived(final List<TM_Message> messageList) {
        // An empty batch returns before the settings read and before the background thread starts.
        if (messageList.isEmpty())
            return;

        //是否在通知栏提示许可
        if (!isAnonymous()) {
            String notify = global.getSetting("MESSAGE_NOTIFY_KEY", "MESSAGE_NOTIFY_VALUE_ON");
            if (registerPushMessageToNotifyBar() && notify.equals("MESSAGE_NOTIFY_VALUE_ON")) {
                global.pushMessageOnNotifyBar(messageList);
            }
            final TalpicMessageDAOImpl talpicMessageDao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(this);
            // Database writes run off the UI thread; list changes go back through runOnUiThread.
            new Thread() {
                public void run() {
                    final List<TalpicMessage> chatList = new ArrayList<TalpicMessage>();
                    boolean needNotify = false;
                    // Read again from global inside the thread instead of using the globalUser
                    // field.
                    long currendUserId = global.getUser_2().getFUid();
                    TalpicMessage msg;
                    String keyId;
                    int noReadPrivateMessageCount = 0,//未读聊天消息条数
                    noReadNoticeCount = 0;//未读通知消息条数

                    //保存收到的消息到数据库
                    for (TM_Message m : messageList) {
                        keyId = String.valueOf(currendUserId);
                        msg = TalpicMessage.cloneFrom(m);
                        msg.setKeyId(keyId);
                        // Chat messages become type 10. Those from this friend are saved with flag
                        // 0 and shown at once; those from anyone else are saved with flag 1 and
                        // counted as unread. For a batch of two chats from the friend and one from
                        // someone else, two rows are appended and the private count rises by one.
                        if (m.getFType() == TM_Message.Type.Chat) {
                            msg.setMsgType(10);
                            if (msg.getFrom() == friendUser.getFUid()) {
                                talpicMessageDao.saveChat(currendUserId, msg, 0);
                                needNotify = true;
                                chatList.add(msg);
                            } else {
                                talpicMessageDao.saveChat(currendUserId, msg, 1);
                                ++noReadPrivateMessageCount;
                            }
                        } else {
                            // Every non-chat message is saved as type 12 with state 1 and adds one
                            // to the notice count.
                            msg.setMsgType(12);
                            msg.setState(1);
                            talpicMessageDao.saveMessage(keyId, msg);
                            ++noReadNoticeCount;
                        }
                    }
                    
                    //更新页面列表
                    if (needNotify && !chatList.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<TalpicMessage> list = chatListViewAdapter.getList();
                                // The adapter was built with a null list, so a push that arrives
                                // before the first load starts an empty one here.
                                if (list == null) {
                                    list = new ArrayList<TalpicMessage>(0);
                                }
                                list.addAll(chatList);
                                chatListViewAdapter.setList(list);
                                // Hides the empty-history tip, since the chat now has rows.
                                tipInfo.setVisibility(View.GONE);
                                chatListViewAdapter.notifyDataSetChanged();
                                //滚动至列表尾部，选中最后一行
                                ((ListView) pullListView.getRefreshableView()).setSelection(chatListViewAdapter.getList().size());
                            }
                        });
                    }
                    
                    //更新未读聊天记录数
                    if (global != null) {
                        if (noReadPrivateMessageCount > 0) {
                            global.setPrivateMessageCount(global.getPrivateMessageCount() + noReadPrivateMessageCount);
                        }
                        if (noReadNoticeCount > 0) {
                            global.setNoticeCount(global.getNoticeCount() + noReadNoticeCount);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Loads the next older page; GetChatTask derives its offset from the rows already shown.
        new GetChatTask(GET_CHAT_TYPE_MORE).execute(0);
    }

    /**
     * 显示大图
     * @param id     图片Id
     * @param bytes  图片数据
     */
    public void showImageDialog(String id, byte[] bytes) {
        // Built once and reused; its background layout routes clicks to onClick, which dismisses
        // the dialog.
        if (showImageDialog == null) {
            showImageDialog = new FullScreenDialog(this);
            showImageDialog.setContentView(R.layout.show_image);
            showImageDialog.setAnimations(R.style.Android_Animations_Alpha);
            showImage = (ImageView) showImageDialog.findViewById(R.id.showImage);
            showImageDialog.findViewById(R.id.showImageLayout).setOnClickListener(ChatActivity.this);
        }
        // The bitmap is decoded only when a different picture is requested; the same id shows the
        // existing image again.
        if (!id.equals(imageId)) {
            showImage.setImageBitmap(ImageUtil.getBitmap(bytes));
            imageId = id;
        }
        showImageDialog.show();
    }

    /**
     * 删除聊天对话框
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Anonymous users get no manage dialog, only the default menu handling.
        if (!isAnonymous()) {
            if (manageItemDialog == null) {
                // The first press creates the dialog through TalpicAlertUtil.showAlert; later
                // presses cancel it if it is showing, or show it if not.
                manageItemDialog = TalpicAlertUtil.showAlert(this, null, new String[] { getString(R.string.clear_chat_record) }, null, new TalpicAlertUtil.OnAlertItemClick() {
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                new Thread() {
                                    public void run() {
                                        // Deletes this chat's rows of types 10 and 11 under the
                                        // "own id,friend id" key. The deletes run on a worker
                                        // thread; the adapter is emptied afterwards on the UI
                                        // thread.
                                        TalpicMessageDAOImpl.getInstance(ChatActivity.this).delete("_key = ? and _msg_type = ?", new String[] { globalUser.getFUid() + "," + friendUser.getFUid(),
                                                String.valueOf(10) });
                                        TalpicMessageDAOImpl.getInstance(ChatActivity.this).delete("_key = ? and _msg_type = ?", new String[] { globalUser.getFUid() + "," + friendUser.getFUid(),
                                                String.valueOf(11) });
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatListViewAdapter.removeAll();
                                                chatListViewAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }.start();
                                break;
                        }
                    }
                });
            } else if (manageItemDialog.isShowing()) {
                manageItemDialog.cancel();
            } else {
                manageItemDialog.show();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------内部类----------------------------------------------
    /**
     * 异步加载聊天记录
     */
    private class GetChatTask extends AsyncTask<Integer, Integer, List<TalpicMessage>> {
        private TalpicMessageDAO talpicMessageDao;
        /**
         * Either GET_CHAT_TYPE_INIT or GET_CHAT_TYPE_MORE; it decides the query, the dialog and
         * how the result is merged.
         */
        private int getChatType; //加载方式，0为初始化加载，1为下拉刷新加载

        public GetChatTask(int getChatType) {
            this.getChatType = getChatType;
            talpicMessageDao = TalpicMessageDAOImpl.getInstance(ChatActivity.this);
        }

        /**
         * 初始化等待对话框
         */
        @Override
        protected void onPreExecute() {
            // A friend id of 0 closes the screen; doInBackground checks the same condition and
            // returns null, so onPostExecute still runs with no result.
            if (friendUser.getFUid() == 0) {
                goBack();
                return;
            } else {
                // Only the first load shows the progress dialog; a pull-down relies on the
                // pull-to-refresh header instead.
                if (getChatType == GET_CHAT_TYPE_INIT) {
                    if (pDialog == null) {
                        pDialog = ProgressDialog.show(ChatActivity.this, getString(R.string.chat_message_process_title), getString(R.string.chat_message_process_ing));
                        pDialog.setCancelable(true);
                    } else {
                        pDialog.setMessage(getString(R.string.chat_message_process_ing));
                    }
                    if (!pDialog.isShowing()) {
                        pDialog.show();
                    }
                }
            }
        }
        
        /**
         * 后台加载
         */
        @Override
        protected List<TalpicMessage> doInBackground(Integer... params) {
            List<TalpicMessage> list = null;
            if (friendUser.getFUid() != 0) {
                List<TalpicMessage> tempList = null;
                switch (getChatType) {
                    case GET_CHAT_TYPE_INIT://初始化获取聊天记录
                        // Reads a page of 10 with no offset, then clears the last-chat state for
                        // types 10 and 11 and refreshes the global tip counts, since opening the
                        // chat reads them.
                        tempList = talpicMessageDao.getMessages(globalUser.getFUid() + "," + friendUser.getFUid(), 10, null, null, null);
                        talpicMessageDao.clearLastChatState(globalUser.getFUid(), friendUser.getFUid(), 10);
                        talpicMessageDao.clearLastChatState(globalUser.getFUid(), friendUser.getFUid(), 11);
                        global.freshTipCount(1);
                        break;
                    case GET_CHAT_TYPE_MORE://下拉加载更多
                        // The offset is the number of rows already shown. With 25 rows on screen,
                        // the query skips 25 and returns the next 10.
                        int offset = chatListViewAdapter.getList().size();
                        tempList = talpicMessageDao.getMessages(globalUser.getFUid() + "," + friendUser.getFUid(), 10, null, offset, null);//偏移offset条取一页数据
                        break;
                }
                
                //倒序加载聊天记录
                if (tempList != null) {
                    int size = tempList.size();
                    list = new ArrayList<TalpicMessage>(size);
                    // Reverses the page into a new list, so [c, b, a] from the DAO becomes [a, b,
                    // c] in the adapter. A null page leaves list null.
                    for (int i = size - 1; i >= 0; --i) {
                        list.add(tempList.get(i));
                    }
                }
            }
            return list;
        }

        /**
         * 加载完成
         */
        @Override
        protected void onPostExecute(List<TalpicMessage> result) {
            if (getChatType == GET_CHAT_TYPE_INIT) {
                //取消对话框显示
                if (pDialog != null) {
                    // The dialog is set to null only if it was still showing; if the user
                    // cancelled it, the reference is kept and reused.
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                }
                
                //加载页面数据
                if (result == null || result.isEmpty()) {
                    // No history shows the tip with the empty message and a refresh label on the
                    // retry button; the list is left as it was.
                    tipInfo.setVisibility(View.VISIBLE);
                    showTxt.setText(R.string.chat_message_loading_empty);
                    retry.setText(R.string.refresh);
                } else {
                    chatListViewAdapter.setList(result);
                    chatListViewAdapter.notifyDataSetChanged();
                }
                
                //初始滚动至列表尾部，选中最后一行
                ((ListView) pullListView.getRefreshableView()).setSelection(chatListViewAdapter.getList().size() + 1);
            } else {
                if (result != null && !result.isEmpty()) {
                    // Older rows go in at index 0, above the current ones, and the scroll position
                    // is not changed.
                    chatListViewAdapter.addList(0, result);
                    chatListViewAdapter.notifyDataSetChanged();
                }

                // Called whether or not rows came back, so the pull header always resets.
                pullListView.onRefreshComplete();
                
            }
        }
    }

    /**
     * 异步发送聊天信息
     */
    private class SendChatTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Exactly one of text and file is set, chosen by the constructor used.
         */
        private String text;
        private TM_Payload file;

        /**
         * 构建文本信息
         * @param text
         */
        public SendChatTask(String text) {
            this.text = text;

        }

        /**
         * 构建附件消息
         * @param p
         */
        public SendChatTask(TM_Payload p) {
            this.file = p;
        }

        /**
         * 等待对话框
         */
        @Override
        protected void onPreExecute() {
            // Unlike GetChatTask, every send shows the progress dialog, with the sending message.
            if (friendUser.getFUid() == 0) {
                goBack();
                return;
            } else {
                if (pDialog == null) {
                    pDialog = ProgressDialog.show(ChatActivity.this, getString(R.string.chat_message_process_title), getString(R.string.chat_message_send_process_ing));
                    pDialog.setCancelable(true);
                } else {
                    pDialog.setMessage(getString(R.string.chat_message_send_process_ing));
                }
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }
        }

        /**
         * 发送数据
         */
        @Override
        protected String doInBackground(Integer... params) {
            String msgId = null;

            // A null id here leads onPostExecute to the failure toast.
            if (friendUser.getFUid() == 0) {
                return msgId;
            }

            //发送信息
            if ((StringUtils.isNotEmpty(text) || file != null) && isServerConnected()) {
                TM_Message.Builder b = TM_Message.newBuilder();
                b.setFFrom(globalUser.getFUid());
                b.setFFromName(globalUser.getFName());
                b.setFTo(friendUser.getFUid());
                // The recipient name is set only when non-empty; the text and attachment are
                // likewise set only when present.
                if (StringUtils.isNotEmpty(friendUser.getFName())) {
                    b.setFToName(friendUser.getFName());
                }
                b.setFDate(System.currentTimeMillis());
                b.setFType(TM_Message.Type.Chat);
                if (StringUtils.isNotEmpty(text)) {
                    b.setFMessage(text);
                }
                if (file != null)
                    b.setFAttach(file);
                // The returned message id is the success signal: an empty result counts as
                // failure, and a non-empty one keys the stored attachment and the local row.
                msgId = service.sendChat(b.build());
            }

            //保存消息内容
            if (file != null && StringUtils.isNotEmpty(msgId)) {
                ByteString byteString = file.getFData();
                if (byteString != null) {
                    byte[] bytes = byteString.toByteArray();
                    int msgType = 11;
                    if (file.getFType().getNumber() == 2) {
                        msgType = 12;
                    }
                    TalpicDataDAOImpl.getInstance(ChatActivity.this).saveData(msgId, msgType, bytes, System.currentTimeMillis());
                    if (msgType == 11) {
                        try {
                            FileUtils.saveFile(bytes, msgId, 9);
                        } catch (IOException e) {
                        }
                    }
                }
            }

            return msgId;
        }

        /**
         * 发送完成回调
         */
        @Override
        protected void onPostExecute(final String result) {
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }

            // On success the message is stored and shown locally; nothing is added to the list on
            // failure.
            if (StringUtils.isNotEmpty(result)) {
                //发送成功
                sendSuccess();

                // Hides the empty-history tip once the chat has its first row.
                if (tipInfo.getVisibility() != View.GONE) {
                    tipInfo.setVisibility(View.GONE);
                }

                //插入本地数据库
                TalpicMessage msg = new TalpicMessage();
                msg.setFrom(globalUser.getFUid());
                msg.setFromName(globalUser.getFName());
                msg.setTo(friendUser.getFUid());
                msg.setToName(friendUser.getFName());
                msg.setDate(System.currentTimeMillis());
                msg.setMsgType(10);
                // Uses the same "own id,friend id" key that GetChatTask reads, so the sent message
                // appears again on the next load.
                msg.setKeyId(globalUser.getFUid() + "," + friendUser.getFUid());
                msg.setMessage(text);
                msg.setType(0);
                msg.setMid(result);
                if (file != null) {
                    // For attachments the message id doubles as the attachment id, matching the
                    // key the bytes were saved under in doInBackground.
                    msg.setAttachId(result);
                    msg.setAttachType(file.getFType().getNumber());
                }
                // The local row id returned by saveChat is put on the message before it goes into
                // the adapter.
                long localId = messageDao.saveChat(globalUser.getFUid(), msg, 0);
                msg.setLocalId(localId);
                chatListViewAdapter.addItem(msg);
                
                //更新列表显示
                chatListViewAdapter.notifyDataSetChanged();
                ((ListView) pullListView.getRefreshableView()).setSelection(chatListViewAdapter.getList().size() + 1);
            } else { //发送失败，输入框为空时恢复原文本
                CommonUtil.toast(ChatActivity.this, R.string.chat_message_send_failed);
                // The typed text is put back only if the input box is empty, so anything typed
                // since the send is kept.
                String txt = inputText.getText().toString();
                if (StringUtils.isEmpty(txt)) {
                    inputText.setText(text);
                }
            }
        }
    }
}
