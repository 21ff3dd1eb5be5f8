/*
 * Lists up to five tags from the global tag list whose getFIsAct() is true, as selectable text
 * slots, with a large image for the selected one. onCreate filters the tags, fills the slots in
 * reverse list order and selects slot 0. Clicks reach clickActivity through onClick. clickActivity
 * moves the selection marker, animates the text padding with itemInAnimate and loads the image
 * with getActivityImage. That method reads a disk cache or downloads on a background thread.
 * currentChooseAcitivty is the shared selection state. Both the background image work and
 * publishing check it, and publishing passes on the selected tag's id.
 */
package com.bravifen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivitiesListActivity extends MenuBaseActivity {
	
	/**
	 * Stays null when the global tag list is null. Slot k (zero-based) shows acts[size-1-k].
	 */
	private List<ItemTag> acts;
	private View activity1, activity2, activity3, activity4, activity5;
	private TextView activity1_txt, activity2_txt, activity3_txt, activity4_txt, activity5_txt;
	private View activity1_sign, activity2_sign, activity3_sign, activity4_sign, activity5_sign;
	/**
	 * Zero-based selected slot; it stays -1 unless onCreate finds a non-null acts. Image loads
	 * compare their slot against it before showing anything.
	 */
	private int currentChooseAcitivty = -1;
	private View viewDetail;
	private ImageView rightImage;
	/**
	 * 15dp in pixels. A selected slot's text has a bottom padding of this value plus 100.
	 */
	private int defaultPadding;
	/**
	 * Created on the first itemInAnimate call, so it posts to the looper of the thread that makes
	 * that call.
	 */
	private Handler postHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activities_list);
		super.onCreate(savedInstanceState);
		List<ItemTag> tags = global.getTagList();
		if (tags != null) {
			acts = new ArrayList<ItemTag>();
			// A non-null list with no matching tags leaves acts empty, not null, so slot 0 is
			// still marked as selected below.
			for (ItemTag tag : tags) {
				if (tag.getFIsAct()) {
					acts.add(tag);
				}
			}
		}
		activity1 = findViewById(R.id.activity1);
		activity1_txt = (TextView) findViewById(R.id.activity1_txt);
		activity1_sign = findViewById(R.id.activity1_sign);
		activity2 = findViewById(R.id.activity2);
		activity2_txt = (TextView) findViewById(R.id.activity2_txt);
		activity2_sign = findViewById(R.id.activity2_sign);
		activity3 = findViewById(R.id.activity3);
		activity3_txt = (TextView) findViewById(R.id.activity3_txt);
		activity3_sign = findViewById(R.id.activity3_sign);
		activity4 = findViewById(R.id.activity4);
		activity4_txt = (TextView) findViewById(R.id.activity4_txt);
		activity4_sign = findViewById(R.id.activity4_sign);
		activity5 = findViewById(R.id.activity5);
		activity5_txt = (TextView) findViewById(R.id.activity5_txt);
		activity5_sign = findViewById(R.id.activity5_sign);
		
		viewDetail = findViewById(R.id.viewDetail);
		rightImage = (ImageView) findViewById(R.id.rightImage);
		Display dis = getWindowManager().getDefaultDisplay();
		// The image spans the screen width less 83dp and is capped at the screen height less
		// 130dp.
		int defaultImageWidth = dis.getWidth() - CommonUtil.dip2px(this, 83);
		int maxImageHeight = dis.getHeight() - CommonUtil.dip2px(this, 130);
		rightImage.getLayoutParams().width = defaultImageWidth;
		rightImage.setMaxHeight(maxImageHeight);
		
		activity1.setOnClickListener(this);
		activity2.setOnClickListener(this);
		activity3.setOnClickListener(this);
		activity4.setOnClickListener(this);
		activity5.setOnClickListener(this);
		viewDetail.setOnClickListener(this);
		
		defaultPadding = CommonUtil.dip2px(this, 15);
		// Slot 0 starts already at the expanded bottom padding, defaultPadding + 100, which is the
		// end state itemInAnimate reaches with moveWith 100.
		if (acts != null) {
			currentChooseAcitivty = 0;
			activity1_sign.setVisibility(View.VISIBLE);
			activity1_txt.setPadding(0, defaultPadding, 0, defaultPadding + 100);
		}else {
			activity1_txt.setPadding(0, defaultPadding, 0, defaultPadding);
		}
		activity2_txt.setPadding(0, defaultPadding, 0, defaultPadding);
		activity3_txt.setPadding(0, defaultPadding, 0, defaultPadding);
		activity4_txt.setPadding(0, defaultPadding, 0, defaultPadding);
		activity5_txt.setPadding(0, defaultPadding, 0, defaultPadding);
		
		if (acts != null) {
			int size = acts.size();
			// the last entry of acts goes to the first slot
			for (int i = size - 1; i >= 0; i--) {
				// With 7 acts, i = 6, 5, 4, 3, 2 give index 1 to 5, and the loop breaks at 5, so
				// acts[0] and acts[1] are never shown. With 3 acts, only slots 1 to 3 get text.
				int index = size - i;
				ItemTag tag = acts.get(i);
				String tagName = tag.getFNameEn();
				// A Chinese-language locale gets the Chinese name; every other locale keeps the
				// English one.
				if (Locale.getDefault().getLanguage().startsWith("zh")) {
					tagName = tag.getFNameCn();
				}
				if (index == 1) {
					activity1_txt.setText(tagName);
					// Only the first slot's image loads at start; the other slots load theirs when
					// clicked.
					getActivityImage(0, tag.getFActUrl());
				} else if (index == 2) {
					activity2_txt.setText(tagName);
				} else if (index == 3) {
					activity3_txt.setText(tagName);
				} else if (index == 4) {
					activity4_txt.setText(tagName);
				} else if (index == 5) {
					activity5_txt.setText(tagName);
					break;
				}
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A swipe judged left-to-right by CommonUtil.touchLeft2Right closes the screen and is
		// consumed. Every other event is dispatched normally.
		boolean result;
		if (CommonUtil.touchLeft2Right(ev)) {
			goBack();
			result = true;
		} else {
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}
	
	/**
	 * Shows the image for slot index only while that slot is still selected. Cached bytes are used
	 * when present. Otherwise a placeholder is shown at once, and the image is downloaded on a new
	 * thread and shown on the UI thread. An empty URL does nothing.
	 */
	private final void getActivityImage(final int index, final String imageUrl){
		if (!StringUtils.isEmpty(imageUrl)) {
			String fileFolder = FileUtils.FOLDER_IMAGE_ACTIVITY;
			// The cache file is named by the URL's hashCode, so two URLs with equal hash codes
			// share one file.
			final String fileName = fileFolder + "/" + imageUrl.hashCode();
			File folder = new File(fileFolder);
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}
			final File file = new File(fileName);
			if (file.isFile()) {
				byte[] bytes = ImageUtil.getBytes(file);
				// A zero-length cached file counts as missing and is downloaded again.
				if (bytes != null && bytes.length > 0) {
					if (currentChooseAcitivty == index) {
						rightImage.setImageBitmap(ImageUtil.getBitmap(bytes));	
					}
					return;
				}
			}
			// The placeholder is set without a selection check; both callers set
			// currentChooseAcitivty to index before calling.
			Bitmap bitmap = ImageUtil.getBitmapFromRecource(this, R.drawable.activity_default, 2);
			rightImage.setImageBitmap(bitmap);
			new Thread(){
				public void run() {
					InputStream input = null;
					FileOutputStream output = null;
					boolean complete = false;
					try {
						URL url;
						if (imageUrl.startsWith("http")) {
							url = new URL(imageUrl);	
						} else {
							url = new URL("http://" + imageUrl);
						}
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						input = conn.getInputStream();
						// The cache file is overwritten, not appended to.
						output = new FileOutputStream(file, false);
						int numread;
						byte[] buf = new byte[1024];
						while ((numread = input.read(buf)) != -1) {
							output.write(buf, 0, numread);
							output.flush();
						}
						complete = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (input != null) {
								input.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							if (output != null) {
								output.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Deleting the partial file on failure keeps a broken download from being
						// read later as a cached image.
						if (!complete) {
							file.delete();
						}
					}
					// This runs even after a failure; it then finds no file and leaves the
					// placeholder in place.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							byte[] bytes = ImageUtil.getBytes(new File(fileName));
							if (bytes != null && bytes.length > 0) {
								// Skips the update if the user picked another slot during the
								// download.
								if (currentChooseAcitivty == index) {
									rightImage.setImageBitmap(ImageUtil.getBitmap(bytes));
								}
							}
						}
					});
				};
			}.start();
		}
	}
	
	@Override
	protected void onMainMenuInitOver() {
		super.onMainMenuInitOver();
		// Runs once the base menu is set up and disables its activities entry.
		setMenuEnable_Activities(false);
	}

	@Override
	protected void onPublishItem(String picturePath) {
		// Passes the picture path and, when the selected slot holds a tag, a one-element list with
		// that tag's id.
		Intent intent = new Intent(this, PublishStepActivity.class);
		intent.putExtra("PUBLISH_ITEM_PICTURE", picturePath);
		ItemTag tag = getActivityFromList(currentChooseAcitivty);
		if (tag != null) {
			ArrayList<Integer> list = new ArrayList<Integer>(1);
			list.add(tag.getFId());
			intent.putExtra("PUBLISH_ITEM_TAG_LIST", list);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Moves the selection to slot index. It hides the old slot's marker and animates the old text
	 * down and the new one up. It then shows the new marker and loads the slot's image, if the
	 * slot has a tag.
	 */
	public void clickActivity(View v, int index) {
		// Slots past the end of a non-null acts are ignored; for example, with 3 acts, index 3
		// gives 3-1-3 = -1 and returns. With acts null, the selection still moves, but no marker
		// or image follows.
		if (acts != null && acts.size() - 1 - index < 0) {
			return;
		}
		View outView = null;
		
		// Each block picks the currently selected slot as the view to shrink, unless it is the
		// view just clicked.
		if (v != activity1_txt) {
			if (currentChooseAcitivty == 0) {
				outView = activity1_txt;
				activity1_sign.setVisibility(View.GONE);
			}
		}
		if (v != activity2_txt) {
			if (currentChooseAcitivty == 1) {
				outView = activity2_txt;
				activity2_sign.setVisibility(View.GONE);
			}
		}
		if (v != activity3_txt) {
			if (currentChooseAcitivty == 2) {
				outView = activity3_txt;
				activity3_sign.setVisibility(View.GONE);
			}
		}
		if (v != activity4_txt) {
			if (currentChooseAcitivty == 3) {
				outView = activity4_txt;
				activity4_sign.setVisibility(View.GONE);
			}
		}
		if (v != activity5_txt) {
			if (currentChooseAcitivty == 4) {
				outView = activity5_txt;
				activity5_sign.setVisibility(View.GONE);
			}
		}
		// Set before the image load so the selection checks in getActivityImage match this slot.
		currentChooseAcitivty = index;
		itemInAnimate(100, v, outView);
		switch (index) {
		case 0:
			ItemTag tag = getActivityFromList(0);
			if (tag != null) {
				activity1_sign.setVisibility(View.VISIBLE);
				getActivityImage(index, tag.getFActUrl());	
			}
			break;
		case 1:
			tag = getActivityFromList(1);
			if (tag != null) {
				activity2_sign.setVisibility(View.VISIBLE);
				getActivityImage(index, tag.getFActUrl());	
			}
			break;
		case 2:
			tag = getActivityFromList(2);
			if (tag != null) {
				activity3_sign.setVisibility(View.VISIBLE);
				getActivityImage(index, tag.getFActUrl());	
			}
			break;
		case 3:
			tag = getActivityFromList(3);
			if (tag != null) {
				activity4_sign.setVisibility(View.VISIBLE);
				getActivityImage(index, tag.getFActUrl());	
			}
			break;
		case 4:
			tag = getActivityFromList(4);
			if (tag != null) {
				activity5_sign.setVisibility(View.VISIBLE);
				getActivityImage(index, tag.getFActUrl());	
			}
			break;
		}
	}
	
	/**
	 * Converts a slot number into acts order. With 5 acts, slot 0 gives acts[4] and slot 4 gives
	 * acts[0]. Returns null when acts is null or empty, or when the slot lies before acts[0].
	 */
	private final ItemTag getActivityFromList(int currentActivity) {
		ItemTag tag = null;
		if (acts != null && !acts.isEmpty()) {
			int size = acts.size();
			int index = size - 1 - currentActivity;
			if (index >= 0) {
				tag = acts.get(index);
			}
		}
		return tag;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Clicking the slot already selected does nothing, so the animation and the image load are
		// not repeated.
		switch (v.getId()) {
		case R.id.activity1:
			if (currentChooseAcitivty != 0) {
				clickActivity(activity1_txt, 0);
			}
			break;
		case R.id.activity2:
			if (currentChooseAcitivty != 1) {
				clickActivity(activity2_txt, 1);
			}
			break;
		case R.id.activity3:
			if (currentChooseAcitivty != 2) {
				clickActivity(activity3_txt, 2);
			}
			break;
		case R.id.activity4:
			if (currentChooseAcitivty != 3) {
				clickActivity(activity4_txt, 3);
			}
			break;
		case R.id.activity5:
			if (currentChooseAcitivty != 4) {
				clickActivity(activity5_txt, 4);
			}
			break;
		case R.id.viewDetail:
			// Opens the detail page for the selected slot's tag, if there is one.
			ItemTag actInfo = getActivityFromList(currentChooseAcitivty);
			if (actInfo != null) {
				CommonUtil.goToActivityPage(this, actInfo);
			}
			break;
		}
	}
	
	/**
	 * Animates bottom padding in 20 steps, 10 ms apart, from a background thread that posts each
	 * step to postHandler. For moveWith 100 the step is 5 px. inView grows from defaultPadding+5
	 * to defaultPadding+100, while outView shrinks from defaultPadding+95 to defaultPadding.
	 */
	public synchronized void itemInAnimate(final int moveWith, final View inView, final View outView){
		if (inView != null || outView != null) {
			if (postHandler == null) {
				postHandler = new Handler();
			}
			new Thread() {
				public void run() {
					int i = 0;
					int trytimes = 20;
					int interval = moveWith/trytimes;
					do {
						i = i + interval;
						// Clamps the last step when moveWith is not a multiple of the step. For
						// example, 45 gives a step of 2, and the final 46 becomes 45.
						if (i > moveWith) {
							i = moveWith;
						}
						// Copied into a final local so each posted Runnable keeps its own step
						// value.
						final int moveb = i;
						postHandler.post(new Runnable(){
							@Override
							public void run() {
								if (outView != null) {
									outView.setPadding(0, defaultPadding, 0, defaultPadding + moveWith - moveb);
								}
								if (inView != null) {
									inView.setPadding(0, defaultPadding, 0, defaultPadding + moveb);
								}
							}
						});
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while(i < moveWith);
				};
			}.start();
		}
	}

	@Override
	protected void goBack() {
		super.goBack();
		// The reverse transition makes the screen leave toward the right.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
}
