/*
 * Receives a login's outcome: the user the server sent, or the error code and message.
 */
package link.enjoy.global;

import link.enjoy.global.base.AppUserBean;

public interface LoginCallback {
    void onLoginSuccess(AppUserBean userBean);

    void onLoginFailed(String errorCode, String errorMsg);
}
