/*
 * Shows the login choices in a dialog that can be left only by picking one.
 */
package link.enjoy.global.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import link.enjoy.global.EnjoyGlobal;
import link.enjoy.global.LoginCallback;

public class EnjoyGlobalUI {

    /** A plain dialog of the supported logins; picking one logs in through EnjoyGlobal. */
    public static void showLogin(Activity activity, LoginCallback callback) {
        // EnjoyGlobal must be built before this, or getInstance returns null.
        EnjoyGlobal enjoyGlobal = EnjoyGlobal.getInstance();
        List<String> logins = enjoyGlobal.getSupportedLogin();
        // The click handler indexes the same logins list the items came from, so which maps
        // straight to its login type.
        new AlertDialog.Builder(activity)
                .setTitle("Login")
                .setCancelable(false)
                .setItems(logins.toArray(new String[0]), (dialog, which) -> enjoyGlobal.login(logins.get(which), callback))
                .show();
    }
}
