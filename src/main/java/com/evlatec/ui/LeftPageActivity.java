/*
 * Hosts two fragments in a ViewPager, opens on the second one, and slides in from and out to the
 * left. Every touch event reaches the gesture detector in dispatchTouchEvent before normal
 * dispatch, so a fast leftward fling closes the activity even when child views consume the
 * touches. The fling closes the activity only while the second page is showing.
 */
package com.evlatec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import com.b5m.mylauncher.R;

import java.util.ArrayList;

public class LeftPageActivity extends FragmentActivity {
    private static final String TAG = "[myLauncher][LeftPageActivity]";
    ViewPager mViewPager;
    /**
     * Backs the pager adapter; list order is page order, so index 0 is the guide page and index 1
     * the function page.
     */
    ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
    
    GuidePageFragment mGuidePageFragment = new GuidePageFragment();
    FunctionPageFragment mFunctionPageFragment = new FunctionPageFragment();
    
    private GestureDetector mGestureDetector;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.left_page_activity);
        mViewPager = (ViewPager)findViewById(R.id.content_view_pager);
        initViewPager();
        // slide in from the left
        overridePendingTransition(R.anim.in_from_left, -1);
        mGestureDetector = new GestureDetector(this, onGestureListener);
    }
    
    private void initViewPager() {
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            
            @Override 
            public int getCount() { 
                return mFragmentList.size(); 
            } 
            
            @Override 
            public Fragment getItem(int position) { 
                return mFragmentList.get(position); 
            }
        });
        
        // Page changed listener 
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { 
            private int position;

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                Log.d(TAG, "onPageSelected() : arg0 = " + arg0);
                position = arg0;
            } 
        });
        
        addFragment(mGuidePageFragment);
        addFragment(mFunctionPageFragment);
        
        // The adapter was created while the list was empty, so it must be told about the two pages
        // added since.
        mViewPager.getAdapter().notifyDataSetChanged();
        // Opens on the function page, which is also the only page from which a fling can finish
        // the activity.
        mViewPager.setCurrentItem(1);
    }
    
    private void addFragment(Fragment fragment) {
        mFragmentList.add(fragment);
    }
    
    @Override
    public void finish() {
        super.finish();
        // slide out to the left
        overridePendingTransition(-1, R.anim.out_from_left);
    }
    
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
            Log.d(TAG, "SimpleOnGestureListener() : velocityX = " + velocityX + ", velocityY = " + velocityY);
            // Velocities are in pixels per second; for example, -2000 and 500 count as a leftward
            // swipe, while -2000 and -2500 are ignored because the vertical part is larger.
            if (velocityX <= -1500 && Math.abs(velocityX) > Math.abs(velocityY)) {
                //When in the last screen
                if (mViewPager.getCurrentItem() != 1)
                    return true;
                finish();
                return true;
            }
            // Every fling is reported as handled, whether or not it closed the activity.
            return true;
        }
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored here and super decides the dispatch, so child views
        // still receive their events.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
