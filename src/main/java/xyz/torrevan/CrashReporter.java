/*
 * Records the stack trace of an uncaught exception to a file in the app's files directory and
 * later posts that file to a diagnostics endpoint. install wraps the existing default handler: the
 * new handler builds a one-line report with the app version, device, SDK level and thread name,
 * masks credentials, truncates it, saves it and then passes the crash on to the previous handler.
 * sendPending hands an existing file to sendPendingFile on a new thread, which deletes it only
 * after a 2xx reply, so a failed upload is retried on a later call.
 */
package xyz.torrevan;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Grava o stack trace de qualquer crash não capturado e o envia para
 * <code>/api/app/diag</code> quando {@link #sendPending(Context)} é chamado.
 * <p>
 * Credenciais são mascaradas antes de gravar o relatório.
 */
final class CrashReporter {
    private static final String DIAG_URL = "https://diag.example/api/app/diag";
    /** System property that points the report at another server (runs and tests on this machine). */
    static final String URL_PROPERTY = "torrevan.diag.url";
    private static final String FILE = "last-crash.txt";
    /**
     * Makes repeated install calls no-ops, so the handler is chained only once.
     */
    private static boolean installed = false;

    private CrashReporter() {}

    /** Encadeia o handler padrão. */
    public static void install(final Context ctx) {
        if (installed) {
            return;
        }
        installed = true;
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The report is written before delegating, because the previous handler may end the
        // process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                String body = "crash v" + version(app) + " "
                        + Build.MANUFACTURER + " " + Build.MODEL
                        + " sdk" + Build.VERSION.SDK_INT + " thread=" + t.getName() + " "
                        + clean(trace);
                // Truncation happens after clean, so masking sees the whole trace; the limit
                // counts UTF-16 characters, so the UTF-8 file can exceed 3800 bytes.
                if (body.length() > 3800) {
                    body = body.substring(0, 3800);
                }
                try (OutputStream os = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {}
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        });
    }

    /** Envia o crash pendente numa thread separada. */
    public static void sendPending(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        final File f = new File(app.getFilesDir(), FILE);
        if (!f.exists()) {
            return;
        }
        new Thread(() -> sendPendingFile(f)).start();
    }

    static void sendPendingFile(final File f) {
        HttpURLConnection c = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = new FileInputStream(f)) {
                byte[] b = new byte[4096];
                int r;
                while ((r = is.read(b)) > 0) {
                    baos.write(b, 0, r);
                }
            }
            byte[] bytes = baos.toByteArray();
            // The system property, when set, replaces DIAG_URL as the upload target.
            c = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DIAG_URL))
                    .openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(bytes);
            }
            int code = c.getResponseCode();
            // A non-2xx code or any exception keeps the file for the next sendPending; a new crash
            // overwrites it.
            if (code >= 200 && code < 300) {
                f.delete(); // so apaga após confirmação de entrega
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Mascara credenciais em parâmetros e caminhos de mídia e junta as linhas. */
    private static String clean(final String s) {
        return s.replaceAll("(?i)(password=)[^&\\s]+", "$1***")
                .replaceAll("(?i)(username=)[^&\\s]+", "$1***")
                .replaceAll("(/(?:live|movie|series)/)[^/\\s]+/[^/\\s]+/", "$1***/***/")
                .replaceAll("[\\r\\n\\t]+", " | ");
    }

    private static String version(Context c) {
        // Any lookup failure yields "?" so building the report cannot throw here.
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
