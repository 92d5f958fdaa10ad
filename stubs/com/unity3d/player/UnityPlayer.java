/*
 * Stand-in for the engine's player (com.unity3d.player.UnityPlayer), which hosts this code on a
 * device. Only the message route back to the engine is kept: each message is printed as one line
 * and remembered in order, so a run or a test can read what the engine received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String> sMessages = new ArrayList<>();

    /**
     * Unlike Unity, which delivers the message to the named GameObject's method, this stub only
     * prints and records it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + message;
        synchronized (sMessages) {
            sMessages.add(line);
        }
        System.out.println(line);
    }

    /** The lines received so far, oldest first; the list is emptied. */
    public static List<String> takeMessages() {
        synchronized (sMessages) {
            List<String> taken = new ArrayList<>(sMessages);
            sMessages.clear();
            return taken;
        }
    }
}
