/*
 * Exercises both halves of CrashReporter against the report file last-crash.txt in the app's files
 * directory. The installed uncaught-exception handler writes a single masked line and then hands
 * the throwable to the handler that was set before it. sendPending posts that file's text to the
 * address in URL_PROPERTY, keeps the file after a refused post and deletes it after an accepted
 * one.
 */
package xyz.torrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File report = new File(app.getFilesDir(), "last-crash.txt");

    @Test
    public void anUncaughtExceptionWritesOneMaskedLineAndReachesThePreviousHandler() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Set as the earlier default handler, so the test can see that CrashReporter passes the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        // install() runs once per process; another test's start may have run it already.
        java.lang.reflect.Field installed = CrashReporter.class.getDeclaredField("installed");
        installed.setAccessible(true);
        // Resetting the private flag lets install run again and wrap the handler set just above.
        installed.set(null, false);
        CrashReporter.install(app);

        // The message holds a newline plus credentials in both a /live/ path and username and
        // password query parameters, all of which the report must flatten or mask.
        Exception crash = new IllegalStateException(
            "GET http://tv/live/joe/s3cret/42.ts\nhttp://tv/player_api.php?username=joe&password=s3cret");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        String line = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(line, line.startsWith("crash v"));
        assertFalse(line, line.contains("\n") || line.contains("joe") || line.contains("s3cret"));
        // Path credentials become "***" segments, and the two lines of the message are joined by "
        // | ".
        assertTrue(line, line.contains("/live/***/***/42.ts | http://tv/player_api.php?username=***&password=***"));
        assertEquals(List.of(crash), previous);
    }

    @Test
    public void thePendingReportIsPostedAndDeletedOnlyOnceAccepted() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first post is answered 503 and the second 200, the MockResponse default.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse());
        // Port 0 picks a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(CrashReporter.URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/api/app/diag");
        try {
            Files.write(report.toPath(), "crash v1 report".getBytes("UTF-8"));
            CrashReporter.sendPending(app);
            RecordedRequest first = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", first.getMethod());
            assertEquals("crash v1 report", first.getBody().readUtf8());
            // The post runs off the test thread, so this real-time pause gives sendPending time to
            // finish with the 503 before the file is checked.
            Thread.sleep(500);
            assertTrue(report.exists());

            CrashReporter.sendPending(app);
            server.takeRequest(10, TimeUnit.SECONDS);
            // Polls up to 100 times 50 ms, five seconds, for the deletion that follows the
            // accepted post.
            for (int i = 0; i < 100 && report.exists(); i++) Thread.sleep(50);
            assertFalse(report.exists());
        } finally {
            // Cleared so the address override does not reach later tests.
            System.clearProperty(CrashReporter.URL_PROPERTY);
            server.shutdown();
        }
    }
}
