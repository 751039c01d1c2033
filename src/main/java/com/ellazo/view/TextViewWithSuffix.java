/*
 * Draws a prefix string in front of a TextView's own text. setPreSuffix widens the left padding so
 * the prefix fits before left-aligned text. onDraw paints the prefix into that gap, or just before
 * right-aligned text. getTextWithPreSuffix and setTextRemovePreSuffix add or strip the prefix, so
 * the stored text never includes it.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewWithSuffix extends AppCompatTextView{
  private String preSuffix = "";
  private boolean preSuffixSpaced = false;
  private int leftPadding;
  private int preSuffixWidth;
  
  /**
   * The initial value acts as a marker: onDraw changes the paint color only after
   * setPreSuffixColor has stored a different value.
   */
  int preSuffixColor = 0xe6db454d;
  public TextViewWithSuffix(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
  }
  public TextViewWithSuffix(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public void setPreSuffix(CharSequence suffix, boolean spaced){
    preSuffix = (suffix == null) ? "" : suffix.toString();
    preSuffixSpaced = spaced;
    
    // Only left gravity makes room for the prefix: the left padding grows by the prefix width,
    // plus a space if spaced. leftPadding keeps the padding as it was without a prefix, and the
    // prefix is drawn there.
    if((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT){
    	// Subtracting the previous prefix width recovers the base padding, so repeated calls don't
    	// stack. For example, with base padding 10 and "Re" plus a space measuring 25, the padding
    	// becomes 35. A later call with a prefix measuring 10 computes 35 − 25 = 10 and sets the
    	// padding to 20.
    	leftPadding = getPaddingLeft() - preSuffixWidth;
    	String suffixText = preSuffix;
        if(spaced && !TextUtils.isEmpty(suffixText))
          suffixText += " ";
              
        preSuffixWidth = (int) getPaint().measureText(suffixText);
        setPadding(leftPadding+preSuffixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
    invalidate();
  }
  
  /**
   * 返回带前缀的文本字符串
   */
  public String getTextWithPreSuffix() {
	  String text = "";
	  // A null text gives just the prefix, or "" when there is no prefix either.
	  if (super.getText() != null) {
		  text = super.getText().toString();
	  }
	  if(!TextUtils.isEmpty(preSuffix)) {
		  text = preSuffix + text;
	  }
	  return text;
  }
  
  
  
  @Override
  protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	Paint paint = getPaint();
  	if(!TextUtils.isEmpty(preSuffix)) {
		if(preSuffixColor != 0xe6db454d) {
	  		paint.setColor(preSuffixColor);
		}
		int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
  		switch (gravity) {
		case Gravity.LEFT:
			// Drawn at the base padding, inside the gap that setPreSuffix added.
			canvas.drawText(preSuffix, leftPadding, getBaseline(), paint);
			break;
		case Gravity.RIGHT:
			// 右对齐时要考虑padding
			// 计算左边应留空的区域
			float textWidth = paint.measureText(getText().toString());
			float suffixWidth = paint.measureText(preSuffixSpaced ? preSuffix + " "
					: preSuffix);
			// Holds the content width, not a padding. For example, with width 200 and paddings of
			// 10 each, it is 180; text measuring 100 and a prefix measuring 30 put the prefix at x
			// = 50. If the two don't fit together, no prefix is drawn.
			float padding = getWidth() - getPaddingLeft() - getPaddingRight();
			if((textWidth+suffixWidth) < padding) {
				canvas.drawText(preSuffix, padding -textWidth-suffixWidth, getBaseline(), paint);
			}
			break;
		default:
			break;
		}
  	}
  }
  /**
   * 设置preSuffix的颜色
   * @param color color for suffix
   */
  public void setPreSuffixColor(int color) {
	  // Takes a color resource id, not a color value.
	  preSuffixColor = getResources().getColor(color);
  }
  
  public void setTextRemovePreSuffix(CharSequence text) { 
  	if(!TextUtils.isEmpty(preSuffix) && (!TextUtils.isEmpty(text))) {
		String _text = text.toString();
		// A text not starting with the prefix is set unchanged. For example, with prefix "Re:",
		// "Re:hi" becomes "hi" while "hi" stays "hi".
		if(_text.startsWith(preSuffix)) {
			text = _text.substring(preSuffix.length());
		}
  	}
  	super.setText(text);
	  
  }
}
