package com.bravifen.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.activity.ActivitiesListActivity;
import com.bravifen.activity.FriendsActivity;
import com.bravifen.activity.MessagesActivity;
import com.bravifen.activity.MyWorksActivity;
import com.bravifen.activity.PublishStepActivity;
import com.bravifen.activity.SearchActivity;
import com.bravifen.activity.SettingActivity;
import com.bravifen.activity.SquareActivity;
import com.bravifen.activity.UserActivity;
import com.bravifen.listener.OnMessageCountChangeListener;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for screens with the split main menu and bottom bar. If the layout has no bottomMenuGroup,
 * hasMainMenu is false and every menu method does nothing, so subclasses may call them freely.
 */
public class MenuBaseActivity extends BaseActivity implements View.OnClickListener, OnMessageCountChangeListener{
	
	public static final String INTENT_MIAN_MENU_SHOWING = "INTENT_MIAN_MENU_SHOWING";
	
	protected View leftMainMenu;
	protected View rightMainMenu;
	protected View mainMenuBack;
	protected View openMainMenu;
	protected View mainMenuTitle;
	protected View mainMenuTitleSetting;
	protected View mainMenuTitleSearch;
	private boolean mainMenuShowing = false;
	protected Animation topIn;
	protected Animation topOut;
	protected Animation bottomIn;
	protected Animation bottomOut;
	protected View bottomMenuGroup;
	protected Animation leftIn;
	protected Animation leftOut;
	protected Animation rightIn;
	protected Animation rightOut;
	private boolean hasMainMenu = true;
	protected TextView messageNotifyCount;
	protected TextView bottomMessageNotifyCount;

	protected View buttonSquare;
	protected View buttonFriends;
	protected View buttonMessages;
	protected View buttonPublish;
	protected View buttonMyWorks;
	protected View buttonActivities;
	protected View mainMenuLoginRegisterBg;
	protected View mainMenuLogin;
	protected View mainMenuRegister;
	protected View mainUserInfoBg;
	protected ImageView mainUserHeadImage;
	protected TextView mainUserInfoName;
	protected TextView mainUserInfoSignature;
	protected int MAIN_BUTTON_ENABLE = 0x00;
	protected int MAIN_BUTTON_DISABLE = 0x01;
	private int MAIN_BUTTON_FLAG_SQUARE = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_FRIENDS = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_MESSAGES = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_PUBLISH = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_MYWORKS = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_ACTIVITIES = MAIN_BUTTON_ENABLE;
	private int MAIN_BUTTON_FLAG_USER = MAIN_BUTTON_ENABLE;
	protected View publicMenu;
	protected View publicMenuIcon;
	protected TextView publicMenuTxt;
	
	private FullScreenDialog guideMainMenuDialog;
	/**
	 * 发布照片时，弹出窗口
	 */
	private Dialog alert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaseMenu();
	}

	protected final void initBaseMenu() {
		bottomMenuGroup = findViewById(R.id.bottomMenuGroup);
		// Without bottomMenuGroup none of the other menu views are looked up and stay null, so
		// anything that touches them must check hasMainMenu first.
		if(bottomMenuGroup==null){
			hasMainMenu = false;
		}else{
			openMainMenu = findViewById(R.id.openMainMenu);
			publicMenu = findViewById(R.id.publicMenu);
			publicMenuIcon = findViewById(R.id.publicMenuIcon);
			publicMenuTxt = (TextView) findViewById(R.id.publicMenuTxt);
			mainMenuTitle = findViewById(R.id.mainMenuTitle);
			mainMenuTitleSetting = findViewById(R.id.mainMenuTitleSetting);
			mainMenuTitleSearch = findViewById(R.id.mainMenuTitleSearch);
			leftMainMenu = findViewById(R.id.leftMainMenu);
			rightMainMenu = findViewById(R.id.rightMainMenu);
			mainMenuBack = findViewById(R.id.mainMenuBack);
			messageNotifyCount = (TextView) findViewById(R.id.messageNotifyCount);
			bottomMessageNotifyCount = (TextView) findViewById(R.id.bottomMessageNotifyCount);
			mainMenuTitleSetting.setOnClickListener(this);
			mainMenuTitleSearch.setOnClickListener(this);
			Display dis = getWindowManager().getDefaultDisplay();
			// Each side panel takes half the screen width. For example, a 720 px wide display
			// gives 360 px per panel.
			int halfScreenWidth = (int) (dis.getWidth()/2);
			leftMainMenu.getLayoutParams().width = halfScreenWidth;
			rightMainMenu.getLayoutParams().width = halfScreenWidth;


			mainMenuLoginRegisterBg = findViewById(R.id.mainMenuLoginRegisterBg);
			mainMenuLogin = findViewById(R.id.mainMenuLogin);
			mainMenuRegister = findViewById(R.id.mainMenuRegister);
			mainUserInfoBg = findViewById(R.id.mainUserInfoBg);
			mainUserHeadImage = (ImageView) findViewById(R.id.mainUserHeadImage);
			mainUserInfoName= (TextView) findViewById(R.id.mainUserInfoName);
			mainUserInfoSignature= (TextView) findViewById(R.id.mainUserInfoSignature);

			
			Bitmap mainMenuBg  = ImageUtil.getBitmapFromRecource(this, R.drawable.bg, 1);
			int width =mainMenuBg.getWidth();
			int height = mainMenuBg.getHeight();
			// The background is cut into left and right halves of width >> 1. For example, a 1081
			// px bitmap gives halves of 540 px starting at x 0 and x 540, so the last column is
			// not used.
			int halfWidth =(width>>1);
			Bitmap leftMainMenuBg = ImageUtil.screenShot(mainMenuBg, 0, 0, halfWidth, height);
			Bitmap rightMainMenuBg = ImageUtil.screenShot(mainMenuBg, halfWidth, 0,halfWidth,height);
			leftMainMenu.setBackgroundDrawable(ImageUtil.getDrawable(leftMainMenuBg));
			rightMainMenu.setBackgroundDrawable(ImageUtil.getDrawable(rightMainMenuBg));
			// The full bitmap is recycled once both halves have been cut from it and must not be
			// used after this point.
			if(!mainMenuBg.isRecycled()){
				mainMenuBg.recycle();
			}
			leftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
			leftOut= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
			rightIn= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
			rightOut= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
			bottomIn= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
			bottomOut= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
			topIn= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_in);
			topOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_out);
			
			buttonSquare =  findViewById(R.id.buttonSquare);
			buttonFriends =  findViewById(R.id.buttonFriends);
			buttonMessages =  findViewById(R.id.buttonMessages);
			buttonPublish =  findViewById(R.id.buttonPublish);
			buttonMyWorks = findViewById(R.id.buttonMyWorks);
			buttonActivities = findViewById(R.id.buttonActivities);
			//设置各个按钮的事件监听
			buttonSquare.setOnClickListener(this);
			buttonFriends.setOnClickListener(this);
			buttonMessages.setOnClickListener(this);
			buttonPublish.setOnClickListener(this);
			buttonMyWorks.setOnClickListener(this);
			buttonActivities.setOnClickListener(this);
			mainMenuLogin.setOnClickListener(this);
			mainMenuRegister.setOnClickListener(this);
			mainMenuBack.setOnClickListener(this);
			openMainMenu.setOnClickListener(this);
			publicMenu.setOnClickListener(this);
			
			mainUserInfoBg.setOnClickListener(this);
			
			boolean isShowing = getIntent().getBooleanExtra(INTENT_MIAN_MENU_SHOWING, false);
			if(isShowing){
				getWindow().setWindowAnimations(android.R.style.Animation);
				leftMainMenu.setVisibility(View.VISIBLE);
				rightMainMenu.setVisibility(View.VISIBLE);
				mainMenuTitle.setVisibility(View.VISIBLE);
				//通过该方法激活动画功能
				mainMenuTitle.post(new Runnable() {
					@Override
					public void run() {
						toggleMainMenuState();
					}
				});
			}
			// This is set to true before the posted runnable runs. The posted toggle therefore
			// sees the menu as showing and plays the closing animations once the view has been
			// laid out.
			mainMenuShowing = isShowing;
			onMainMenuInitOver();
		}
		
	}
	
	/**
	 * 开启引导菜单
	 */
	protected void openGuideMenu() {
		// The guide setting moves from FALSE to TRUE on the first start and to OVER when the guide
		// is shown. So the guide appears on the second onStart, never on the first, and only once.
		// Opening the menu by hand also sets OVER and skips it.
		if(!hasMainMenu){
			return;
		}
		String guideMenu = global.getSetting("GUIDE_MENU_KEY", "GUIDE_MENU_VALUE_FALSE");
		if(guideMenu.equals("GUIDE_MENU_VALUE_TRUE")){
			if(guideMainMenuDialog==null){
				guideMainMenuDialog = new FullScreenDialog(this);
				guideMainMenuDialog.setContentView(R.layout.guide_main_menu);
				guideMainMenuDialog.findViewById(R.id.clickGuideMenu).setOnClickListener(this);
			}
			guideMainMenuDialog.show();
			global.setSetting("GUIDE_MENU_KEY", "GUIDE_MENU_VALUE_OVER");
		}else if(guideMenu.equals("GUIDE_MENU_VALUE_FALSE")){
			global.setSetting("GUIDE_MENU_KEY", "GUIDE_MENU_VALUE_TRUE");
		}
	}
	
	/**
	 * 控制上传图片时，是否返回
	 */
	public boolean PICTURE_TO_PUBLISH_WORKS = true;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When PICTURE_TO_PUBLISH_WORKS is false, results are not used for publishing but are
		// still passed to super.
		if (resultCode == Activity.RESULT_OK && PICTURE_TO_PUBLISH_WORKS) {
			// Request code 4 is the gallery chooser started in publishPictureStep. cameraTool is
			// created here if needed because this path does not depend on it existing.
			if (requestCode == 4 && data != null) {
				Uri uri = data.getData();
				if (cameraTool == null) {
					cameraTool = new CameraTool(this);
				}
				String path = cameraTool.resizePic(CameraTool.getAbsoluteImagePath(uri, this));
				if (StringUtils.isNotEmpty(path)) {
					onPublishItem(path);
				}
			} else {
				// All other request codes are forwarded only when cameraTool exists. With a null
				// cameraTool they are ignored.
				if (cameraTool != null) {
					cameraTool.onActivityResult(requestCode, resultCode, data);
					if (requestCode == CameraTool.REQUEST_CAPTURE_IMAGE) {
						String path = cameraTool.getCachePath();
						if (StringUtils.isNotEmpty(path)) {
							onPublishItem(path);
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPublishItem(String picturePath) {
		Intent intent = new Intent(this, PublishStepActivity.class);
		intent.putExtra("PUBLISH_ITEM_PICTURE", picturePath);
		startActivity(intent);
		this.overridePendingTransition(R.anim.right_in, R.anim.left_out);	
	}
	
	/**
	 * 发布图片时用于选图、拍照和剪裁的工具
	 */
	private CameraTool cameraTool;
	
	@Override
	protected void onStart() {
		// The guide and the menu header are refreshed before super.onStart, and the badge after
		// it.
		openGuideMenu();
		initMainMenuTitle();
		super.onStart();
		tipMessageNumber();
		// The listener is registered on every start and resume and cleared in onPause. While
		// paused, count changes reach this screen only through onMessageReceived.
		if(global!=null)
			global.setOnMessageCountChangeListener(this);
	}
	
	@Override
	public void onMessageCountChange() {
		// tipMessageNumber changes views, so it is always run on the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				tipMessageNumber();
			}
			
		});
	}

	/**
	 * 初始化主菜单头部
	 */
	private final void initMainMenuTitle() {
		if(hasMainMenu){
			TalpicModel.TM_User user = global.getUser_2();
			if(user!=null){
				
				mainUserInfoName.setText(user.getFName());
				mainUserInfoSignature.setText(user.getFSignature());
				mainUserInfoBg.setVisibility(View.VISIBLE);
				
				TalpicModel.TM_Sex sex = user.getFSex();
				String userName = user.getFName();
				String avatarId = user.getFAvatarFid();
				if(StringUtils.isNotEmpty(avatarId)){
					long userId = user.getFUid();
					// The cached head image is looked up by the user id as a string. When the
					// cache is empty, or there is no avatar id, a head chosen from sex and name is
					// shown instead.
					byte[] headBytes = FileUtils.getBytes(String.valueOf(userId), 8);
					if(headBytes!=null&&headBytes.length>0){
						mainUserHeadImage.setImageDrawable(ImageUtil.getDrawable(headBytes));
					}else{
						mainUserHeadImage.setImageResource(ImageUtil.randomHeadBySex(sex,userName));
					}
				}else{
					mainUserHeadImage.setImageResource(ImageUtil.randomHeadBySex(sex,userName));
				}
				
				if(mainMenuLoginRegisterBg.getVisibility()==View.VISIBLE){
					mainMenuLoginRegisterBg.setVisibility(View.GONE);
				}
			}else{
				if(mainMenuLoginRegisterBg.getVisibility()!=View.VISIBLE){
					mainMenuLoginRegisterBg.setVisibility(View.VISIBLE);
				}
				if(mainUserInfoBg.getVisibility()==View.VISIBLE){
					mainUserInfoBg.setVisibility(View.GONE);
				}
			}
		}
	}



	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		getUserHeadImage();
	}

	@Override
	protected void reconnectSuccess() {
		super.reconnectSuccess();
		initMainMenuTitle();
	}
	
	/**
	 * 获取用户头像
	 */
	private final void getUserHeadImage() {
		// A download starts only when the menu exists, a user is known and no cached head file
		// exists yet.
		if(hasMainMenu&&global.getUser_2()!=null&&!FileUtils.hasFile(String.valueOf(global.getUser_2().getFUid()),8)){
			AsyncPayloadUtil asyncPayloadUtil = AsyncPayloadUtil.getInstance();
			asyncPayloadUtil.setService(service);
			asyncPayloadUtil.loadHeadIconByUserId(global.getUser_2().getFUid(), global.getUser_2().getFAvatarFid(), null, new AsyncPayloadUtil.UserHeadCallback() {

				@Override
				public void getPayloadSuccess(final byte[] bytes, long userId, Object extraData) {
					if(bytes!=null&&bytes.length>0){
						mainUserHeadImage.setImageDrawable(ImageUtil.getDrawable(bytes));
					}
				}
			});
		}
	}

	/**
	 * 跳转页面要读取主菜单数据
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean isShowing = intent.getBooleanExtra(INTENT_MIAN_MENU_SHOWING, false);
		// Only a true extra changes the state. A false or missing extra leaves the menu as it is.
		if(isShowing){
			getWindow().setWindowAnimations(android.R.style.Animation);
			leftMainMenu.setVisibility(View.VISIBLE);
			rightMainMenu.setVisibility(View.VISIBLE);
			mainMenuTitle.setVisibility(View.VISIBLE);
			//通过该方法激活动画功能
			mainMenuTitle.post(new Runnable() {
				@Override
				public void run() {
					toggleMainMenuState();
				}
			});
			mainMenuShowing = isShowing;
		}		
	}

	protected void onMainMenuInitOver(){
		//目前直接设置为“上传图片”功能
		//可以修改为自定义的图标
		setViewBackgroud(publicMenuIcon, R.drawable.icon_main_publish);
		publicMenuTxt.setTextColor(Color.parseColor("#FBD51E"));
		publicMenuTxt.setText(R.string.publish_works);
		
		publicMenu.setVisibility(View.VISIBLE);
	}

	protected void onPublicMenuClick(){
		publishPictureStep();
	}
	
	/**
	 * 发布第一步：选择图片
	 */
	protected void publishPictureStep() {
		// The dialog is built on the first call, and later calls show that same dialog again.
		if(alert==null){
			alert = TalpicAlertUtil.showAlert(this,getString(R.string.title_publish_work),getResources().getStringArray(R.array.image_choice),null,new TalpicAlertUtil.OnAlertItemClick() {
				
				@Override
				public void onClick(int whichButton) {
					if (cameraTool == null) {
						cameraTool = new CameraTool(MenuBaseActivity.this);
					}
					// Item 0 opens the gallery chooser with request code 4 and item 1 starts the
					// camera. Any other index does nothing.
					switch (whichButton) {
					case 0:
						Intent localIntent1 = new Intent();
						localIntent1.setType("image/*");
						localIntent1.setAction(Intent.ACTION_GET_CONTENT);
						Intent localIntent2 = Intent.createChooser(localIntent1, getString(R.string.pic_chooser_title));
						MenuBaseActivity.this.startActivityForResult(localIntent2, 4);
						break;
					case 1:
						cameraTool.takePicture();
						break;
					}					
				}
			});
		}else{
			alert.show();
		}
	}
	protected void setViewBackgroud(View view,int bgId){
		// The drawable must be a BitmapDrawable, or the cast throws. The view must already have
		// layout params.
		BitmapDrawable publishBg = (BitmapDrawable) getResources().getDrawable(bgId);
		Bitmap bitmap = publishBg.getBitmap();
		// The view is sized to half the bitmap's pixel size. For example, a 120x80 bitmap gives a
		// 60x40 view.
		int half_width = bitmap.getWidth()>>1;
		int half_height = bitmap.getHeight()>>1;
		view.getLayoutParams().width = half_width;
		view.getLayoutParams().height = half_height;
		view.setBackgroundDrawable(publishBg);
	}
	

	private final void goToMainMenuActivity(Class<?> cls,View btnView) {
		// Because this is always true, the toggle below never runs and the target always opens
		// with the menu flag set.
		boolean menuDefaultShowing = true;
		if(!menuDefaultShowing){
			toggleMainMenuState();
		}
		Intent intent = new Intent(this,cls);
		intent.putExtra(INTENT_MIAN_MENU_SHOWING, menuDefaultShowing);
		// CLEAR_TOP together with SINGLE_TOP lets an existing Square instance receive onNewIntent
		// instead of being recreated. The other targets use only CLEAR_TOP and, under the standard
		// launch mode, are finished and started again.
		if(cls.equals(SquareActivity.class)){
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}else{
			if(cls.equals(UserActivity.class)){
				intent.putExtra("INTENT_USER_INFO", global.getUser_2());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}
	
	
	@Override
	public void onLoginRegisterDialogDismiss() {
		super.onLoginRegisterDialogDismiss();
		initMainMenuTitle();
		getUserHeadImage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tipMessageNumber();
		if(global!=null)
			global.setOnMessageCountChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(global!=null)
			global.setOnMessageCountChangeListener(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		leftMainMenu = null;
		rightMainMenu = null;
		topIn = null;
		topOut = null;
		bottomOut = null;
		leftOut = null;
		rightOut = null;
		// Any pending auto-show timer is cancelled so its task cannot post to this activity after
		// destroy.
		cancleAutoShowBottomMenuGroup();
	}
	/**
	 * 点击菜单键打开主菜单 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// By default every menu key press toggles the menu. Subclasses return false from
		// clickMenuKeyToOpenMainMenu to turn this off.
		if(clickMenuKeyToOpenMainMenu()&&hasMainMenu){
			toggleMainMenuState();
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * 切换菜单展开和关闭的状态
	 */
	protected void toggleMainMenuState() {
		if(hasMainMenu){
			if(mainMenuShowing){
				leftMainMenu.startAnimation(leftOut);
				rightMainMenu.startAnimation(rightOut);
				mainMenuTitle.startAnimation(topOut);
				leftMainMenu.setVisibility(View.GONE);
				rightMainMenu.setVisibility(View.GONE);
				mainMenuTitle.setVisibility(View.GONE);
			}else{
				leftMainMenu.startAnimation(leftIn);
				rightMainMenu.startAnimation(rightIn);
				mainMenuTitle.startAnimation(topIn);
				leftMainMenu.setVisibility(View.VISIBLE);
				rightMainMenu.setVisibility(View.VISIBLE);
				mainMenuTitle.setVisibility(View.VISIBLE);
			}
			// The flag flips only when the menu exists, so it always matches the last animation
			// that was started.
			mainMenuShowing=!mainMenuShowing;
		}
	}
	
	/**
	 * 设置主菜单是关闭或展开
	 * @param isShow
	 */
	protected void changeMainMenuState(boolean isShow){
		// Calling this with the current state does nothing, so it is safe to repeat.
		if(isShow&&!mainMenuShowing){
			toggleMainMenuState();
		}else if(!isShow&&mainMenuShowing){
			toggleMainMenuState();
		}
	}
	/**
	 * 如果显示时为true，反之为false
	 * @param show
	 */
	public void showOrHideBottoMenuGroup(boolean show){
		if(hasMainMenu){
			if(show){
				// The bar is made visible before it animates in. When hiding, the out animation
				// starts before the bar is set to GONE.
				if(bottomMenuGroup.getVisibility()!=View.VISIBLE){
					bottomMenuGroup.setVisibility(View.VISIBLE);
					bottomMenuGroup.startAnimation(bottomIn);
				}
			}else{
				if(bottomMenuGroup.getVisibility()==View.VISIBLE){
					bottomMenuGroup.startAnimation(bottomOut);
					bottomMenuGroup.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Subclasses override this to stop the menu key from opening the menu.
	 */
	protected  boolean clickMenuKeyToOpenMainMenu(){
		return true;
	}
	
	protected final boolean mainMenuIsShowing(){
		return mainMenuShowing&&hasMainMenu;
	}
	protected final void setMenuEnable_Squres(boolean is_enable){
		MAIN_BUTTON_FLAG_SQUARE = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_Publish(boolean is_enable){
		MAIN_BUTTON_FLAG_PUBLISH = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_Friends(boolean is_enable){
		MAIN_BUTTON_FLAG_FRIENDS = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_MyWorks(boolean is_enable){
		MAIN_BUTTON_FLAG_MYWORKS = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_Messages(boolean is_enable){
		MAIN_BUTTON_FLAG_MESSAGES = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_Activities(boolean is_enable){
		MAIN_BUTTON_FLAG_ACTIVITIES = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	protected final void setMenuEnable_User(boolean is_enable){
		MAIN_BUTTON_FLAG_USER = is_enable?MAIN_BUTTON_ENABLE:MAIN_BUTTON_DISABLE;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu only on the first, non-repeated press and only when
		// interceptBackKey allows it. Otherwise the default handling applies.
		if(interceptBackKey()&&keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0){
			if(mainMenuIsShowing()){
				changeMainMenuState(false);
				return true;
			}			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		if(hasMainMenu){
			switch(v.getId()){
				case R.id.openMainMenu:
					// Opening the menu by hand marks the guide as done, so openGuideMenu will not
					// show it again.
					String guideMenu = global.getSetting("GUIDE_MENU_KEY", null);
					if(!"GUIDE_MENU_VALUE_OVER".equals(guideMenu)){
						global.setSetting("GUIDE_MENU_KEY", "GUIDE_MENU_VALUE_OVER");
					}
					toggleMainMenuState();
					break;			
				case R.id.publicMenu:
					onPublicMenuClick();
					break;		
				case R.id.buttonSquare:
					// A disabled button does not navigate; it only toggles the menu. Each screen
					// uses this to disable its own entry.
					if(MAIN_BUTTON_FLAG_SQUARE==MAIN_BUTTON_ENABLE){
						goToMainMenuActivity(SquareActivity.class,v);
					}else{
						toggleMainMenuState();
					}
					break;
				case R.id.buttonFriends:
					// Friends, Messages and My Works need a logged-in user. Anonymous users get
					// the login dialog and a toast instead.
					if(isAnonymous()){//匿名登录，请先登录
						showLoginRegisterDialog();
						CommonUtil.toast(MenuBaseActivity.this, R.string.no_login, Toast.LENGTH_LONG);
					}else{
						if(MAIN_BUTTON_FLAG_FRIENDS==MAIN_BUTTON_ENABLE){
							goToMainMenuActivity(FriendsActivity.class,v);
						}else{
							toggleMainMenuState();
						}
					}
					break;
				case R.id.buttonMessages:
					if(isAnonymous()){	
						showLoginRegisterDialog();
						CommonUtil.toast(MenuBaseActivity.this, R.string.no_login, Toast.LENGTH_LONG);
					}else{
						if(MAIN_BUTTON_FLAG_MESSAGES==MAIN_BUTTON_ENABLE){
							goToMainMenuActivity(MessagesActivity.class,v);
						}else{
							toggleMainMenuState();
						}
					}
					break;
				case R.id.mainMenuBack:
					toggleMainMenuState();
					break;
				case R.id.buttonPublish:
					if(MAIN_BUTTON_FLAG_PUBLISH==MAIN_BUTTON_ENABLE){
						publishPictureStep();
					}else{
						toggleMainMenuState();
					}
					break;
				case R.id.buttonMyWorks:
					if(isAnonymous()){ //匿名登录，请先登录
						showLoginRegisterDialog();
						CommonUtil.toast(MenuBaseActivity.this, R.string.no_login, Toast.LENGTH_LONG);
					}else{
						if(MAIN_BUTTON_FLAG_MYWORKS==MAIN_BUTTON_ENABLE){
							goToMainMenuActivity(MyWorksActivity.class,v);
						}else{
							toggleMainMenuState();
						}
					}
					break;
				case R.id.buttonActivities:
					if(MAIN_BUTTON_FLAG_ACTIVITIES==MAIN_BUTTON_ENABLE){
						goToMainMenuActivity(ActivitiesListActivity.class,v);
					}else{
						toggleMainMenuState();
					}
					break;
				case R.id.mainMenuTitleSetting:
					Intent intent = new Intent(this, SettingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case R.id.mainMenuLogin:
					showLoginRegisterDialog();
					break;
				case R.id.mainMenuRegister:
					showLoginRegisterDialog(1);
					break;
				case R.id.mainUserInfoBg:
					// The user entry opens the profile only when a user is known. Otherwise it
					// shows the not-logged-in toast.
					if(MAIN_BUTTON_FLAG_USER==MAIN_BUTTON_ENABLE){
						if(global.getUser_2()!=null){
							intent = new Intent(MenuBaseActivity.this,UserActivity.class);
							intent.putExtra("INTENT_USER_INFO", global.getUser_2());
							intent.putExtra(INTENT_MIAN_MENU_SHOWING, true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else{
							CommonUtil.toast(MenuBaseActivity.this, R.string.no_login, Toast.LENGTH_LONG);
						}
					}else{
						toggleMainMenuState();
					}
					break;
				case R.id.mainMenuTitleSearch:
					intent = new Intent(this,SearchActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case R.id.clickGuideMenu:
					// This is reachable only from the guide dialog built in openGuideMenu, so the
					// dialog exists here. After closing it, the menu is opened.
					guideMainMenuDialog.cancel();
					changeMainMenuState(true);
					break;
			}
		}
	}	
	
	protected void tipMessageNumber(){
		// The badge shows 1 to 99 as a number and 100 or more as "99+". For example, 150 shows
		// "99+". Zero or less hides both badges.
		final int allCount = global.getAllNotifyCount();
		if(hasMainMenu){
			if(allCount>0){
				messageNotifyCount.setVisibility(View.VISIBLE);
				bottomMessageNotifyCount.setVisibility(View.VISIBLE);
				if(allCount<100){
					messageNotifyCount.setText(String.valueOf(allCount));
					bottomMessageNotifyCount.setText(String.valueOf(allCount));
				}else{
					messageNotifyCount.setText("99+");
					bottomMessageNotifyCount.setText("99+");
				}
			}else{
				messageNotifyCount.setVisibility(View.GONE);
				bottomMessageNotifyCount.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onMessageReceived(List<TalpicModel.TM_Message> messages) {
		super.onMessageReceived(messages);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tipMessageNumber();
			}
		});
	}
	
	private Timer autoShowTimer;
	private TimerTask autoShowTimerTask;
	
	/**
	 * This shows the bottom bar once, one second later. While the timer fields are set, even after
	 * the task has run, further calls do nothing until cancleAutoShowBottomMenuGroup clears them.
	 */
	public void autoShowBottomMenuGroup() {
		if(autoShowRunnable==null){
			autoShowRunnable = new Runnable() {
				@Override
				public void run() {
					showOrHideBottoMenuGroup(true);
				}
			};
		}
		if(autoShowTimer==null&&autoShowTimerTask==null){
			autoShowTimer = new Timer();
			autoShowTimerTask = new AutoShowTimerTask();
			autoShowTimer.schedule(autoShowTimerTask, 1000);
		}		
	}

	private Runnable autoShowRunnable ;

	/**
	 * This cancels both the Timer thread and the task and clears the fields, so
	 * autoShowBottomMenuGroup can schedule again.
	 */
	public void cancleAutoShowBottomMenuGroup() {
		if(autoShowTimer!=null){
			autoShowTimer.cancel();
			autoShowTimer = null;
		}
		if(autoShowTimerTask!=null){
			autoShowTimerTask.cancel();
			autoShowTimerTask = null;
		}
	}
	
	private class AutoShowTimerTask extends TimerTask{
		@Override
		public void run() {
			// The timer thread cannot touch views, so the show step is posted to the UI thread.
			runOnUiThread(autoShowRunnable);
		}
	}
}
