/*
 * Runs a three-page publish wizard in a ViewFlipper. Page 0 records an optional voice clip, page 1
 * picks tags, and page 2 takes a title. Then the tag ids, audio path, picture path and title go to
 * PublishItemActivity, and this screen finishes. Pages 1 and 2 are inflated the first time they
 * are reached and kept, so moving back and forward reuses them with their state. currentPage must
 * match the flipper's shown child, and showNext and showPrevious change both together. Recording
 * and playback form a small state machine in RECORD_AUDIO_STATE, driven by the recordState button.
 * A Timer ticking every 100 ms updates the elapsed time or the playback bar on the main thread.
 */
package com.bravifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bravifen.R;
import com.bravifen.adapter.ChooseTagListViewAdapter;
import com.bravifen.base.BaseActivity;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PublishStepActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Extra keys a caller uses to pass preselected tag ids and the picture path into this screen.
	 */
	public static final String PUBLISH_ITEM_TAG_LIST = "PUBLISH_ITEM_TAG_LIST";
	public static final String PUBLISH_ITEM_PICTURE = "PUBLISH_ITEM_PICTURE";
	
	/**
	 * Index of the shown page, from 0 to 2, kept in step with viewFlipper's displayed child.
	 */
	private int currentPage;
	
	private Animation leftIn;
	private Animation leftOut;
	private Animation rightIn;
	private Animation rightOut;
	
	private LayoutInflater inflater;
	
	private View prev;
	private View next;
	
	private TextView publishStepTitle;
	private ViewFlipper viewFlipper;
	
	/**
	 * Starts as the caller's preselected ids and is replaced by the adapter's selection when
	 * leaving page 1.
	 */
	private List<Integer> choosedTagList;
	/**
	 * The picture file is deleted when the user backs out from page 0.
	 */
	private String picturePath;
	
	private ListView tagListView;
	private EditText publishTitle;
	private ChooseTagListViewAdapter tagListViewAdapter;
	
	/**
	 * Set only when a recording stops and null when there is no clip. A new recording or a reset
	 * deletes the old file first.
	 */
	private String audioPath;
	private ImageView recordState;
	/**
	 * Created on the first press of the record button.
	 */
	private AudioTool recordAudioTool;
	// 0 idle, 1 recording, 2 recorded, 3 playing, 4 paused
	private int RECORD_AUDIO_STATE = 0;
	/**
	 * While recording, this view's tag also holds the elapsed milliseconds. A tag of -1 makes the
	 * next tick restart from 0.
	 */
	private TextView audioTimeCount;
	
	private View operaAudioArea;
	private View recordReset;
	private View recordSave;
	private ProgressBar playProgressBar;

	/**
	 * The Timer and its task are created on demand and both discarded on cancel. A cancelled Timer
	 * cannot schedule again, and a TimerTask cannot be rescheduled.
	 */
	private Timer progressTimer = null;
	private TimerTask progressTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_item_step);
		inflater = getLayoutInflater();
		Intent intent = getIntent();
		choosedTagList = (List<Integer>)intent.getSerializableExtra(PUBLISH_ITEM_TAG_LIST);
		picturePath = intent.getStringExtra(PUBLISH_ITEM_PICTURE);
		
		prev = findViewById(R.id.prev);
		next = findViewById(R.id.next);
		publishStepTitle = (TextView) findViewById(R.id.publishStepTitle);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		leftIn = AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOut = AnimationUtils.loadAnimation(this, R.anim.left_out);
		rightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
		rightOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
		prev.setOnClickListener(this);
		next.setOnClickListener(this);
		
		// The record page becomes child 0. goNext uses the child count to tell which later pages
		// already exist.
		View recordView = inflater.inflate(R.layout.record, null);
		recordView.setBackgroundDrawable(null);
		recordState = (ImageView) recordView.findViewById(R.id.recordState);
		audioTimeCount = (TextView) recordView.findViewById(R.id.audioTimeCount);
		
		operaAudioArea = recordView.findViewById(R.id.operaAudioArea);
		playProgressBar = (ProgressBar) recordView.findViewById(R.id.playProgressBar);
		recordReset = recordView.findViewById(R.id.recordReset);
		recordSave = recordView.findViewById(R.id.recordSave);
		
		recordState.setOnClickListener(this);
		recordReset.setOnClickListener(this);
		recordSave.setOnClickListener(this);
		
		viewFlipper.addView(recordView, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recordState:
			recordStateClick();
			break;
		case R.id.prev:
			goBack();
			break;
		case R.id.next:
			// On leaving page 0, a clip that was never finished (the operation area is hidden) is
			// discarded. A finished clip is kept, and only its playback is stopped.
			if(currentPage == 0){
				if(operaAudioArea.getVisibility() != View.VISIBLE){
					clearRecordState();
				} else {
					if(RECORD_AUDIO_STATE == 3 || RECORD_AUDIO_STATE == 4){
						recordAudioTool.stopMedia();
					}
				}				
			}
			
			goNext();
			break;
		case R.id.recordReset:
			clearRecordState();
			break;
		case R.id.recordSave:
			// Advances to the tag page and keeps the recorded clip.
			goNext();
			break;
		default:
			break;
		}
	}
	
	private final void goNext(){
		if(currentPage == 0){
			// The tag page is built only once; later visits reuse it with its selections.
			if(viewFlipper.getChildCount() < 2){
				View tagView = inflater.inflate(R.layout.tag_list_view, null);
				tagView.setBackgroundDrawable(null);
				tagListView = (ListView) tagView.findViewById(R.id.listView);
				
				List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagList = null;				
				// The adapter gets its own copy of the global tag list, or null if global has
				// none.
				List<TalpicC2S_Item.TCA_GetTagList.ItemTag> gTaglist = global.getTagList();
				if(gTaglist != null){
					tagList = new ArrayList<TalpicC2S_Item.TCA_GetTagList.ItemTag>();
					for(TalpicC2S_Item.TCA_GetTagList.ItemTag tag : gTaglist){
						tagList.add(tag);
					}
				}
				
				tagListViewAdapter = new ChooseTagListViewAdapter(this, tagList);
				tagListViewAdapter.setChoosedTag(choosedTagList);
				tagListView.setAdapter(tagListViewAdapter);
				
				tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						TalpicC2S_Item.TCA_GetTagList.ItemTag itemTag = tagListViewAdapter.getItem(position);
						// Toggles the tapped tag's id and redraws the rows only when the selection
						// changed.
						boolean rtn = tagListViewAdapter.addOrRemoveChoosedTag(itemTag.getFId());
						if(rtn){
							tagListView.invalidateViews();
						}
					}
				});
				
				viewFlipper.addView(tagView, 1);
			}			
			
			showNext();
		}else if(currentPage == 1){
			// The selection is read when leaving page 1. An empty selection keeps the user on this
			// page with a toast.
			choosedTagList = tagListViewAdapter.getChoosedTagList();	
			if(choosedTagList == null || choosedTagList.isEmpty()){
				CommonUtil.toast(this, R.string.publish_tag_empty_error, Toast.LENGTH_LONG);
				return;
			}
			
			if(viewFlipper.getChildCount() < 3){
				View descriptionView = inflater.inflate(R.layout.publish_step_item_description, null);
				publishTitle = (EditText) descriptionView.findViewById(R.id.publishTitle);
				viewFlipper.addView(descriptionView, 2);
			}	
			
			// default title hint: tag names, user name and next publish number
			String str = "";
			// The hint joins the chosen tag names, the user name and the stored publish count plus
			// one. For example, tags A and B, user U and a stored count of 4 give "A,B_U_5".
			int size = choosedTagList.size();
			for(int i = 0; i < size; i++){
				Integer tagId = choosedTagList.get(i);
				if(i != 0){
					str += ",";
				}
				str += global.getTagNameById(tagId);
			}
			if(global != null){
				if(global.getUser_2() != null){
					str += ("_" + global.getUser_2().getFName());
				}
				String publishCountStr = global.getSetting("PUBLISH_WORKS_COUNT_KEY", "0");
				// parseInt throws if the stored setting is not numeric; the default "0" gives 1.
				int publishCount = Integer.parseInt(publishCountStr);				
				str += ("_" + (publishCount + 1));		
			}			
			
			publishTitle.setHint(str);
			
			showNext();
		}else if(currentPage == 2){
			// If nothing is typed, the generated hint becomes the title. A publish happens only
			// with a non-empty result.
			String itemTitle = publishTitle.getText().toString().trim();
			if(StringUtils.isEmpty(itemTitle)){
				CharSequence hint = publishTitle.getHint();
				if(hint != null){
					itemTitle = hint.toString();
				}
			}
			if(StringUtils.isNotEmpty(itemTitle)){
				goPublish(itemTitle);
			}else{
				CommonUtil.toast(this, R.string.publish_title_empty_error);
			}
		}
	}
	
	private final void goPrev(){
		
		showPrevious();
	}
	
	private void showNext(){
		// Stops at the last page; goNext on page 2 publishes instead of advancing.
		if(currentPage >= 2) return;
		viewFlipper.setInAnimation(rightIn);
		viewFlipper.setOutAnimation(leftOut);
		++currentPage;
		viewFlipper.showNext();
		setTitleBar();
	}
	
	private void goPublish(String itemTitle){
		Intent intent = new Intent(this, PublishItemActivity.class);
		intent.putExtra("INTENT_DATA_ITEM_TAG_LIST", (ArrayList<Integer>)choosedTagList);
		intent.putExtra("INTENT_DATA_ITEM_AUDIO_PATH", audioPath);
		intent.putExtra("INTENT_DATA_ITEM_PICTURE_PATH", picturePath);
		intent.putExtra("INTENT_DATA_ITEM_DESCRIPTION", itemTitle);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		// Finishing removes this wizard from the back stack once the publish screen starts.
		finish();
	}
	
	/**
	 * There is no lower bound here; goBack calls this only when currentPage is above 0.
	 */
	private void showPrevious(){
		viewFlipper.setInAnimation(leftIn);
		viewFlipper.setOutAnimation(rightOut);
		
		--currentPage;
		
		viewFlipper.showPrevious();
		
		setTitleBar();
	}
	
	private void setTitleBar(){
		switch (currentPage) {
		case 0:
			publishStepTitle.setText(R.string.publish_add_audio);
			break;
		case 1:
			publishStepTitle.setText(R.string.publish_add_tag);
			break;
			
		case 2:
			publishStepTitle.setText(R.string.publish_add_description);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Advances the clip state on each press. 0→1 starts recording and deletes any old clip. 1→2
	 * stops recording, reads the path and length, and shows the operation area. 2 or 4→3 plays.
	 * 3→4 pauses. An exception is only logged, and the state is left as it was.
	 */
	private final void recordStateClick(){
		if(recordAudioTool == null){
			recordAudioTool = getAudioTool();
			recordAudioTool.setOnStateChangedListener(new OnStateChangedListener(){

				@Override
				public void onStateChanged(int state) {
					// playback ended or stopped
					if((state == PLAY_OVER || state == PLAY_STOP) && audioPath != null){
						RECORD_AUDIO_STATE = 2;
						recordState.setImageResource(R.drawable.record_play);
						cancelAudioTimerTask();
					}
				}

				@Override
				public void onError(int error) {
					
				}
				
			});
		}
		// Both are recreated here because cancelAudioTimerTask sets them to null each time ticking
		// stops.
		if(progressTimer == null){
			progressTimer = new Timer();
		}
		if(progressTask == null){
			progressTask = new RecorderDialogTask();
		}
		
		try {
			if(RECORD_AUDIO_STATE == 0){
				recordAudioTool.recorder();
				RECORD_AUDIO_STATE = 1;
				recordState.setImageResource(R.drawable.record_stop);
				audioTimeCount.setText("00" + ":" + "00");
				playProgressBar.setMax(0);
				if(audioPath != null){
					FileUtils.deleteFile(audioPath);
					audioPath = null;
				}
				// The first tick comes 100 ms after the start, then one tick every 100 ms.
				progressTimer.schedule(progressTask, 100, 100);				 
			} else if(RECORD_AUDIO_STATE == 1){
				recordAudioTool.stopRecorder();
				audioPath = recordAudioTool.getRecordPath();
				
				// The clip length becomes the progress bar maximum, which RecorderDialogTask
				// advances by 100 per tick.
				int time = CameraTool.timeOfVoice(audioPath);
				audioTimeCount.setText(StringUtils.formatTime(time));
				playProgressBar.setMax(time);
				
				RECORD_AUDIO_STATE = 2;
				recordState.setImageResource(R.drawable.record_play);
				cancelAudioTimerTask();
				
				operaAudioArea.setVisibility(View.VISIBLE);
			} else if(RECORD_AUDIO_STATE == 2 || RECORD_AUDIO_STATE == 4){
				// A fresh play (state 2) resets the bar to 0; a resume from pause (state 4) keeps
				// the progress.
				if(RECORD_AUDIO_STATE == 2){
					playProgressBar.setProgress(0);
				}
				recordAudioTool.playMedia(audioPath);
				RECORD_AUDIO_STATE = 3;
				recordState.setImageResource(R.drawable.record_pause);
				progressTimer.schedule(progressTask, 100, 100);
			} else if(RECORD_AUDIO_STATE == 3){
				recordAudioTool.pauseMedia();
				RECORD_AUDIO_STATE = 4;
				recordState.setImageResource(R.drawable.record_play);
				cancelAudioTimerTask();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final void cancelAudioTimerTask(){
		if(progressTimer != null){
			progressTimer.cancel();
			progressTimer = null;
		}
		if(progressTask != null){
			progressTask.cancel();
			progressTask = null;
		} 
	}
	
	/**
	 * Deletes any clip and stops whatever the current state is running, recording or playback. It
	 * then returns the controls to idle and hides the save and reset area.
	 */
	private final void clearRecordState(){
		if(StringUtils.isNotEmpty(audioPath)){
			FileUtils.deleteFile(audioPath);
			audioPath = null;
		}
		
		if(RECORD_AUDIO_STATE == 1){
			recordAudioTool.stopRecorder();
		}
		if(RECORD_AUDIO_STATE == 3 || RECORD_AUDIO_STATE == 4){
			recordAudioTool.stopMedia();
		}
		
		RECORD_AUDIO_STATE = 0;
		playProgressBar.setMax(0);
		playProgressBar.setProgress(0);
		audioTimeCount.setText(R.string.audio_time_0);
		audioTimeCount.setTag(-1);
		recordState.setImageResource(R.drawable.record_record);
		operaAudioArea.setVisibility(View.GONE);
		cancelAudioTimerTask();
	}
	
	@Override
	protected void goBack() {
		// Backing out of page 0 abandons the whole publish: the clip is discarded and the picture
		// file deleted before leaving.
		if(currentPage == 0){
			clearRecordState();
			
			FileUtils.deleteFile(picturePath);
			
			super.goBack();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}else{
			goPrev();
		}
	}
	
	/**
	 * Timer ticks run on the Timer thread, so each one posts its view work through handler. During
	 * recording, elapsed time grows by 100 per tick and is capped at 300000 (five minutes);
	 * reaching the cap cancels the timer. During playback, progress grows by 100 up to the bar's
	 * maximum, and reaching it cancels the timer.
	 */
	private class RecorderDialogTask extends TimerTask{

		@Override
		public void run() {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(RECORD_AUDIO_STATE == 1){
						Object tag = audioTimeCount.getTag();
						int time = 0;
						if(tag != null && tag instanceof Integer){
							time = (Integer)tag;
						}
						// A negative tag (set by clearRecordState) restarts the count at 0 instead
						// of adding to it.
						if(time < 0){
							time = 0;
						} else {
							time += 100;
						}
						
						if(time > 5 * 60 * 1000){
							time = 5 * 60 * 1000;
						}
						audioTimeCount.setTag(time);
						audioTimeCount.setText(StringUtils.formatTime(time));
						
						if(time >= 5 * 60 * 1000){
							cancelAudioTimerTask();
						}
					} else if(RECORD_AUDIO_STATE == 3){
						int progress = playProgressBar.getProgress();
						progress += 100;
						int max = playProgressBar.getMax();
						// With a maximum of 250, ticks give 100, 200, then 250, and the timer is
						// cancelled at 250.
						if(progress > max){
							progress = max;
						}
						playProgressBar.setProgress(progress);
						if(progress >= max){
							cancelAudioTimerTask();
						}
					}
				}
			});
		}
		
	}

}
