/*
 * Checks the app's start in Robolectric. A normal launch points the engine at the game page,
 * stacks the loading view over the engine's layout and steps its dots each second. Config data
 * with no game address instead finishes the activity with a toast.
 */
package com.dallelio.xwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void launchStartsGameUnderSteppingLoadingView() throws Exception {
        launch();
        assertTrue(server.configRequests > 0);
        assertEquals("http://localhost:47311/game/index.html", engine.gameUrl);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine's layout must be the content view's first child and the loading text must sit
        // in the second, so the loading view is drawn over the game.
        assertSame(engine.getRootFrameLayout(), content.getChildAt(0));
        TextView loading = activity.findViewById(R.id.textView3);
        assertSame(content.getChildAt(1), loading.getParent());
        // After each idle second, the dot count must follow the previous one in the cycle 1, 2, 3,
        // 1; for example, 3 dots must be followed by 3 % 3 + 1 = 1. The first pass has nothing to
        // compare.
        int dots = 0;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String text = loading.getText().toString();
            int now = text.length() - text.replace(".", "").length();
            if (i > 0) {
                assertEquals(dots % 3 + 1, now);
            }
            dots = now;
        }
    }

    @Test
    public void configThatIsNotGameJsonEndsTheStartWithAMessage() throws Exception {
        server.config = "{\"data\":{}}";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> server.configRequests > 0);
        settle();
        assertNull(EgretNativeAndroid.current.gameUrl);
        assertNull(activity.findViewById(R.id.textView3));
        assertTrue(activity.isFinishing());
        assertEquals("Could not get the game address.", ShadowToast.getTextOfLatestToast());
    }
}
