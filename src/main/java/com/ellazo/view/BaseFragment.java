/*
 * Gives fragments one base where subclasses build their view in createContentView, which
 * onCreateView simply returns. It also offers the application context from ServiceLocator and a
 * delayed soft-keyboard hide that works only once the view exists.
 */
package com.ellazo.view;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.util2.ServiceLocator;

public abstract class BaseFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return createContentView(inflater, container, savedInstanceState);
  }
  
  protected abstract View createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState);
  
  /**
   * Comes from ServiceLocator rather than the activity, so it can be called whether or not the
   * fragment is attached.
   */
  protected final Context getAppContext() {
    return ServiceLocator.getInstance().getContext();
  }
  
  /**
   * Hide softKeyboard 100 milliseconds later.
   */
  protected void hideKeyboard() {
    final View softInputView = getView();
    // getView() is null before onCreateView or after the view is destroyed, and then nothing is
    // scheduled.
    if (softInputView != null) {
      // The manager is looked up now, while getActivity() is set; the posted runnable then needs
      // only the view's window token.
      final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      softInputView.postDelayed(new Runnable() {
        @Override
        public void run() {
          // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
          inputManager.hideSoftInputFromWindow(softInputView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }, 100L);
    }
  }
}
