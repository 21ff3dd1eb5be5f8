/*
 * Records microphone audio into a file with one MediaRecorder and hands playback to MediaService
 * by sending it intents that carry an action and a media path. The constructor starts that service
 * and registers a receiver that passes STATE 5 or 6 broadcasts on to the listener. Recording moves
 * from IDLE to START, then STOP, then back to IDLE through setStatus, which notifies the listener
 * each time, while failures go to onError as numeric codes. setOutPutFile must be called before
 * recorder(), and release() frees the recorder and the receiver.
 */
package com.bravifen.widget.minirecorder.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.service.MediaService;
import com.bravifen.util.Debuger;
import com.bravifen.util.StringUtils;
import com.bravifen.widget.minirecorder.MediaPlayer;

import java.io.IOException;

/**
 * M4a Media Player Implements
 * Implements Interface in {@link MediaPlayer}
 * @see MediaPlayer
 */
public class M4aMediaPlayer implements MediaPlayer,MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener{			
	/**
	 * These codes reach the listener's onStateChanged; the receiver also forwards the service's
	 * states 5 and 6 through the same callback.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_START = 1;
	public static final int STATE_STOP= 2;

	private OnStateChangedListener mOnStateChangedListener = null;
	/**
	 * Tracks the recorder only; playback progress is not kept here.
	 */
	private int status = STATE_IDLE;
	private int apiLevel = 0;//the current sdk api level
	//the file which save reocrder audio
	private String outPutFile;	
	private Context context;
	private MediaRecorder mMediaRecorder;
	private MediaReceiver receiver;
	//local player path
	private String playPath;
	
	/**
	 * M4aMediaPlayer contruct
	 * @param context 
	 */
	public M4aMediaPlayer(Context context){	
		this.context = context;
		// One recorder serves every recording; each recorder() call resets it rather than creating
		// a new one.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setOnInfoListener(this);
		Intent mIntent = new Intent();
		ComponentName component = new ComponentName(context, MediaService.class);
		mIntent.setComponent(component);
		this.context.startService(mIntent);
		
		IntentFilter filter = new IntentFilter("com.bravifen.music.MEDIA_RECEIVERD");
		receiver = new MediaReceiver();
		// The receiver stays registered until release() unregisters it.
		context.registerReceiver(receiver, filter);
		// Build.VERSION.SDK is a string, so it is parsed; for example "8" gives 8, which equals
		// FROYO and selects AMR in recorder().
		apiLevel = Integer.valueOf(Build.VERSION.SDK);
	}	
	
	/**
	 * set OnStateChangedListener
	 * @param listener
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener){
		mOnStateChangedListener = listener;
	}
	
	/**
	 * Signal Errors
	 * 
	 * @param error a integer which indicate a error
	 */
	private void signalStateError(int error){
		if(mOnStateChangedListener != null){
			mOnStateChangedListener.onError(error);
		}
	}
		
	/**
	 * Signal the Listener,Reocrder state has changed.
	 * 
	 * @param state current state.
	 */
	private void signalStateChanged(int state){
		if(mOnStateChangedListener != null){
			mOnStateChangedListener.onStateChanged(state);
		}
	}
	
	/**
	 * Notifies the listener on every call, even when the status does not change.
	 */
	public void setStatus(int status) {
		this.status = status;
		signalStateChanged(status);
	}
	
	@Override
	public synchronized void play(String path) {		
		// Playing while recording ends the recording by resetting the recorder, and the listener
		// sees IDLE first.
		if(status != STATE_IDLE){
			mMediaRecorder.reset();
			setStatus(STATE_IDLE);
		}
		if(StringUtils.isEmpty(path)){
			Log.d("M4aMediaPlayer--play","play resource empty!");
			// Error code 6 means an empty play path; playPath keeps its previous value.
			signalStateError(6);
		}else{
			playPath = path;
			Intent mIntent = new Intent("com.bravifen.music.PLAY_ACTION");
			ComponentName component = new ComponentName(context, MediaService.class);
			mIntent.putExtra("media_path", path);
			mIntent.setComponent(component);
			context.startService(mIntent);
			
		}
	}

	@Override
	public synchronized void pause() {
		Intent mIntent = new Intent("com.bravifen.music.PAUSE_ACTION");
		ComponentName component = new ComponentName(context, MediaService.class);
		mIntent.setComponent(component);
		context.startService(mIntent);
	}

	@Override
	public synchronized void stop() {
		// Only sends after a path has been played; playPath is never cleared, so later calls send
		// the last played path again.
		if(!StringUtils.isEmpty(playPath)){
			Intent mIntent = new Intent("com.bravifen.music.STOP_ACTION");
			ComponentName component = new ComponentName(context, MediaService.class);
			mIntent.putExtra("media_path", playPath);
			mIntent.setComponent(component);
			context.startService(mIntent);
		}
	}
		
	@Override
	public void setOutPutFile(String outPutFile) {
		this.outPutFile = outPutFile; 
	}

	@Override
	public synchronized Uri getData(){
		// A null or empty path gives null; otherwise the path string is parsed as a Uri.
		return (StringUtils.isEmpty(outPutFile) ? null : Uri.parse(outPutFile));
	}

	@Override
	public synchronized void recorder() throws IllegalStateException, IOException {
		boolean isInCall = false;
		
		// Resetting first returns the recorder to its initial state whatever the previous call
		// left behind.
		mMediaRecorder.reset();
		if(StringUtils.isEmpty(outPutFile)){
			Log.e("M4aMediaPlayer--", "outPutFile is empty!");			
			// Error code 2 means no output file was set.
			signalStateError(2);
			setStatus(STATE_IDLE);
		}else{
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			// FROYO is API level 8, so levels up to 8 record raw AMR-NB and later ones MPEG-4 with
			// AAC.
			if(apiLevel <= Build.VERSION_CODES.FROYO){
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}else{
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); 
			}			                                                    	
			mMediaRecorder.setOutputFile(outPutFile);
	        // 300 * 1000 ms is five minutes; when it is reached, onInfo calls stopRecorder.
	        mMediaRecorder.setMaxDuration(300 * 1000);//the max recorder length is 5 * 60,yout can modify it by your own.
	        try{                                                                      
	        	mMediaRecorder.prepare();
	        	/*
	        	* only in prepare error(IO),return ,or as normal.
	        	*/
	        }catch(IOException exception){
	        	Debuger.getInstance().e("M4aMediaPlayer--", "prepare exception: ",exception);
	        	signalStateError(3);
	        	mMediaRecorder.reset();
	        	setStatus(STATE_IDLE);
	        	return;
	        }
	        try{
	        	mMediaRecorder.start();
	        	setStatus(STATE_START);
	        }catch(RuntimeException exception){
	        	Debuger.getInstance().e("M4aMediaPlayer--", "RuntimeException start");
	        	AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        	isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
	        	if(isInCall){
	        		Debuger.getInstance().e("M4aMediaPlayer--", "call comming");
	        	}else{
	        		Debuger.getInstance().e("M4aMediaPlayer--", "",exception);
	        	}
	        	signalStateError(4);
	        	mMediaRecorder.reset();
	        	setStatus(STATE_IDLE);
	        }
		}
	}
	
	@Override
	public synchronized void stopRecorder() {
		// Code 5 means stop was requested while not recording.
		if(status != STATE_START){
			signalStateError(5);
		}else{
			try{
				// On success the listener gets STOP and then IDLE; on failure it gets code 7 and
				// only IDLE.
				mMediaRecorder.stop();
				setStatus(STATE_STOP);				
			}catch (RuntimeException e) {
				signalStateError(7);
				mMediaRecorder.reset();			
			}
			setStatus(STATE_IDLE);				
		}	
	}
	
	@Override
	public synchronized void release(){
		// The recorder cannot be used after its release, so this instance should not record again.
		context.unregisterReceiver(receiver);
		mMediaRecorder.release();
		
		Intent mIntent = new Intent(context,MediaService.class);
		mIntent.setAction("com.bravifen.music.RELEASE_ACTION");
		context.startService(mIntent);
	}
	
	
	public class MediaReceiver extends BroadcastReceiver {

		private static final String TAG = "MediaReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");

			// A missing STATE extra yields -1, and like every other value besides 5 and 6 it is
			// ignored.
			int state = intent.getIntExtra("STATE", -1);
			switch (state) {
			case 5:
				signalStateChanged(5);
				break;
			case 6:
				signalStateChanged(6);
				break;
			}
		}
	}

	/*
	 * Recorder info and error listeners.
	 * 
	 * @see android.media.MediaRecorder.OnInfoListener#onInfo(android.media.MediaRecorder, int, int)
	 */

	@Override
	public synchronized void onInfo(MediaRecorder mr, int what, int extra) {
		Log.e("onInfo", "what:" + what + " extra:" + extra);
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			// stopRecorder is synchronized on the same object, and Java locks are reentrant, so
			// this nested call does not block.
			stopRecorder();
			break;
		}
	}

	@Override
	public synchronized void onError(MediaRecorder mr, int what, int extra) {
		// Recorder errors are only logged; the listener is not told and the status stays as it
		// was.
		Log.e("onError", "what:" + what + " extra:" + extra);
	}
}
