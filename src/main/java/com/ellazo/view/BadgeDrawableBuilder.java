/*
 * Draws badges in two steps. The builder's setters collect shape, text, ring, shadow and size
 * settings, and build wraps them in a Badge. Each Badge.draw call then returns a fresh Drawable
 * for one text and fill colour. That drawable sets up its paints once when it is made, and it
 * reads the shape, ring and shadow flags again on every draw, fitting the shape inside its bounds.
 */
package com.ellazo.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Builds badges: a short text centred on a filled circle or rectangle of a set size, optionally
 * with a white ring and a drop shadow.
 */
public class BadgeDrawableBuilder {
    private boolean circle;
    private int textColor = Color.WHITE;
    private Typeface typeface = Typeface.DEFAULT;
    private int textSize;
    private boolean stroke;
    private boolean shadow;
    /**
     * Width and height stay 0 unless set, so the drawable then reports an intrinsic size of 0.
     * Height also sets the ring width and the shadow inset.
     */
    private int width;
    private int height;

    public static BadgeDrawableBuilder create() {
        return new BadgeDrawableBuilder();
    }

    public BadgeDrawableBuilder setCircle() {
        circle = true;
        return this;
    }

    public BadgeDrawableBuilder setTextColor(int color) {
        textColor = color;
        return this;
    }

    public BadgeDrawableBuilder setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** In pixels. */
    public BadgeDrawableBuilder setTextSize(int px) {
        textSize = px;
        return this;
    }

    public BadgeDrawableBuilder setStroke() {
        stroke = true;
        return this;
    }

    public BadgeDrawableBuilder setShadow() {
        shadow = true;
        return this;
    }

    /** In pixels; it is the badge's intrinsic width. */
    public BadgeDrawableBuilder setWidth(int px) {
        width = px;
        return this;
    }

    /** In pixels; it is the badge's intrinsic height. */
    public BadgeDrawableBuilder setHeight(int px) {
        height = px;
        return this;
    }

    public Badge build() {
        return new Badge(this);
    }

    /**
     * The settings of a built badge; each draw gives a new drawable.
     */
    public static class Badge {
        /**
         * Keeps the builder itself, not a copy. Setter calls made later on the same builder show
         * up in drawables made afterwards, and the circle, stroke and shadow flags also change
         * later draws of existing ones.
         */
        private final BadgeDrawableBuilder b;

        Badge(BadgeDrawableBuilder builder) {
            b = builder;
        }

        public Drawable draw(final String text, final int fillColor) {
            return new Drawable() {
                final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

                {
                    fill.setColor(fillColor);
                    ring.setColor(Color.WHITE);
                    ring.setStyle(Paint.Style.STROKE);
                    // The ring width is a twelfth of the height but at least 1 px: a height of 48
                    // gives 4, and a height of 6 gives 1.
                    ring.setStrokeWidth(Math.max(1, b.height / 12f));
                    label.setColor(b.textColor);
                    label.setTypeface(b.typeface);
                    label.setTextSize(b.textSize);
                    label.setTextAlign(Paint.Align.CENTER);
                }

                @Override
                public void draw(Canvas canvas) {
                    // the shadow and the ring stay inside the bounds
                    float inset = (b.stroke ? ring.getStrokeWidth() : 0) + (b.shadow ? b.height / 10f : 0);
                    RectF shape = new RectF(getBounds());
                    // With height 48 and both the ring and the shadow on, the inset is 4 + 4.8 =
                    // 8.8 px on every side of the bounds.
                    shape.inset(inset, inset);
                    if (b.shadow) {
                        // The blur radius equals the inset and the offset is half of it, straight
                        // down. It is set on the fill paint only, so the ring and the text cast no
                        // shadow.
                        fill.setShadowLayer(inset, 0, inset / 2, 0x66000000);
                    }
                    if (b.circle) {
                        canvas.drawOval(shape, fill);
                    } else {
                        canvas.drawRect(shape, fill);
                    }
                    // The ring is drawn after the fill, so it lies over the fill's edge.
                    if (b.stroke) {
                        if (b.circle) {
                            canvas.drawOval(shape, ring);
                        } else {
                            canvas.drawRect(shape, ring);
                        }
                    }
                    // Ascent is negative and descent positive, so subtracting half their sum
                    // centres the glyphs vertically. With ascent -20 and descent 5, the baseline
                    // is centerY + 7.5.
                    float baseline = shape.centerY() - (label.descent() + label.ascent()) / 2;
                    canvas.drawText(text, shape.centerX(), baseline, label);
                }

                @Override
                public int getIntrinsicWidth() {
                    return b.width;
                }

                @Override
                public int getIntrinsicHeight() {
                    return b.height;
                }

                @Override
                public void setAlpha(int alpha) {
                    fill.setAlpha(alpha);
                    label.setAlpha(alpha);
                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {
                    fill.setColorFilter(colorFilter);
                }

                @Override
                public int getOpacity() {
                    // Reported as translucent because the oval, the inset and the shadow leave
                    // parts of the bounds uncovered or partly covered.
                    return PixelFormat.TRANSLUCENT;
                }
            };
        }
    }
}
