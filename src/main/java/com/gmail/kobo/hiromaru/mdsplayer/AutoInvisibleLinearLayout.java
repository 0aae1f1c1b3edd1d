/*
 * A LinearLayout that fades in when shown, fades out when hidden, and hides itself after a period
 * with no further show requests. setVisibility starts the fade-in or fade-out only when the
 * current visibility differs. The animation listener then applies the real change: at the start
 * for showing, and at the end for hiding. Each show reschedules a TimerTask on the supplied Timer,
 * which posts a GONE request through the supplied Handler. setHandlerAndTimer must be called
 * before the first VISIBLE request, since autoInvisible uses both without null checks.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class AutoInvisibleLinearLayout extends LinearLayout implements Animation.AnimationListener
{

	/**
	 * Milliseconds of inactivity before the layout hides itself, so 3000 is three seconds.
	 */
	private long DELAY_TIME = 3000;
    private long MOTION_TIME = 500;

    private Handler mHandler;
    private Timer mTimer;
    private TimerTask mTask;

    private Animation mAnimFadein;
    private Animation mAnimFadeout;

    private LinearLayout mLinearLayout;
    /**
     * Holds the last requested visibility, which the animation callbacks read to tell a show from
     * a hide.
     */
    int visibility;

	public AutoInvisibleLinearLayout(Context context) 
	{
		super(context);
		init();
	}

	public AutoInvisibleLinearLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init();
	}

    private void init()
    {
        mHandler = null;
        mTimer = null;
        mTask = null;
        mAnimFadein = null;
        mAnimFadeout = null;
        mLinearLayout = this;

        mAnimFadein = new AlphaAnimation(0.0f, 1.0f);
        mAnimFadein.setDuration(MOTION_TIME); // ミリ秒
        mAnimFadein.setAnimationListener(this);
        mAnimFadeout = new AlphaAnimation(1.0f, 0.0f);
        mAnimFadeout.setDuration(MOTION_TIME); // ミリ秒
        mAnimFadeout.setAnimationListener(this);
    }
    
    public void setHandlerAndTimer(Handler handler, Timer timer)
    {
        mHandler = handler;
        mTimer = timer;
    }

    /**
     * Passing null disables the fade-in, so setVisibility then applies VISIBLE at once.
     */
    public void setFadeinAnimation(Animation amin)
    {
        this.mAnimFadein = amin;
        if (amin != null) {
            amin.setAnimationListener(this);
        }
    }

    public void setFadeoutAnimation(Animation amin)
    {
        this.mAnimFadeout = amin;
        if (amin != null) {
            amin.setAnimationListener(this);
        }
    }
    
   
    
    
    // コントローラーパネルを開く
    @Override
    public void setVisibility(int visi)
    {
    	this.visibility = visi;
    	boolean animated = false;
        if (visi == View.VISIBLE) {
            if (mAnimFadein != null) {
                // Only a hidden view fades in; an already visible one gets no animation, and its
                // visibility is set directly below.
                if ((getVisibility() == View.INVISIBLE) || (getVisibility() == View.GONE) ){
                    mLinearLayout.startAnimation(mAnimFadein);
                    animated = true;
                }
            }
        } else {
            // コントローラパネルを閉じる
            if (mAnimFadeout != null) {
                if (getVisibility() == View.VISIBLE){
                    mLinearLayout.startAnimation(mAnimFadeout);
                    animated = true;
                }
            }
        }
        // With no animation started, no callback applies the visibility, so it is applied here.
        if (!animated) {
            super.setVisibility(visi);
        }
        // Every VISIBLE call restarts the countdown, even if the view is already visible.
        if (visi == View.VISIBLE) {
            autoInvisible();
        }
    }

    // 無操作一定時間でとじるようにタイマーをセット
    public void autoInvisible()
    {
        // Cancelling the pending task keeps only one hide scheduled; showing at 0 ms and again at
        // 2000 ms hides at 5000 ms.
        stopAutoInvisible();
        mTask = new TimerTask() {

            @Override
            public void run() {       // スレッド内からUIスレッドを分離
                // TimerTask.run executes on the Timer's thread, so the view change is posted to
                // the handler's thread instead.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This goes through the overridden setVisibility, so the fade-out plays
                        // before the view disappears.
                        mLinearLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        mTimer.schedule(mTask, DELAY_TIME);// ミリ秒
    }

    // 無操作一定時間でとじるタイマーを解除
    public void stopAutoInvisible() {
        if( mTask != null ) {
            mTask.cancel();
            // purge drops the cancelled task from the timer's queue.
            mTimer.purge();
            mTask = null;
        }
    }

	@Override
	public void onAnimationEnd(Animation anime) {
		// During a hide the view stays visible while fading and takes the new visibility only when
		// the animation ends.
		if (visibility != View.VISIBLE) {
			super.setVisibility(visibility);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	
	}

	@Override
	public void onAnimationStart(Animation anime) {
		// During a show the view is made visible when the animation starts, so the fade-in can be
		// drawn.
		if (visibility == View.VISIBLE) {
			super.setVisibility(visibility);
        }
	}
}
