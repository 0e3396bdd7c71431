package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * Stand-in for the Egret native engine, which renders nothing here. It keeps the game address,
 * the external interfaces the app sets and what the app sends to the game; playGame plays the
 * game's side by calling one of those interfaces.
 */
public class EgretNativeAndroid {
    /** The engine the app created last. */
    public static EgretNativeAndroid current;

    public final Config config = new Config();
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    /** Each call to the game, as "name message". */
    public final List<String> sent = new ArrayList<>();
    public String gameUrl;
    public boolean paused;
    public boolean exited;
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
        current = this;
    }

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean useCutout;
        public boolean immersiveMode;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        gameUrl = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(name + " " + message);
    }

    /** The game's side: the game calls the app's interface name with message. */
    public void playGame(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void exitGame() {
        exited = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
