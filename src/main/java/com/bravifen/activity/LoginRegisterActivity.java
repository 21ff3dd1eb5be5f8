/*
 * Shows a login page and a register page in a ViewPager, with two buttons that pick a page and an
 * indicator that slides under the chosen one. A button click calls setCurrentItem, which fires
 * onPageSelected. The indicator moves only in onPageSelected, so swipes and clicks move it the
 * same way.
 */
package com.bravifen.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.bravifen.R;
import com.bravifen.adapter.LoginRegisterViewPagerAdapter;
import com.bravifen.base.BaseActivity;

public class LoginRegisterActivity extends BaseActivity implements
        View.OnClickListener
{
    public static final String PAGER_NUMBER = "PAGE_POSITION";
    public static final int PAGER_LOGIN = 0;
    public static final int PAGER_REGISTER = 1;
    private LoginRegisterViewPagerAdapter pagerAdapter;
    private ViewPager viewpager;
    private View indicator, loginBtn, registerBtn;
    /**
     * The indicator's current x offset from its layout position. -1 means not yet measured, and
     * the first page change then takes the login button's offset as the start.
     */
    private int loginRegisterIndicatorStartLocation = -1;
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new LoginRegisterViewPagerAdapter(this, null);
        viewpager.setAdapter(pagerAdapter);
        // The listener reads indicator and the buttons, which are looked up further down. It only
        // runs on later page changes, after onCreate has set them.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state){ 
             }            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){}
            @Override
            public void onPageSelected(int position){
                if(loginRegisterIndicatorStartLocation == -1){
                    loginRegisterIndicatorStartLocation = loginBtn.getLeft() - indicator.getLeft();
                }
                // Example: with the indicator and login button at left 0 and the register button
                // at 200, selecting page 1 animates 0 to 200 and stores 200. Selecting page 0 then
                // animates 200 to 0. Any other position targets offset 0.
                int end = 0;
                if(position == 0){
                    end = loginBtn.getLeft() - indicator.getLeft();
                }else if(position == 1){
                    end = registerBtn.getLeft() - indicator.getLeft();
                }
                if(loginRegisterIndicatorStartLocation != end){
                    int width = end;
                    TranslateAnimation animation = new TranslateAnimation(loginRegisterIndicatorStartLocation,
                            width, 0, 0);
                    loginRegisterIndicatorStartLocation = width;
                    animation.setDuration(200);
                    // Keeps the indicator at the end offset after the 200 ms slide, because the
                    // animation does not move the view's layout position.
                    animation.setFillAfter(true);
                    indicator.clearAnimation();
                    indicator.startAnimation(animation);
                }
            }
        });

        indicator = findViewById(R.id.loginRegisterIndicator);
        loginBtn = findViewById(R.id.loginBtn);
        registerBtn = findViewById(R.id.registerBtn);
        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.loginBtn:
                viewpager.setCurrentItem(PAGER_LOGIN);
                break;
            case R.id.registerBtn:
                viewpager.setCurrentItem(PAGER_REGISTER);
                break;
            default:
        }
    }

}
