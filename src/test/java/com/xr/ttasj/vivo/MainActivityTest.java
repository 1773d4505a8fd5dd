/*
 * Starts MainActivity under Robolectric with the three endpoint properties pointed at a
 * ThinklandStubServer built from the stub data file. It then pumps the main looper, with short
 * real sleeps so the network calls can finish, until the activity logs the interstitial line or 10
 * s pass. Finally it checks that the singleton opened with the settings the data file supplies and
 * that the line was logged.
 */
package com.xr.ttasj.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evveza.channel.ThinklandStubServer;
import com.evveza.channel.thinklandSwitch;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: MainActivity sets the SDK going against the stand-in servers of stubs/.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ThinklandStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = new ThinklandStubServer("stubs/thinkland-stub-data.txt");
        System.setProperty("thinkland.ipUrl", stub.url("/ip"));
        // This path must match the context the stub server registers for the limit service.
        System.setProperty("thinkland.myUrl", stub.url("/gamelimit/getGameSwitch.php"));
        System.setProperty("thinkland.mySwitchUrl", stub.url("/switch"));
        // Prints Log output to stdout so a failed run shows what the activity logged.
        ShadowLog.stream = System.out;
        // Clears the singleton so state from another test in the same JVM can't stand in for this
        // run's.
        Field instance = thinklandSwitch.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopStub() {
        stub.server.stop(0);
    }

    @Test
    public void startsTheSdkAndShowsTheInterstitialWhenOpen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        long deadline = System.currentTimeMillis() + 10000;
        while (!logged("interstitial shown") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            // Each round advances the looper by a whole second, so any show delay set by the
            // settings elapses within the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        thinklandSwitch sw = thinklandSwitch.getInstance();
        assertTrue(sw.getIsOpen());
        assertEquals(15, sw.getAdDelay());
        assertEquals(8, sw.getAdMax());
        assertEquals(5, sw.getAutoClose());
        assertEquals(2, sw.getShowDelay());
        assertTrue(logged("interstitial shown"));
    }

    private static boolean logged(String text) {
        // Reads only tag "test", the tag MainActivity logs under.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
