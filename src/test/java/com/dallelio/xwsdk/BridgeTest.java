/*
 * Drives MainActivity through the game's bridge calls and system events, then checks what reaches
 * the server, the clipboard, the engine and the activity.
 */
package com.dallelio.xwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import java.security.Permission;

import org.junit.Test;

public class BridgeTest extends AppTest {

    @Test
    public void levelUpSendsEventAndNeedsLevel() throws Exception {
        launch();
        engine.playGame("__onUpdate", "{\"userId\":\"u1\"}");
        engine.playGame("__onUpdate", "{\"userId\":\"u1\",\"level\":5}");
        until(() -> !server.events.isEmpty());
        // The first update has no level, so only the second sends an event. settle gives any extra
        // event time to arrive before the count is checked.
        settle();
        assertEquals(1, server.events.size());
        assertEquals("upLevel", server.events.get(0).get("eventName").getAsString());
        // values maps the user id to the new level.
        assertEquals("{\"u1\":5}", server.events.get(0).get("values").toString());
    }

    @Test
    public void registerSendsEvent() throws Exception {
        launch();
        engine.playGame("__onRegister", "{\"userId\":\"u2\"}");
        until(() -> !server.events.isEmpty());
        assertEquals("register", server.events.get(0).get("eventName").getAsString());
        // Registration maps the user id to 1.
        assertEquals("{\"u2\":1}", server.events.get(0).get("values").toString());
    }

    @Test
    public void exitEndsGameActivityAndProcess() throws Exception {
        launch();
        SecurityManager old = System.getSecurityManager();
        // Every permission is allowed, but System.exit is turned into an exception, so the test
        // survives the exit call and can read its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            engine.playGame("__onExit", "");
            // Reaching this line means __onExit never called System.exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the previous manager keeps the exit trap from reaching later tests.
            System.setSecurityManager(old);
        }
        // The engine is marked exited and the activity is finishing before the process exit is
        // attempted.
        assertTrue(engine.exited);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboardTakesText() throws Exception {
        launch();
        engine.playGame("__clipboard", "code 1234");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backKeyGoesToGame() throws Exception {
        launch();
        // A full down-and-up pair is dispatched. The back key reaches the game as __onKeyback with
        // an empty argument, and the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", lastSent("__onKeyback"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void engineFollowsPauseAndResume() throws Exception {
        launch();
        // pause and resume run the activity's lifecycle callbacks, and the engine's paused flag
        // follows them.
        controller.pause();
        assertTrue(engine.paused);
        controller.resume();
        assertFalse(engine.paused);
    }
}
