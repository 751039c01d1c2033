/*
 * Inflates a bottom bar with a left and a right text view and gives both the same click listener.
 * The listener and the optional left text are read only in onCreateView, so they must be in place
 * before the view is created.
 */
package com.ellazo.view;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.openvox.voxcon.R;

public class BottomBarFragment extends Fragment {
  RelativeLayout rootLayout;
  private String leftText;
  private View.OnClickListener clickListener;
  /**
   * Both sides share one listener, so a handler tells them apart by the clicked view's id.
   */
  TextView leftView, rightView;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootLayout = (RelativeLayout) inflater.inflate(R.layout.view_bottombar, container, false);
    leftView = rootLayout.findViewById(R.id.bottombar_left);
    rightView = rootLayout.findViewById(R.id.bottombar_right);
    leftView.setOnClickListener(clickListener);
    rightView.setOnClickListener(clickListener);
    // An empty or null leftText keeps whatever text the layout defines.
    if(!TextUtils.isEmpty(leftText))
      leftView.setText(leftText);
    return rootLayout;
  }

  /**
   * Set before the fragment is added: onCreateView gives it to both sides.
   */
  public void setClickListener(View.OnClickListener listener) {
    clickListener = listener;
  }
}
