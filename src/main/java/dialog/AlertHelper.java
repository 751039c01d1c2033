package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain alerts with an OK button.
 */
public class AlertHelper {
    public static AlertDialog showAlert(Context context, int titleRes, int messageRes) {
        return new AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
