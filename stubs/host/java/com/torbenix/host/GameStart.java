/*
 * The start: runs the app under Robolectric (the Android host) from the launcher activity and
 * lets the Lua stand-in play the script named by -Dscript. Exits 0 when the run completed.
 */
package com.torbenix.host;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void play() throws Exception {
        GameHost.startGame();
        System.out.println("game started: " + GameHost.game.get().getClass().getSimpleName());
        new LuaEngineStub(System.out).play(Paths.get(System.getProperty("script")));
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
