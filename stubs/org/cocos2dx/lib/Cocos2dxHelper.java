package org.cocos2dx.lib;

import android.content.Context;

/** Stands in for the game engine's global helper; without the native engine there is nothing to set up. */
public class Cocos2dxHelper {

    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void runOnGLThread(Runnable runnable);
    }

    public static void init(Context context) {
    }
}
