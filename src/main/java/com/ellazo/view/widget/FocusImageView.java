/*
 * Focus indicator image. showAt centers it on a point using RelativeLayout margins, shows the
 * focusing image with a show animation and hides it after 3.5 seconds. showFocusSucceed or
 * showFocusFailed swaps the image and replaces that timer with a one-second hide. Image resource
 * ids come from layout attributes with a default of -1, and the setters change them for the next
 * show.
 */
package com.ellazo.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.attrs.AttributeIds;

import com.openvox.voxcon.R;

/**
 * 自定义聚焦的图像控件
 */
public class FocusImageView
        extends ImageView {

    private int focusImg = -1; //聚焦的时候。要显示一个ImageView
    private int focusSucceedImg = -1;//聚焦成功之后显示的ImageView
    private int focusFailedImg = -1;//聚焦失败之后显示的ImageView
    private Animation showAnimation;
    private Handler handler;

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focusview_show);
        handler = new Handler();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeIds.FocusImageView);
        focusImg = typedArray.getResourceId(R.styleable.FocusImageView_focusImg, -1);
        focusSucceedImg = typedArray.getResourceId(R.styleable.FocusImageView_focusSucceedImg, -1);
        focusFailedImg = typedArray.getResourceId(R.styleable.FocusImageView_focusFailedImg, -1);
        typedArray.recycle();
    }

    public void showFocusFailed() {
        setImageResource(focusFailedImg);
        // Clearing every pending callback cancels the earlier 3.5 second hide from showAt, so the
        // one-second hide is the one that fires.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000L);
    }

    public void showFocusSucceed() {
        setImageResource(focusSucceedImg);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000L);
    }


    /**
     * 在聚焦控件中显示
     *
     * @param point
     */
    public void showAt(Point point) {
        // The cast requires the parent to be a RelativeLayout; other layout params throw
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Subtracting half the current size centers the view on the point: a 100x100 view at (300,
        // 500) gets top margin 450 and left margin 250. Before the first layout the size is zero,
        // so the top-left corner sits on the point.
        params.topMargin = (point.y - getHeight() / 2);
        params.leftMargin = (point.x - getWidth() / 2);
        setLayoutParams(params);
        setVisibility(View.VISIBLE);
        setImageResource(focusImg);
        startAnimation(showAnimation);
        // Cancels a hide still pending from an earlier call, so the new 3.5 second timer starts
        // fresh.
        handler.removeCallbacksAndMessages(null);
        //3.5秒后隐藏
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 3500L);
    }

    public void setFocusImg(int resId) {
        this.focusImg = resId;
    }

    public void setFocusSucceedImg(int resId) {
        this.focusSucceedImg = resId;
    }

}
