package com.dallelio.xwsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

/**
 * The app's start (see the README): Robolectric launches MainActivity with the stand-in server
 * running. -Dplay plays the game's side: calls "name message" separated by "|", where "pick"
 * picks the first login of the login dialog. Prints what the app shows and what the game gets.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        fillCatalog();
        launch();
        TextView loading = activity.findViewById(R.id.textView3);
        for (int i = 0; i < 3; i++) {
            System.out.println("loading view: " + loading.getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("engine loads " + engine.gameUrl);
        for (String call : System.getProperty("play", "").split("\\|")) {
            String[] parts = call.trim().split(" ", 2);
            if (parts[0].equals("pick")) {
                pickLogin();
            } else if (!parts[0].isEmpty()) {
                engine.playGame(parts[0], parts.length > 1 ? parts[1] : "");
            }
            settle();
        }
        engine.sent.forEach(sent -> System.out.println("game got: " + sent));
        System.out.println("server events: " + server.events);
    }
}
