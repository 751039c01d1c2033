/*
 * Image span that shows a resource loaded through Glide as a bitmap sized to the TextView's text
 * size. The load starts from getDrawable and completes in BitmapTarget.onResourceReady. That
 * callback puts the bitmap into ImageSpan's drawable field by reflection and clears
 * DynamicDrawableSpan's cached reference so the next draw asks getDrawable again. It then marks
 * the span drawn and nudges the text size so the TextView lays out again.
 */
package com.ellazo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.openvox.voxcon.R;

import java.lang.reflect.Field;

public class TextImageSpan extends ImageSpan {
    SimpleTarget target ;
    RequestBuilder request ;
    private TextView textView;
    private boolean drawn;
    /**
     * Shared by all spans, so successive loads alternate the nudge direction and the size returns
     * to where it started instead of drifting.
     */
    static boolean sizeFlip = false;

    public TextImageSpan(Context context, int resId,TextView tv) {
        super(context, R.color.ellazo_color_white);
        // The target requests a square bitmap whose sides equal the text size in pixels, e.g. 42
        // by 42 for 42px text.
        target = new  BitmapTarget((int)tv.getTextSize(), (int)tv.getTextSize()) ;
        request = Glide.with(tv.getContext()).asBitmap().load(resId);
        this.textView = tv;

    }

    @Override
    public Drawable getDrawable() {
        // drawn stays false until a bitmap has been set, so every call before that repeats
        // request.into(target).
        if (!drawn)
            request.into(target);
        return super.getDrawable();
    }


    class BitmapTarget extends SimpleTarget<Bitmap> {

        public BitmapTarget(int outWidth, int outHeight) {
            super(outWidth, outHeight);
        }


        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            Resources resources = textView.getContext().getResources();
            //创建一个 Drawable 来完成绘制工作（显示实际的图像）
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());

            Field mDrawableField = null;
            try {
                //利用反射修改 mDrawable 变量的值
                mDrawableField = ImageSpan.class.getDeclaredField("mDrawable");
                mDrawableField.setAccessible(true);
                mDrawableField.set(TextImageSpan.this, bitmapDrawable);

                //利用反射把缓存的 drawable 引用置空
                Field mDrawableRefField = DynamicDrawableSpan.class.getDeclaredField("mDrawableRef");
                mDrawableRefField.setAccessible(true);
                mDrawableRefField.set(TextImageSpan.this, null);

                //微调字号以触发重新布局
                drawn = true;
                float pt = textView.getTextSize();
                // For 42px text, one load sets 42.00001 and the next reads that and sets it back
                // to about 42.
                pt = TextImageSpan.sizeFlip ? (pt-0.00001f) : (pt+0.00001f);
                TextImageSpan.sizeFlip = !TextImageSpan.sizeFlip;
                textView.setTextSize ( TypedValue.COMPLEX_UNIT_PX , pt ) ;

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

        }
    }

}
