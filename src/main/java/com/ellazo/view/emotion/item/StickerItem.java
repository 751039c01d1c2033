/*
 * Image button for one sticker. Each instance scales its picture centered-inside, uses the sticker
 * background drawable and 5 px padding, and takes its width from a quarter of the screen width.
 * The string constructor also asks ImageLoader to load the sticker image from the given URI into
 * the button.
 */
package com.ellazo.view.emotion.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageButton;

import com.openvox.voxcon.R;

import image.ImageLoader;

/**
 * 静态表情ITEM
 */
public class StickerItem extends AppCompatImageButton {

    private int itemSize = 0;

    public StickerItem(Context context) {
        super(context);
        init(context);
    }

    public StickerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public StickerItem(Context context, String emotionUri) {
        this(context);
        ImageLoader.with(context).load(emotionUri).into(this);
    }

    private void init(Context context) {
        setScaleType(ScaleType.CENTER_INSIDE);
        setBackgroundResource(R.drawable.sticker_style);
        setPadding(5, 5, 5, 5);
        DisplayMetrics dMetrics = context.getResources().getDisplayMetrics();
        // (6 - 2) divides by 4, so a 1080 px wide display gives 270. This runs only at
        // construction, so a later change in display width does not update it.
        itemSize = dMetrics.widthPixels / (6 - 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // itemSize is zero only when the display is narrower than 4 px, and then normal
        // ImageButton measuring applies. Otherwise the height follows the parent's spec through
        // getDefaultSize, and falls back to the suggested minimum height when that spec is
        // unspecified.
        if (itemSize != 0) {
            setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
