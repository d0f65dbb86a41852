/*
 * Stand-in for the game engine's helper (the engine itself is not part of this project).
 * runOnGLThread runs the task at once on the calling thread, which plays the engine's GL thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
