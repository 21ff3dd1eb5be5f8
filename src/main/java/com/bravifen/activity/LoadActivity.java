/*
 * Shows a loading screen while the app connects to its service, logs in with stored credentials
 * when there are any, caches tag and banner lists, and then opens either the introduction or the
 * square screen. The work runs on a LoginThread that reports progress through callHandler.
 * callHandler posts codes to loadHandler, so text changes and callbacks run on the main thread. A
 * Timer fires after two minutes unless loginCallback cancels it first, and it then shows a dialog
 * offering retry or exit. LoginThread uses service, and it is started from bindServiceSuccess when
 * isAnonymous() holds, or from the retry button.
 */
package com.bravifen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicC2S_Misc;
import com.bravifen.model.protoBuf.TalpicC2S_User;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.StringUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadActivity extends BaseActivity
{
    /**
     * Message codes for loadHandler, numbered 0 to 8 in order. The first four lead to callbacks,
     * and the rest only change the tip text.
     */
    public static final int CALL_BACK_LOGIN_SUCCESS = 0;
    public static final int CALL_BACK_LOGIN_FAILED = CALL_BACK_LOGIN_SUCCESS + 1;
    public static final int CALL_BACK_GET_CATEGORY_SUCCESS = CALL_BACK_LOGIN_FAILED + 1;
    public static final int CALL_BACK_GET_CATEGORY_FAILED = CALL_BACK_GET_CATEGORY_SUCCESS + 1;
    public static final int INIT_NETWORK = CALL_BACK_GET_CATEGORY_FAILED + 1;
    public static final int INIT_NETWORK_FAILED = INIT_NETWORK + 1;
    public static final int INIT_AUTO_LOGIN = INIT_NETWORK_FAILED + 1;
    public static final int INIT_TAG_LIST = INIT_AUTO_LOGIN + 1;
    public static final int INIT_NETWORK_RETRY = INIT_TAG_LIST + 1;

    private Dialog dialog;
    private TextView tipText;
    
    /**
     * Fields are initialised while the activity is constructed, which happens on the main thread.
     * Every message sent through callHandler is therefore handled there, even when LoginThread
     * sends it.
     */
    private Handler loadHandler = new Handler(){
        public void handleMessage(android.os.Message msg)
        {
            int what = msg.what;
            
            switch (what)
            {
                case LoadActivity.CALL_BACK_LOGIN_SUCCESS:
                    // The user is read from global when the message is handled, not when it was
                    // sent.
                    loginCallback(global.getUser_2(), true);
                    break;
                case LoadActivity.CALL_BACK_LOGIN_FAILED:
                    loginCallback(null, false);
                    CommonUtil.toast(getApplicationContext(), R.string.tip_login_failed);
                    break;
                case LoadActivity.CALL_BACK_GET_CATEGORY_SUCCESS:
                    getCategoryCallback(true,global.getTagList());
                    break;
                case LoadActivity.CALL_BACK_GET_CATEGORY_FAILED:
                    getCategoryCallback(false,null);
                    break;
                case LoadActivity.INIT_NETWORK:
                    tipText.setText(R.string.init_network);
                    break;
                case LoadActivity.INIT_NETWORK_FAILED:
                    tipText.setText(R.string.init_network_failed);
                    break;
                case LoadActivity.INIT_AUTO_LOGIN:
                    tipText.setText(R.string.init_auto_login);
                    break;
                case LoadActivity.INIT_TAG_LIST:
                    tipText.setText(R.string.init_tag_list);
                    break;
                case LoadActivity.INIT_NETWORK_RETRY:
                    tipText.setText(R.string.init_network_retry);
                default:;
            }};
        };

        /**
         * mTimerTask is set to null whenever it is cancelled, so startWaitInitTask builds a fresh
         * one; a TimerTask can be scheduled only once.
         */
        private Timer mTimer ;
        private TimerTask mTimerTask;
        private LoginThread loginThread;
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load);

        tipText = (TextView)findViewById(R.id.tipText);
        // Main-thread handler that MyTimerTask uses to get from the Timer thread onto the UI
        // thread before showing the dialog.
        handler = new Handler();
        // The timeout is armed before binding. If loginCallback is never reached, for example
        // after four failed connection attempts, the retry dialog still appears after two minutes.
        startWaitInitTask();
        //bind service
        global.bindService();
    }
    @Override
    protected boolean isAddStatistics() {
    	return false;
    }
    @Override
    protected void bindServiceSuccess()
    {
        if(isAnonymous()){
            loginThread = new LoginThread();
            loginThread.start();
        }
        
    };
    
    /**
     * First fires after 120000 ms and then every 120000 ms until cancelled. An existing mTimer or
     * mTimerTask is reused rather than replaced.
     */
    private void startWaitInitTask(){
        if(mTimer == null){
            mTimer = new Timer();
        }
        if(mTimerTask == null){
            mTimerTask = new MyTimerTask();
        }
        // show the retry dialog if initialisation has not finished within two minutes
        mTimer.schedule(mTimerTask, 2 * 60 * 1000, 2 * 60 * 1000);
    }
    
    private void showRetryDialog(){
        if(dialog == null){
            // Built once and reused for every later timeout or login failure.
            dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.init_failed)
            .setTitle(R.string.tip)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener(){
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Starts a new attempt only if no LoginThread is still running, so pressing
                    // retry during an attempt never adds a second thread. The timeout is rearmed
                    // in either case.
                    if(loginThread == null || !loginThread.isAlive()){
                        loginThread = new LoginThread();
                        loginThread.start();
                    }
                    startWaitInitTask();
                }
            })
            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener(){
                
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                    // Exit closes every activity through global, not just this one.
                    global.popAllActivity(LoadActivity.this);
                }
                
            }).create();
        }
        dialog.show();
    }
    
    @Override
    protected void loginCallback(TalpicModel.TM_User user, boolean isSuccess)
    {
        // Any result cancels the pending timeout, so the timer cannot show the dialog later; on
        // failure the dialog is shown directly below.
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if(isSuccess){
            service.openCheckNetWorkThread();
            if(!isAnonymous()){
                // For a logged-in user, offline messages are fetched and cleared on a background
                // thread and the list itself is not used. goNextPage then runs on this same
                // background thread.
                new Thread(){
                    public void run()
                    {
                        List<TalpicModel.TM_Message> list = service.getOffLineMessage();
                        if(list != null && !list.isEmpty()){
                            service.cleanOffLineMessage();
                        }
                        tip(INIT_NETWORK_RETRY);
                        goNextPage();
                    };
                }.start();
            }else{
                goNextPage();
            }
        }else{
            showRetryDialog();
        }
    }

    private final void goNextPage(){
        Intent intent = new Intent();
        // A missing setting counts as a first visit. A fresh install therefore goes to
        // IntroductionActivity with BACK_TO_SQUARE_PAGE set, and any other stored value goes
        // straight to SquareActivity.
        String firstVisit = global.getSetting("FIRST_VISITE_KEY", "FIRST_VISITE_VALUE_YES");
        if("FIRST_VISITE_VALUE_YES".equals(firstVisit)){
            intent.putExtra("BACK_TO_SQUARE_PAGE", true);
            intent.setClass(LoadActivity.this, IntroductionActivity.class);
        }else{
            intent.setClass(LoadActivity.this, SquareActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        // Finishing removes the loading screen, so going back from the next screen does not return
        // here.
        LoadActivity.this.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping both the task and the Timer ensures no retry dialog is posted after the
        // activity is gone.
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The first back press closes all activities through global, and the event still goes on
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            global.popAllActivity(LoadActivity.this);
        }
        return super.onKeyDown(keyCode, event);
    };
    
    /**
     * Runs on LoginThread. Offline, it posts the failure callback at once, then tries to fill
     * global's tag list from the cached record with key 3, read as a TCA_GetTagList. A missing or
     * empty record leaves the list unchanged, and a parse error is only logged. Online, it asks
     * the service for the list and posts the success callback, which reads global.getTagList()
     * only when it is handled.
     */
    public void getTagList()
    {
        if (!isServerConnected())
        {
            callHandler(LoadActivity.CALL_BACK_GET_CATEGORY_FAILED);
            TalpicData talpicData = TalpicDataDAOImpl.getInstance(LoadActivity.this).getData(3);
            if (talpicData != null)
            {
                try
                {
                    byte bytes[] = talpicData.getData();
                    if (bytes != null && bytes.length > 0)
                    {
                        TalpicC2S_Item.TCA_GetTagList tca = TalpicC2S_Item.TCA_GetTagList.parseFrom(bytes);
                        List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagsList = tca.getFTagsList();
                        if (tagsList != null)
                        {
                            global.setTagList(tagsList);
                        }
                    }
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                }

            }
        }
        else
        {
            callHandler(LoadActivity.INIT_TAG_LIST);
            service.getTagList();
            callHandler(LoadActivity.CALL_BACK_GET_CATEGORY_SUCCESS);
        }
    }
    /**
     * Loads banners from the cached record with key 30 whether or not the server is connected. It
     * stores them in global together with the version from the same message, and a parse error is
     * only logged.
     */
    private void getBannerList(){
    	TalpicData talpicData = TalpicDataDAOImpl.getInstance(LoadActivity.this).getData(30);
        if (talpicData != null){
        	try {
        		TalpicC2S_Misc.TCA_GetBanner tca = TalpicC2S_Misc.TCA_GetBanner.parseFrom(talpicData.getData());
        		if(tca != null){
                    List<TalpicC2S_Misc.TCA_GetBanner.Banner> tagsList = tca.getFBannersList();
                    if (tagsList != null)
                    {
                        global.setBannerList(tagsList, tca.getFVersion());
                    }
                }
				
        	
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
        }
    }
    
    @Override
    public void callHandler(int type)
    {
        loadHandler.sendEmptyMessage(type);
    }

    private class MyTimerTask extends TimerTask{
        
        @Override
        public void run()
        {
            // run executes on the Timer thread, so the dialog work is posted to the main-thread
            // handler.
            handler.post(new Runnable() {
                
                @Override
                public void run()
                {
                    // Cancelling and clearing the task stops the two-minute repetition and lets
                    // the retry button schedule a fresh task.
                    if(mTimerTask != null){
                        mTimerTask.cancel();
                        mTimerTask = null;
                    }
                    showRetryDialog();
                }
            });
        }
    }
    
    protected class LoginThread extends Thread{
        @Override
        public void run()
        {
            callHandler(LoadActivity.INIT_NETWORK);
            boolean isConnected = service.initNetWorkConnection();
            // One initial attempt plus up to three retries: tryTime goes 1, 2, 3, 4, so
            // initNetWorkConnection is called at most four times. The retry tip appears after each
            // failed retry.
            int tryTime = 1;
            while(!isConnected && tryTime <= 3)
            {
                tryTime ++;
                isConnected = service.initNetWorkConnection();
                if(!isConnected){
                    callHandler(LoadActivity.INIT_NETWORK_RETRY);
                }
            }
            if(!isConnected)
            {
                // Returns without any login callback. The failure text stays on screen until the
                // timeout shows the retry dialog.
                callHandler(LoadActivity.INIT_NETWORK_FAILED);
                return;
            }else{            
            
                callHandler(LoadActivity.INIT_AUTO_LOGIN);
                SharedPreferences settings = AppConfigUtil
                .getConfigSharedPreferences(LoadActivity.this);
                String userName = settings.getString("USER_ID", null);
                String passwrod = settings.getString("USER_PWD", null);
                int typeValue = settings.getInt("USER_ID_TYPE", -1);
                // A stored user name selects the login path. Without one, the thread carries on
                // anonymously and still reports login success.
                if (StringUtils.isNotEmpty(userName))
                {
                    TalpicC2S_User.TCQ_Login.Type type = null;
                    // -1 is the default when no type was stored and maps to Account; any other
                    // stored number goes through the enum's valueOf.
                    if(typeValue == -1)
                    {
                        type = TalpicC2S_User.TCQ_Login.Type.Account;
                    }else{
                        type = TalpicC2S_User.TCQ_Login.Type.valueOf(typeValue);
                    }
                    TalpicModel.TM_Result_Code code = null;
                    int count = 0;
                    // Up to three login attempts, with a one-second pause after each failure
                    // except the third, so a failing login sleeps about two seconds in total.
                    do
                    {
                        code = service.login(type, userName, passwrod);
                        // These codes mean the stored credentials are rejected, so the saved
                        // auto-login info is cleared. Any remaining attempts pass a null name and
                        // password.
                        if (code == TalpicModel.TM_Result_Code.WRONG_ACCOUNT
                                || code == TalpicModel.TM_Result_Code.WRONG_PASSWORD
                                || code == TalpicModel.TM_Result_Code.USER_NOT_EXIST)
                        {
                            AppConfigUtil.clearUserAutoLoginInfo(LoadActivity.this);
                            userName = null;
                            passwrod = null;
                        }
                        count++;
                        if (code != TalpicModel.TM_Result_Code.SUCCESS && count < 3)
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } while (code != TalpicModel.TM_Result_Code.SUCCESS && count < 3);
    
                    // Tags and banners are loaded before the success message is posted, so their
                    // messages are handled first and the lists are in global when loginCallback
                    // moves on.
                    if (code == TalpicModel.TM_Result_Code.SUCCESS)
                    {
                        getTagList();
                        getBannerList();
                        callHandler(LoadActivity.CALL_BACK_LOGIN_SUCCESS);
                    }else{
                        callHandler(LoadActivity.CALL_BACK_LOGIN_FAILED);
                    }
                }else{
                    getTagList();
                    getBannerList();
                    callHandler(LoadActivity.CALL_BACK_LOGIN_SUCCESS);
                }
            }
        }
    }
}
