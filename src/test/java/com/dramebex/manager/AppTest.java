/*
 * Each test gets the application, a cleared DatabaseManager singleton and a cleared push flag
 * before it runs. The server is started in a static initialiser, so its address is published
 * before any subclass test builds a screen. Subclasses call signInAtServer to get a token the
 * server accepts, and waitFor to let asynchronous answers arrive.
 */
package com.dramebex.manager;

import android.app.Application;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.service.SyncService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubs.SyncServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against one server stand-in for the whole test run; base.url points the app at it
 * before Constants is first read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Port 0 lets the system choose a free port, which is then read back with getPort.
     */
    protected static SyncServer server = startServer(0);
    protected Application app;

    protected static SyncServer startServer(int port) {
        try {
            // The users file is resolved against the working directory, so the tests must run from
            // the module folder that holds stubs.
            SyncServer started = new SyncServer(port, Paths.get("stubs/users.csv"));
            // Restarting on the same port, as SyncServiceTest does, writes the same value again,
            // so already read settings stay correct.
            System.setProperty("base.url", "http://127.0.0.1:" + started.getPort());
            return started;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // static state outlives a test: each test starts with its own database and no sync running
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared so that a flag left set by an earlier test cannot carry over into the next one.
        SyncService.isSomeonePushing.set(false);
    }

    protected String signInAtServer() {
        // Returns the token the server issues for its known user; tests store it as the app's
        // token.
        return server.signIn("supervisor@example.com", "secret", "Acme");
    }

    /** Idles the main looper, where Ion answers, until the condition holds (at most 10 s). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle, so main-looper callbacks run first. There are
        // 200 rounds with a 50 ms sleep between them, giving the ten-second limit before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
