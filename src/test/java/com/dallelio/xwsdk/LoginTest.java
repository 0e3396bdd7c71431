/*
 * Drives login from the game's side. A __login call hides the loading view and opens a dialog of
 * login types, and a pick sends the server's user back to the game in the reply token. After a
 * logout, pay replies are code -2 until the next login, which returns the same unid. A refused
 * /sdk/login request reopens the dialog and sends the game no reply.
 */
package com.dallelio.xwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    @Test
    public void loginHidesLoadingAndSendsServerUserToGame() throws Exception {
        launch();
        TextView loading = activity.findViewById(R.id.textView3);
        engine.playGame("__login", "");
        assertEquals(View.INVISIBLE, ((View) loading.getParent()).getVisibility());
        // The text sampled now must be unchanged two seconds later, so hiding the view must also
        // have stopped its dot animation.
        CharSequence text = loading.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(text, loading.getText());
        assertEquals("guest", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        pickLogin();
        until(() -> lastSent("__login") != null);
        JSONObject reply = new JSONObject(lastSent("__login"));
        assertEquals(0, reply.getInt("code"));
        JSONObject token = reply.getJSONObject("token");
        // The server keys users by "guest:" plus the token's loginId. Each listed field is
        // compared as text, so a number and its string form match.
        JSONObject user = new JSONObject(server.users.get("guest:" + token.getString("loginId")).toString());
        for (String field : new String[]{"unid", "loginType", "nickName", "createTime", "avatar", "accessToken"}) {
            assertEquals(field, user.get(field).toString(), token.get(field).toString());
        }
    }

    @Test
    public void logoutDropsUserAndLoginOpensAgainForSameUnid() throws Exception {
        fillCatalog();
        launch();
        String unid = login();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        engine.playGame("__logout", "");
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        engine.playGame("__pay", "{\"billNo\":\"B1\",\"itemId\":\"1\"}");
        until(() -> lastSent("__pay") != null);
        assertEquals("{\"code\":-2}", lastSent("__pay"));
        assertTrue(server.orders.isEmpty());
        // Clearing the sent messages lets lastSent see only the second login's reply, not the
        // first one's.
        engine.sent.clear();
        pickLogin();
        until(() -> lastSent("__login") != null);
        assertEquals(unid, new JSONObject(lastSent("__login")).getJSONObject("token").getString("unid"));
        // There is still only one stored user, so the second login reused the guest instead of
        // creating another.
        assertEquals(1, server.users.size());
    }

    @Test
    public void refusedLoginOpensLoginAgain() throws Exception {
        server.refused.add("/sdk/login");
        launch();
        engine.playGame("__login", "");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        pickLogin();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, lastSent("__login"));
    }
}
