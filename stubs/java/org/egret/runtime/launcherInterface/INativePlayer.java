package org.egret.runtime.launcherInterface;

/** Stand-in for the Egret runtime's player interface: the callback a game's external call reaches. */
public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
