/*
 * Plays one local audio file at a time in a started service driven by action intents; onStart
 * sends each action to play, stop, pause, continue or release. All of them share one MediaPlayer
 * and currentRes, the path of the loaded file. play either stops or calls init, which reloads only
 * when the path changes and then starts playback. A stop and a natural completion both send a
 * MEDIA_RECEIVER broadcast with a STATE extra: 5 after stop, 6 on completion.
 */
package com.bravifen.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.bravifen.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaService extends Service {
	public static final String PLAY_ACTION="com.bravifen.music.PLAY_ACTION";
	public static final String STOP_ACTION="com.bravifen.music.STOP_ACTION";
	public static final String PAUSE_ACTION="com.bravifen.music.PAUSE_ACTION";
	public static final String RELEASE_ACTION="com.bravifen.music.RELEASE_ACTION";
	public static final String CONTINUE_ACTION="com.bravifen.music.CONTINUE_ACTION";
	
    public static final String MEDIA_RECEIVER = "com.bravifen.music.MEDIA_RECEIVERD";  
	public static final String MEDIA_PATH_KEY="media_path";
    private String currentRes="";
    private MediaPlayer mMediaPlayer;	
	private static final String TAG ="-->MediaService<--";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();	
		mMediaPlayer = new MediaPlayer();		
		// Completion leaves currentRes set, so a later play of the same path calls start() again
		// without reloading.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	// notice UI
			    Intent i = new Intent(MEDIA_RECEIVER);  
			    i.putExtra("STATE", 6);  
			    sendBroadcast(i);				
			}
		});
	}

	@Override
	public void onStart(Intent intent,int act) {
		super.onStart(intent,act);
		if(intent!=null){
			String action = intent.getAction();
	    	if( PLAY_ACTION.equals(action) ){
	    		String media_path= intent.getExtras().getString(MEDIA_PATH_KEY);
	    		play(media_path);
	    	}else if( STOP_ACTION.equals(action) ){
	    		stop();
	    	}else if(PAUSE_ACTION.equals(action)){
	    		if(mMediaPlayer.isPlaying()){ mMediaPlayer.pause(); }
	    	}else if(CONTINUE_ACTION.equals(action)){
	    		// After a pause currentRes still names the loaded file, so play reaches init,
	    		// which skips the reload and resumes with start().
	    		play(currentRes);
	    	}else if(RELEASE_ACTION.equals(action)){
	    		release();
	    	}else{
	    		Log.d(TAG,"start mediaService...");
	    	}
		}
	}
	
	public void  play(String path){
		 // Calling play again with the path that is playing stops it, so a repeated PLAY acts as a
		 // toggle.
		 if((currentRes.equals(path)&&mMediaPlayer.isPlaying()) || StringUtils.isEmpty(path)){
			this.stop();
		 }else{
			 init(path);
		 }
	}

	public void stop(){
		Log.d("MediaService", "stop MediaPlayer<--");
		// An empty currentRes means nothing is loaded, so stop does nothing and sends no
		// broadcast.
		if(!"".equals(currentRes)){
			mMediaPlayer.stop();
	        currentRes="";
	        Intent i = new Intent(MEDIA_RECEIVER);  
	        i.putExtra("STATE",5);  
	        sendBroadcast(i);            
		}
	}
	
	public void release(){
		this.stopSelf();     	// 停止服务
	}
	
	public void init(String path){
		 Log.d("MediaService init", "play path:" + path);
		 try {
	            if(!currentRes.equals(path)){ //这个判断成功，就要预加载
		                mMediaPlayer.reset();
		                // Cleared before loading so that if opening or prepare throws, currentRes
		                // stays empty and the next call reloads.
		                currentRes="";
		                FileInputStream fis = new FileInputStream(path);
		                try {
		                    mMediaPlayer.setDataSource(fis.getFD());
		                } finally {
		                    // The finally closes the stream whether or not setDataSource succeeds.
		                    fis.close();
		                }
		                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		                mMediaPlayer.prepare();   //缓冲音乐
		                currentRes=path;
	            }
	            // For a new path this runs only after prepare succeeded, because any exception
	            // above jumps to the catch blocks.
	            mMediaPlayer.start();
	     } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	     } catch (IllegalStateException e) {
	            e.printStackTrace();
	     } catch (IOException e) {
	            e.printStackTrace();
	     }
	}
	
	@Override
	public void onDestroy() {
		// stop runs first so listeners get the STATE 5 broadcast before the player is released and
		// nulled.
		this.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		super.onDestroy();
	}
	
}
