/*
 * Holds static references to a shared progress dialog, so other screens, such as AgreementDialog
 * after its page loads, can close it without holding it themselves.
 */
package app.log;

import android.app.Dialog;
import android.app.ProgressDialog;

public class LoadingDialog extends Dialog {
    private static ProgressDialog progressDialog = null;
    private static LoadingDialog instance = null;

    public static void dismissAll() {
        if (instance != null) {
            throw null;
        }
        dismissProgressDialog();
    }

    public static void dismissProgressDialog() {


        // Dismisses only a dialog that is showing, so repeated calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();


        }


    }

    protected LoadingDialog() {
        super(null);
    }
}
