/*
 * Shows an audio-device list for a call's speaker button. bindSpeaker sets a click handler that
 * calls the listener's onSpeakerLongClick. When that returns true, showDevices builds one row per
 * adapter item into a vertical layout and shows it in a drop-down PopupWindow under the button.
 * showDevices, the row clicks and dismiss all share the single popup field, so at most one list is
 * open at a time.
 */
package com.ellazo.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.adapter.AudioDeviceAdapter;

/**
 * The speaker button's audio-device chooser. A press asks the listener first; when it answers
 * true, a list of the adapter's devices opens under the button and the chosen row is reported.
 */
public class CallControlsView {

    public interface OnSpeakerActionListener {
        /**
         * The speaker button was pressed; true opens the device list.
         */
        boolean onSpeakerLongClick(View v, View speakerView, int keycode);

        void onAudioDeviceSelected(View view, int id, int position);
    }

    private final Context context;
    private PopupWindow popup;

    public CallControlsView(Context context) {
        this.context = context;
    }

    public void bindSpeaker(final ImageButton speaker, final AudioDeviceAdapter adapter,
                            final OnSpeakerActionListener listener) {
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // KEYCODE_UNKNOWN is passed because a click, not a key event, triggered this.
                if (listener.onSpeakerLongClick(v, speaker, KeyEvent.KEYCODE_UNKNOWN)) {
                    showDevices(speaker, adapter, listener);
                }
            }
        });
    }

    private void showDevices(View anchor, AudioDeviceAdapter adapter, final OnSpeakerActionListener listener) {
        // Closes a list still open from an earlier press before the field is replaced.
        dismiss();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Every row is built at once with no recycled view, so the popup holds one view per
            // adapter item.
            View row = adapter.getView(i, null, list);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before reporting, so the listener sees no list open. It
                    // gets the row view's own id and the row's index, which the final local
                    // captures for each row.
                    dismiss();
                    listener.onAudioDeviceSelected(v, v.getId(), position);
                }
            });
            list.addView(row);
        }
        popup = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.showAsDropDown(anchor);
    }

    /**
     * Closes the device list, if open.
     */
    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
