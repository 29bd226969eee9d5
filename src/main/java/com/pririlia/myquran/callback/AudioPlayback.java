/*
 * Keeps one static, process-wide list of playback listeners and broadcasts play and pause events
 * to them. Components register with addPlaybackListener, the player side calls fireOnPlay or
 * fireOnPause, and each registered listener is called in the order it was added.
 */
package com.pririlia.myquran.callback;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayback {
    private static List<OnAudioPlaybackListener> listeners = new ArrayList<>();

    public static void addPlaybackListener(OnAudioPlaybackListener listener) {
        listeners.add(listener);
    }

    public static void removePlaybackListener(OnAudioPlaybackListener listener) {
        listeners.remove(listener);
    }

    public interface OnAudioPlaybackListener {
        void onPlayerPlay(int surah);

        void onPlayerPause();
    }

    public static void fireOnPlay(int surah) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPlayerPlay(surah);
        }
    }

    public static void fireOnPause() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPlayerPause();
        }
    }
}
