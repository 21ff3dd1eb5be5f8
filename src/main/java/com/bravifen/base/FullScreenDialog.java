package com.bravifen.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravifen.R;

public class FullScreenDialog extends Dialog {
	
	private int animsResId = 0;
	private int x = 0;
	private int y = 0;
	private boolean initWindow = false;
	
	public FullScreenDialog(Context context) {
		super(context, R.style.Dialog_Fullscreen);
		setOwnerActivity((Activity)context);
	}
	
	public void show() {
		if (!initWindow) {
			windowDeploy(x, y);
			setCanceledOnTouchOutside(false);
			initWindow = true;
		}
		super.show();
	}
	
	public void setAnimations(int resId) {
		this.animsResId = resId;
		this.initWindow = false;
	}
	
	public void clearAnimations() {
		this.animsResId = 0;
	}
	
	/**
	 *	设置窗口显示位置
	 * */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.initWindow = false;
	}
	
	private void windowDeploy(int x, int y) {
		Window window = getWindow();
		if (animsResId > 0) {
			window.setWindowAnimations(animsResId); 	// 添加动画
		}
		window.setBackgroundDrawableResource(R.color.transparent);			// 设置好背景颜色或背景資源
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = x; 									// 设置好窗口的位置
		wl.y = y; 									// Note: 只有参数“Gravity ＝Gravity.LEFT | Gravity.TOP;”时，位置才有效。
		// 将属性设置给窗体
		window.setAttributes(wl);
	}
	
    private DialogInterface.OnKeyListener mOnKeyListener;
    
    private Window mWindow;
    private View mDecor;

    @Override
	public void setOnKeyListener(DialogInterface.OnKeyListener l) {
		this.mOnKeyListener = l;
	}

	/**
     * Called to process key events.  You can override this to intercept all 
     * key events before they are dispatched to the window.  Be sure to call 
     * this implementation for key events that should be handled normally.
     * 
     * @param event The key event.
     * 
     * @return boolean Return true if this event was consumed.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        if (mOnKeyListener != null && mOnKeyListener.onKey(this, event.getKeyCode(), event))
        	return true;
        
        if (mWindow == null) mWindow = getWindow();
        if (mDecor == null) mDecor = mWindow.getDecorView();
        
        return mWindow.superDispatchKeyEvent(event) ? true : event.dispatch(this,
                mDecor != null ? mDecor.getKeyDispatcherState() : null, this);
    }
}
