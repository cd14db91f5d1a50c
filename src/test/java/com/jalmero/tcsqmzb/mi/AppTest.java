/*
 * Robolectric tests that drive the app through its activities and through the runtime interfaces
 * SnakeMi registers with EgretGameEngine. They check what reaches the game in the engine's sent
 * list, the engine's options and lifecycle, and the billing classes' static fields. setUp resets
 * those fields and starts a local HttpServer on a free port, which the config and hot-update tests
 * point the app's URL fields at; tearDown stops it. Helpers build a SnakeMi for a given IMSI,
 * fetch its engine by reflection, and play the game's side by invoking a registered interface's
 * callback.
 */
package com.jalmero.tcsqmzb.mi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Prefix of the config the app answers with when the server gives nothing usable; the tests
     * check only that a response starts with it.
     */
    private static final String DEFAULT_CONFIG = "[{\"key\":\"CiTiePackge\"";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The billing classes keep their answers in static fields that outlive a test. Each test
        // therefore starts from failed payment (-18004 for MiCommplatform, 2 for GameInterface,
        // unpaid for EgamePay) with the recorded calls cleared.
        MiCommplatform.payCode = -18004;
        GameInterface.result = 2;
        GameInterface.billingIndex = null;
        EgamePay.paid = false;
        EgamePay.params = null;
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /empty sends no body and /error answers 500; every other path answers 200 with
            // "served <path>".
            byte[] body = path.equals("/empty") ? new byte[0] : ("served " + path).getBytes();
            // A length of -1 tells HttpServer that there is no body, so /empty gives an empty
            // response instead of chunked output.
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** App start, splash and game screen; also the README's start: the app as its manifest joins it, from the launcher on. */
    @Test
    public void start() throws Exception {
        // No activity has been built yet, so this value comes from application start-up.
        assertEquals(MiAppType.offline, MiCommplatform.appInfo.appType);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The splash is built with the package's launcher intent, as the launcher would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ImageView logo = splash.findViewById(R.id.logo);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        Intent next = null;
        // Polls up to 50 times at 100 ms for the splash to start the next activity and finish
        // itself. Its countdown runs on another thread, which is why the test sleeps.
        for (int i = 0; i < 50 && (next == null || !splash.isFinishing()); i++) {
            Thread.sleep(100);
            if (next == null) next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(SnakeMi.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Thread.sleep(500);
        // After a further 500 ms, no live thread may have a SplashActivity frame on its stack, so
        // the countdown must end once it hands over.
        assertFalse("splash countdown thread still running", Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals(SplashActivity.class.getName()))));

        SnakeMi game = Robolectric.buildActivity(SnakeMi.class, next).setup().get();
        EgretGameEngine engine = engine();
        // The engine root is <filesDir>/egret, the game id is "local" and the loader URL is empty.
        assertEquals(new File(game.getFilesDir(), "egret").getAbsolutePath(), engine.options.get("egret.runtime.egretRoot"));
        assertEquals("local", engine.options.get("egret.runtime.gameId"));
        assertEquals("", engine.options.get("egret.runtime.loaderUrl"));
        assertTrue(engine.loadingView instanceof GameLoadingView);
        assertTrue(engine.interfaces.keySet().containsAll(Arrays.asList("RuntimeInterface", "Buy", "Back", "OK")));
        ViewGroup content = game.findViewById(android.R.id.content);
        assertSame(engine.view, content.getChildAt(0));
        assertSame(engine.loadingView, engine.view.getChildAt(0));
        // Printed for a person reading the test output; it asserts nothing.
        System.out.println("game screen: options " + engine.options + "\n view " + content.getChildAt(0)
                + " showing " + engine.view.getChildAt(0) + "\n interfaces " + engine.interfaces.keySet());
    }

    @Test
    public void carrierFromImsiPrefix() {
        // The first five IMSI digits pick the carrier: 46000 gives 0, 46001 gives 1 and 46003
        // gives 2. A foreign prefix such as 31026, or a null IMSI, gives -1.
        assertEquals(0, simID("460001234567890"));
        assertEquals(1, simID("460011234567890"));
        assertEquals(2, simID("460031234567890"));
        assertEquals(-1, simID("310260000000000"));
        assertEquals(-1, simID(null));
    }

    @Test
    public void buyRoutesByCarrierAndFallsBackToXiaomiUnpaid() throws Exception {
        // Carrier 0 bills through GameInterface: item 3 maps to billing index 016 and product code
        // A5, and the failed result 2 reaches the game as "Buy3 2".
        game("46000");
        call("Buy", "3");
        assertEquals("016", GameInterface.billingIndex);
        assertEquals("A5", SnakeMi.productCode);
        assertEquals("Buy3 2", last());

        // Carrier 2 bills through EgamePay, with tools alias TOOL2 for item 7. Item 7 is followed
        // by "gameStart 1" whether it was paid or not (see buyPaidTellsTheGame).
        game("46003");
        call("Buy", "7");
        assertEquals("TOOL2", EgamePay.params.get("toolsAlias"));
        assertEquals("A2", SnakeMi.productCode);
        assertEquals(Arrays.asList("Buy7 2", "gameStart 1"), lastTwo());

        // Cleared so that the null check below proves carrier 1 never reached GameInterface.
        GameInterface.billingIndex = null;
        // Carrier 1 falls back to MiCommplatform, which fails with -18004 and reaches the game as
        // "Buy0 2", with product code A1.
        game("46001");
        call("Buy", "0");
        assertNull(GameInterface.billingIndex);
        assertEquals("A1", SnakeMi.productCode);
        assertEquals("Buy0 2", last());
    }

    @Test
    public void buyPaidTellsTheGame() throws Exception {
        // A result of 1 from GameInterface counts as paid and reaches the game as "Buy7 1".
        GameInterface.result = 1;
        game("46000");
        call("Buy", "7");
        assertEquals(Arrays.asList("Buy7 1", "gameStart 1"), lastTwo());

        EgamePay.paid = true;
        game("46003");
        call("Buy", "2");
        assertEquals("Buy2 1", last());

        // Payment code 0 from MiCommplatform counts as paid. With no IMSI the MiCommplatform path
        // is used, and item 6 has product code A8.
        MiCommplatform.payCode = 0;
        game(null);
        call("Buy", "6");
        assertEquals("A8", SnakeMi.productCode);
        assertEquals("Buy6 1", last());
    }

    @Test
    public void xiaomiBusyShowsToastAndNotLoggedInAsksLogin() throws Exception {
        game(null);
        // Counted before both purchases, so the final check shows that neither of them sent
        // anything to the game.
        int sent = engine().sent.size();
        // With -18006 the user gets a toast instead of a purchase result.
        MiCommplatform.payCode = -18006;
        call("Buy", "1");
        assertEquals("正在执行，不要重复操作", ShadowToast.getTextOfLatestToast());
        int logins = MiCommplatform.logins;
        // With -102 the app starts a login, which MiCommplatform counts in logins.
        MiCommplatform.payCode = -102;
        call("Buy", "1");
        assertEquals(logins + 1, MiCommplatform.logins);
        assertEquals(sent, engine().sent.size());
    }

    @Test
    public void backKeyAndExitDialog() throws Exception {
        SnakeMi game = game(null);
        // The back key is consumed (true) and forwarded to the game as "Back 1"; the activity does
        // not close.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Back 1", last());
        // BuyID is the item reported when the exit dialog is cancelled: with 4, cancelling sends
        // "Buy4 2".
        SnakeMi.BuyID = 4;
        // The game's Back call opens the exit dialog. Idling the main looper lets the dialog
        // appear, and later lets the click handlers finish.
        call("Back", "");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy4 2", last());
        assertFalse(game.isFinishing());
        call("Back", "");
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog stops the engine and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine().lifecycle.contains("stop"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void giftConfigFromServerOrDefault() throws Exception {
        game(null);
        // Each config call points SnakeMi.URL_Path at one of the server paths set up in setUp.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A 200 body reaches the game unchanged after "response ". An empty body, an HTTP 500 or a
        // refused connection (server stopped) all yield the default config instead.
        assertEquals("response served /conf", config(base + "/conf"));
        assertTrue(config(base + "/empty").startsWith("response " + DEFAULT_CONFIG));
        assertTrue(config(base + "/error").startsWith("response " + DEFAULT_CONFIG));
        server.stop(0);
        assertTrue(config(base + "/conf").startsWith("response " + DEFAULT_CONFIG));
    }

    @Test
    public void runtimeEcho() throws Exception {
        game(null);
        // The RuntimeInterface callback answers with a fixed message, whatever it receives.
        call("RuntimeInterface", "hello");
        assertEquals("EgretInterface A message from runtime", last());
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception {
        // The lifecycle shows init and resume from setup, then the pause and resume driven here.
        ActivityController<SnakeMi> controller = Robolectric.buildActivity(SnakeMi.class).setup();
        controller.pause().resume();
        assertEquals(Arrays.asList("init", "resume", "pause", "resume"), engine().lifecycle);
    }

    @Test
    public void customHotUpdateLoadsTheGameThenStartsIt() throws Exception {
        // UseCustomHotUpdate is a private static flag. It is switched on by reflection and
        // restored in finally, so later tests take the default start path.
        Field custom = SnakeMi.class.getDeclaredField("UseCustomHotUpdate");
        custom.setAccessible(true);
        custom.set(null, true);
        try {
            // Points the update base at the local server, so HotUpdate downloads
            // /update/local.zip, which answers 200 with a short body.
            HotUpdate.URL_Path = "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
            SnakeMi game = Robolectric.buildActivity(SnakeMi.class).setup().get();
            ProgressBar bar = game.findViewById(R.id.bar);
            // Waits up to 5 s for the engine to get a view. Idling the main looper runs the
            // progress updates and the start request that HotUpdate posts.
            for (int i = 0; i < 50 && engine().view == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Progress reached 100, and the archive is stored as local.zip under the engine root,
            // matching game id "local".
            assertEquals(100, bar.getProgress());
            assertTrue(new File(game.getFilesDir(), "egret/local.zip").isFile());
            // The update URL handed to the engine is the same base that HotUpdate downloaded from.
            assertEquals(HotUpdate.URL_Path, engine().options.get("egret.runtime.updateUrl"));
            assertEquals("", engine().options.get("egret.runtime.loaderUrl"));
            assertTrue(engine().interfaces.containsKey("RuntimeInterface"));
            assertSame(engine().view, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        } finally {
            custom.set(null, false);
        }
    }

    /**
     * Sets the IMSI on Robolectric's TelephonyManager shadow, then asks SnakeMi how it classifies
     * that IMSI; null leaves no IMSI.
     */
    private static int simID(String imsi) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        return SnakeMi.getSimID(app);
    }

    /**
     * The IMSI is set before the activity is built, so the new SnakeMi sees that carrier.
     */
    private static SnakeMi game(String imsi) {
        simID(imsi);
        return Robolectric.buildActivity(SnakeMi.class).setup().get();
    }

    /**
     * gameEngine is a private static field, so this returns whichever engine was stored last; the
     * tests treat it as the engine of the activity just built.
     */
    private static EgretGameEngine engine() throws Exception {
        Field field = SnakeMi.class.getDeclaredField("gameEngine");
        field.setAccessible(true);
        return (EgretGameEngine) field.get(null);
    }

    /** The game's side: calls a runtime interface that SnakeMi registered with the engine. */
    private static void call(String name, String message) throws Exception {
        Object runtimeInterface = engine().interfaces.get(name);
        // setAccessible lets invoke reach callback even when the registered object's class is not
        // public, as with an anonymous class.
        Method callback = runtimeInterface.getClass().getMethod("callback", String.class);
        callback.setAccessible(true);
        callback.invoke(runtimeInterface, message);
    }

    /**
     * Calls the OK interface, which fetches the config from url, then waits up to 5 s for a new
     * message to the game. Idling the main looper lets work posted back to it run.
     */
    private static String config(String url) throws Exception {
        SnakeMi.URL_Path = url;
        int sent = engine().sent.size();
        call("OK", "");
        for (int i = 0; i < 100 && engine().sent.size() == sent; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last();
    }

    /**
     * The latest message to the game, in "name message" form; throws if nothing was sent.
     */
    private static String last() throws Exception {
        List<String> sent = engine().sent;
        return sent.get(sent.size() - 1);
    }

    /**
     * The last two messages, in the order they were sent.
     */
    private static List<String> lastTwo() throws Exception {
        List<String> sent = engine().sent;
        return sent.subList(sent.size() - 2, sent.size());
    }
}
