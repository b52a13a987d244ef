/*
 * STAND-IN for the SlidingMenu library, which no registry here serves. Written from
 * MainAppActivity's calls only: the menu lies over the activity's content, inside its content
 * frame (so the activity's findViewById finds the menu's views), hidden until toggle(), as wide
 * as the screen less the behind offset; a tap beside it closes it. The listeners hear it open
 * and close. The purely visual settings (touch mode, scroll scale, shadow, fade) are only kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private int mode = LEFT;
    private int behindOffset;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    private int touchModeAbove;
    private float behindScrollScale;
    private int shadowDrawable;
    private int shadowWidth;
    private float fadeDegree;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /** Puts the menu over the activity's content. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layout) {
        View menu = LayoutInflater.from(getContext()).inflate(layout, this, false);
        menu.setClickable(true);
        int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
        addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT, mode == RIGHT ? Gravity.END : Gravity.START));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void toggle() {
        boolean open = !isMenuShowing();
        setVisibility(open ? VISIBLE : GONE);
        if (open && openListener != null) {
            openListener.onOpen();
        } else if (!open && closeListener != null) {
            closeListener.onClose();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    public void setShadowDrawable(int shadowDrawable) {
        this.shadowDrawable = shadowDrawable;
    }

    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }
}
