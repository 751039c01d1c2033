/*
 * Static helpers that build and show dialogs right away, returning the dialog so the caller can
 * reach its views or dismiss it.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.openvox.voxcon.R;

/**
 * Plain alerts with an OK button, and the call-transfer dialog.
 */
public class AlertHelper {
    public static AlertDialog showAlert(Context context, int titleRes, int messageRes) {
        // A null listener on OK means the button only closes the dialog.
        return new AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows the call-transfer dialog (blind target or attended peer, with its own OK and cancel
     * buttons); onCancel, when given, hears of a cancel by Back or a touch outside.
     */
    public static AlertDialog createDialog(Activity activity, DialogInterface.OnCancelListener onCancel) {
        // The dialog is already showing when it is returned. A null onCancel leaves cancelling
        // with no callback.
        return new AlertDialog.Builder(activity).setView(R.layout.dialog_transfer).setOnCancelListener(onCancel).show();
    }
}
