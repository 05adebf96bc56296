/*
 * startBackend rebinds the app's database singletons, replaces the static server and sets the host
 * property. token and login then go through the app's own Account and UserSDK code against that
 * server. SDK results arrive as Handler messages posted from worker threads, so waiting means
 * draining the paused main looper in a polling loop until a condition holds. Recorder keeps those
 * messages so a test can wait for one code. The nested bases fix the per-test order: backend
 * first, then token or login.
 */
package com.cylalix.sc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.sc.sdk.Account;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared by the tests: a fresh backend replacement that Config points at, waiting on
 * Robolectric's paused main looper, a handler that records what an SDK reports, and the seeded login.
 * As the base of a test class it shuts Fresco down after each test (its state is static and each
 * test's Application starts it again); WithToken and SignedIn also start each test on a fresh backend.
 */
public abstract class TestSupport {

    /**
     * login signs in with MOBILE and PASSWORD, and tests look up locally stored data by UID.
     */
    public static final String UID = "u1001";
    public static final String MOBILE = "13800000000";
    public static final String PASSWORD = "abc123";

    /**
     * Static, so the server outlives a single test instance. startBackend stops the previous
     * server before replacing it, which keeps at most one of its servers running.
     */
    protected static BackendServer backend;

    @After
    public void shutDownFresco() {
        // This runs after every test in every subclass, including classes that extend TestSupport
        // directly and start their own backend.
        Fresco.shutDown();
    }

    /** Each test starts on a fresh backend with an API token. */
    public abstract static class WithToken extends TestSupport {
        @Before
        public void startWithToken() {
            startBackend();
            token();
        }
    }

    /** Each test starts on a fresh backend, signed in as the seeded account. */
    public abstract static class SignedIn extends TestSupport {
        @Before
        public void startSignedIn() {
            startBackend();
            login();
        }
    }

    /** Starts a fresh backend replacement (a new state each call) and points Config at it. */
    public static BackendServer startBackend() {
        freshDatabases();
        if (backend != null) {
            backend.stop();
        }
        // Port 0 lets the system choose a free port, which is read back with getPort.
        backend = BackendServer.start(0);
        // Requests the app builds after this point use the new port, so tests can also point this
        // property at a dead port and back.
        System.setProperty("sc.host", "http://127.0.0.1:" + backend.getPort());
        return backend;
    }

    /**
     * Binds the app's database singletons, which outlive Robolectric's per-test Application, to
     * this test's own empty database; bound now, a late worker thread of an earlier test cannot
     * bind them to that test's context instead.
     */
    public static void freshDatabases() {
        for (Class<?> c : new Class<?>[] {com.cylalix.sc.db.MyDBManager.class, com.cylalix.sc.db.SettingDBManager.class,
                com.cylalix.sc.db.HomeDBManager.class, com.cylalix.sc.db.UserDBManager.class,
                com.cylalix.sc.db.ProviderDBManager.class, com.cylalix.sc.db.MessageDBManager.class,
                com.cylalix.sc.sdk.HomeSDK.class}) {
            try {
                // Every listed class needs a static field named instance and a constructor taking
                // a Context. If either is missing, the test fails with an AssertionError.
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                java.lang.reflect.Constructor<?> make = c.getDeclaredConstructor(Context.class);
                make.setAccessible(true);
                // The target is null because the field is static. The new instance replaces
                // whatever an earlier test created.
                f.set(null, make.newInstance(app().getApplicationContext()));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fetches an API token when none is stored, as the app does at start-up (sign-in needs one). */
    public static void token() {
        // The server is asked only while the stored token is empty, so repeated calls within one
        // app data state fetch a token at most once.
        if (Account.getAccessToken(app()).isEmpty()) {
            Account.getAccessTokenFromServer(app());
        }
    }

    /** Signs in as the seeded account through the app's own login SDK, as the login screen does. */
    public static void login() {
        token();
        // The Recorder only collects the SDK's messages. Completion is judged by Account.isLogin,
        // not by any message code.
        Recorder r = new Recorder();
        new com.cylalix.sc.sdk.UserSDK(app(), r).userLogin(MOBILE, PASSWORD);
        waitUntil(() -> Account.isLogin(app()));
    }

    /** Writes a small real PNG into the device's Pictures folder, where the picture picker looks. */
    public static java.io.File picture(String name) {
        // Uses the public Pictures directory. mkdirs returns false when the directory already
        // exists, and that result is ignored.
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, name);
        try {
            // A blank 40x30 RGB image is encoded with javax.imageio, which works here because
            // Robolectric runs on the JVM.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The loop idles before each check, so a condition made true by queued work passes at
        // once. The deadline is checked only after a failed check, so a condition that turns true
        // on the last pass still succeeds. The 20 ms sleep gives worker threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A handler on the main looper that keeps a copy of every message it gets. */
    public static class Recorder extends Handler {
        /**
         * Messages are kept in arrival order.
         */
        public final List<Message> messages = new ArrayList<>();

        public Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles msg after handleMessage returns, which clears its fields, so a
            // copy is stored instead.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }

        /** Waits for the first message with this code and returns it. */
        public Message await(int what) {
            // find runs once as the wait condition and once more to return the match. If several
            // messages share the code, the earliest one is returned.
            waitUntil(() -> find(what) != null);
            return find(what);
        }

        private Message find(int what) {
            for (Message m : messages) {
                if (m.what == what) {
                    return m;
                }
            }
            return null;
        }
    }
}
