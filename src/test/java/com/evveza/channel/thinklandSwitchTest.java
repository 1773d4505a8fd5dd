/*
 * Drives thinklandSwitch under Robolectric against one MockWebServer that plays all three
 * endpoints, which system properties point at before each test. init resets the singleton and sets
 * what /ip, /limit and /switch answer. It then pumps the main looper until the init callback
 * arrives. The requests reach the server in the order /ip, /limit, /switch, which the takeRequest
 * calls rely on. The tests cover the posted form, which limit and switch answers leave the switch
 * open, the defaults, an unreachable limit server, and how doShowInst paces shows through the a5
 * to a7 settings.
 */
package com.evveza.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules and error paths of initSdk and doShowInst, each case's servers answered here.
@RunWith(RobolectricTestRunner.class)
public class thinklandSwitchTest {

    /**
     * The closing brace is left off on purpose, so tests can append more fields before open()
     * closes the object.
     */
    private static final String SETTINGS = "{\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4";

    private final MockWebServer server = new MockWebServer();
    /**
     * Counts doShowInst callbacks over a whole test, across several init calls, so later asserts
     * add to earlier counts.
     */
    private final AtomicInteger shown = new AtomicInteger();

    @Before
    public void pointAtServer() throws Exception {
        server.start();
        // Redirects the SDK's three endpoints to this server; requests arriving here show that the
        // SDK picks them up.
        System.setProperty("thinkland.ipUrl", server.url("/ip").toString());
        System.setProperty("thinkland.myUrl", server.url("/limit").toString());
        System.setProperty("thinkland.mySwitchUrl", server.url("/switch").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private thinklandSwitch init(String key, String channel, final String limit, final String switchAnswer) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The area is sent GBK-encoded, so the SDK must decode it that way for
                // sendsChannelAreaAndKey to find the Chinese names in its form.
                if (request.getPath().equals("/ip")) {
                    return new MockResponse().setBody(new Buffer().writeString(
                            "{\"ip\":\"127.0.0.1\",\"pro\":\"广东省\",\"city\":\"深圳市\"}", Charset.forName("GBK")));
                }
                // Every other path, which here is only /switch, gets switchAnswer.
                return new MockResponse().setBody(request.getPath().equals("/limit") ? limit : switchAnswer);
            }
        });
        // Clears the static singleton so getInstance builds a fresh object; otherwise open state
        // and settings from an earlier init in the same test would carry over.
        Field instance = thinklandSwitch.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final CountDownLatch back = new CountDownLatch(1);
        // An array so the anonymous callback can record the looper it ran on.
        final Looper[] on = new Looper[1];
        thinklandSwitch sw = thinklandSwitch.getInstance();
        sw.initSdk(key, channel, new thinklandSwitchCallBack() {
            @Override
            public void result() {
                on[0] = Looper.myLooper();
                back.countDown();
            }
        });
        // Waits up to 100 rounds of 100 ms, about 10 s. Each round idles the paused main looper so
        // that a callback posted to it can run.
        for (int i = 0; i < 100 && !back.await(100, TimeUnit.MILLISECONDS); i++) {
            idle(0);
        }
        // If the callback never came, on[0] is still null and this fails.
        assertEquals("callback on the main thread", Looper.getMainLooper(), on[0]);
        return sw;
    }

    private static String open(String settings) {
        // Example: open("{\"a1\":1") gives {"state":1,"data":"{\"a1\":1}"}, with the settings
        // escaped as a JSON string inside data.
        return "{\"state\":1,\"data\":\"" + settings.replace("\"", "\\\"") + "}\"}";
    }

    private void showInst(thinklandSwitch sw) {
        sw.doShowInst(new thinklandSwitchCallBack() {
            @Override
            public void result() {
                shown.incrementAndGet();
            }
        });
    }

    /**
     * Advances Robolectric's main-looper clock and runs what falls due. doShowInst delays are
     * measured on this clock, not in real time.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void sendsChannelAreaAndKey() throws Exception {
        init("k42", "oppo", "0", open(SETTINGS));
        // Skips the /ip request; the next one is the limit form.
        server.takeRequest();
        String form = server.takeRequest().getBody().readUtf8();
        // The trailing & shows channel is not the last form field.
        assertTrue(form, form.contains("channel=oppo&"));
        // The area names are URL-encoded twice: "广" becomes %E5%B9%BF, then %25E5%25B9%25BF.
        assertTrue(form, form.contains("pro2=" + URLEncoder.encode(URLEncoder.encode("广东省", "utf-8"), "utf-8")));
        assertTrue(form, form.contains("city2=" + URLEncoder.encode(URLEncoder.encode("深圳市", "utf-8"), "utf-8")));
        assertEquals("k=k42", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void closedUnlessAreaSafeAndSwitchOn() throws Exception {
        // A limit answer of "1" keeps the switch closed even with state 1, yet a1 to a4 are still
        // read into the four settings.
        thinklandSwitch limited = init("123", "vivo", "1", open(SETTINGS));
        assertFalse(limited.getIsOpen());
        assertEquals(1, limited.getAdDelay());
        assertEquals(2, limited.getAdMax());
        assertEquals(3, limited.getAutoClose());
        assertEquals(4, limited.getShowDelay());
        // A trailing newline after "0" still counts as not limited, while an HTML error body keeps
        // the switch closed.
        assertTrue(init("123", "vivo", "0\n", open(SETTINGS)).getIsOpen());
        assertFalse(init("123", "vivo", "<html>error</html>", open(SETTINGS)).getIsOpen());

        // With state 0 the switch stays closed and all four settings fall back to 10.
        thinklandSwitch off = init("123", "vivo", "0", "{\"state\":0}");
        assertFalse(off.getIsOpen());
        assertEquals(10, off.getAdDelay());
        assertEquals(10, off.getAdMax());
        assertEquals(10, off.getAutoClose());
        assertEquals(10, off.getShowDelay());
    }

    @Test
    public void asksSwitchWhenLimitServerUnreachable() throws Exception {
        // Reserves a free port and then closes it, so connecting to the limit URL is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("thinkland.myUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/limit");
        closed.close();
        assertFalse(init("123", "vivo", "0", open(SETTINGS)).getIsOpen());
        // After /ip, the next request this server sees is the switch call with k=123, so the
        // switch is still asked when the limit call fails.
        server.takeRequest();
        assertEquals("k=123", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void doShowInstPacesByChanceDelayAndCoolDown() throws Exception {
        // An a6 of 3 holds the show back exactly 3000 ms of looper time.
        thinklandSwitch sw = init("123", "vivo", "0", open(SETTINGS + ",\"a5\":100,\"a6\":3,\"a7\":30"));
        showInst(sw);
        idle(2999);
        assertEquals(0, shown.get());
        idle(1);
        assertEquals(1, shown.get());
        // Moves real time on by more than a second, which idle does not. Even so, a second call
        // within the a7 cool-down of 30 shows nothing in 10 s.
        Thread.sleep(1100);
        showInst(sw);
        idle(10000);
        assertEquals(1, shown.get());

        // An a5 of 0 shows nothing even after 60 s, so the count stays at 1.
        showInst(init("123", "vivo", "0", open(SETTINGS + ",\"a5\":0")));
        idle(60000);
        assertEquals(1, shown.get());

        // Without a6 the show comes at once, on idle(0).
        sw = init("123", "vivo", "0", open(SETTINGS + ",\"a5\":100"));
        showInst(sw);
        idle(0);
        assertEquals(2, shown.get());
        Thread.sleep(1100);
        // Without a7, a second call still shows nothing within 60 s of looper time.
        showInst(sw);
        idle(60000);
        assertEquals(2, shown.get());
    }
}
