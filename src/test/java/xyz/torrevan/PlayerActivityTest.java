/*
 * Runs PlayerActivity under Robolectric against a local MockWebServer whose dispatcher turns
 * request paths into media built in memory: silent WAV audio, a VP9 WebM for VOD, and a live HLS
 * stream of fMP4 PCM segments. Each test puts items into PlayerActivity.pendingItems, launches
 * with extras, then drives keys and clicks while await advances the main looper on the fake clock,
 * and reads the OSD views, the requested paths and the finish result. The tests cover live
 * zapping, the channel panel and category loading, variants, format switches and fallback retries,
 * live modes, VOD seeking, next-episode cards, stats and decoder choice.
 */
package xyz.torrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/**
 * PlayerActivity's jobs, with media from a local server: a path holding "ok" serves a WAV (its
 * seconds follow "ok", one by default), a path in {@code bodies} serves that text, others 404.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The seconds are optional: "ok.ts" gives a one-second WAV and "ok30.ts" a thirty-second one;
     * find() matches anywhere in the path.
     */
    private static final Pattern OK = Pattern.compile("ok(\\d+)?");
    /**
     * Digits are required here, so "/vod/webm130" gives a 130-second WebM.
     */
    private static final Pattern WEBM = Pattern.compile("webm(\\d+)");
    /**
     * The panel hint shown when a category cannot be listed.
     */
    private static final String FAILED = "Não foi possível carregar esta categoria.";
    private MockWebServer server;
    /**
     * Written on the server's thread and read on the test thread, so every access locks the list.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();
    /**
     * Tests may change a body while the server is serving, as the live playlist test does.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * volatile so the dispatcher thread sees a flip at once.
     */
    private volatile boolean failing;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                // The query is dropped before matching, so "/vod/webm130?2" and "/vod/webm130?hd"
                // get the same WebM but stay apart in paths().
                String path = request.getPath().split("\\?")[0];
                Matcher ok = OK.matcher(path);
                Matcher webm = WEBM.matcher(path);
                // Checked first, so while failing is set every path, bodies included, gets a 404.
                if (failing) return new MockResponse().setResponseCode(404);
                // Exact bodies win over the media rules, so "/live/bad" serves plain text.
                if (bodies.containsKey(path)) return new MockResponse().setBody(bodies.get(path));
                if (path.endsWith("init.mp4")) return new MockResponse().setBody(new Buffer().write(pcmInit()));
                if (path.endsWith(".m4s")) {
                    // The digits between "s" and ".m4s" give the sequence, so "/hls/s100.m4s"
                    // serves segment 100.
                    int sequence = Integer.parseInt(path.replaceAll(".*/s(\\d+)\\.m4s", "$1"));
                    return new MockResponse().setBody(new Buffer().write(pcmSegment(sequence)));
                }
                if (webm.find()) return new MockResponse().setBody(new Buffer().write(webm(Integer.parseInt(webm.group(1)))));
                // Checked last, so "/live/u/p/ok2.m3u8" serves a two-second WAV despite its
                // extension, while "/live/u/p/1.ts" matches nothing and falls through to 404.
                if (ok.find()) {
                    return new MockResponse().setBody(new Buffer().write(wav(ok.group(1) == null ? 1 : Integer.parseInt(ok.group(1)))));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws IOException {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private List<String> paths() {
        List<String> out = new ArrayList<>();
        synchronized (requests) {
            // A copy taken under the lock, so callers can filter it while the server keeps adding.
            for (RecordedRequest r : requests) out.add(r.getPath());
        }
        return out;
    }

    /** A mono 8 kHz 8-bit PCM WAV of the given length. */
    static byte[] wav(int seconds) {
        // 8000 samples per second at one byte each; wav(1) is 44 + 8000 = 8044 bytes.
        int data = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header whose size field leaves out the first eight bytes, hence 36 +
        // data.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes()).putInt(data);
        // 128 is the midpoint of unsigned 8-bit samples, so the audio is silence.
        for (int i = 0; i < data; i++) b.put((byte) 128);
        return b.array();
    }

    /**
     * A WebM holding one 720p VP9 frame, seekable through one cue, that lasts the given seconds.
     * No decoder takes VP9 here, so its position follows the fake clock.
     */
    static byte[] webm(int seconds) {
        // The duration goes in as milliseconds in an eight-byte double, so webm(60) stores
        // 60000.0.
        byte[] info = el(0x1549A966, el(0x2AD7B1, 0x0F, 0x42, 0x40),
            el(0x4489, ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array()));
        byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, 1), el(0x86, "V_VP9"),
            el(0xE0, el(0xB0, 0x05, 0x00), el(0xBA, 0x02, 0xD0))));
        // A trial build of the cues with a zeroed eight-byte position gives their length; the real
        // position is also eight bytes, so the length does not change.
        int cuesLength = el(0x1C53BB6B, el(0xBB, el(0xB3, 0), el(0xB7, el(0xF7, 1), el(0xF1, new byte[8])))).length;
        // The cluster's offset inside the segment body, after info, tracks and cues.
        long clusterAt = info.length + tracks.length + cuesLength;
        byte[] cues = el(0x1C53BB6B, el(0xBB, el(0xB3, 0),
            el(0xB7, el(0xF7, 1), el(0xF1, ByteBuffer.allocate(8).putLong(clusterAt).array()))));
        byte[] cluster = el(0x1F43B675, el(0xE7, 0), el(0xA3, 0x81, 0, 0, 0x80, 0, 0, 0, 0));
        // id -1 joins the header element and the segment without wrapping them.
        return el(-1, el(0x1A45DFA3, el(0x4282, "webm")), el(0x18538067, info, tracks, cues, cluster));
    }

    /** An EBML element (id -1: the parts alone) with an eight-byte size. */
    private static byte[] el(int id, Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // Parts are joined in order: byte arrays and strings as their bytes, an Integer as its low
        // byte only.
        for (Object part : parts) {
            if (part instanceof byte[]) body.writeBytes((byte[]) part);
            else if (part instanceof String) body.writeBytes(((String) part).getBytes());
            else body.write((Integer) part);
        }
        if (id == -1) return body.toByteArray();
        // Writes the id big-endian without leading zero bytes, so 0xAE takes one byte and 0x4489
        // two.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) out.write(id >>> shift);
        }
        // Setting 0x01 in the top byte marks an eight-byte EBML size, leaving the lower seven
        // bytes for the length.
        out.writeBytes(ByteBuffer.allocate(8).putLong(body.size() | 0x0100000000000000L).array());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static JSONObject item(String title, String url) throws Exception {
        // The subtitle "sub " plus the title is what the OSD subtitle shows.
        return new JSONObject().put("title", title).put("url", url).put("subtitle", "sub " + title);
    }

    /**
     * Arguments alternate label and URL, as in "SD", url1, "HD", url2.
     */
    private static JSONObject variants(JSONObject item, String... labelsAndUrls) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < labelsAndUrls.length; i += 2) {
            list.put(new JSONObject().put("label", labelsAndUrls[i]).put("url", labelsAndUrls[i + 1]));
        }
        return item.put("variants", list);
    }

    /**
     * Series meta with a season number, which the next-episode card compares.
     */
    private static JSONObject episode(String title, String url, int season) throws Exception {
        return item(title, url).put("meta", new JSONObject().put("kind", "series")
            .put("series", new JSONObject().put("season", season)));
    }

    private PlayerActivity launch(JSONArray items, Intent extras) {
        // Items go through the static field, as LpPlugin passes them, not through the Intent.
        PlayerActivity.pendingItems = items.toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtras(extras);
        // setup() runs create, start and resume; controller is kept for stop() to tear down.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private PlayerActivity live(JSONArray items) {
        return launch(items, new Intent().putExtra(PlayerActivity.EXTRA_LIVE, true));
    }

    /** Runs the main looper on the fake clock until the condition holds or fakeMs have passed. */
    private static boolean await(BooleanSupplier condition, long fakeMs) throws InterruptedException {
        // Each step advances 10 ms of fake time; the short real sleep lets the server and loader
        // threads work between steps.
        for (long t = 0; t < fakeMs; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(1);
        }
        // One last check after the budget, so a condition met on the final step still counts.
        return condition.getAsBoolean();
    }

    private static void press(PlayerActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Runs the work the key posted before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Player player(PlayerActivity a) {
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean ready(PlayerActivity a) {
        return player(a).getPlaybackState() == Player.STATE_READY;
    }

    /** Reached READY: a one-second WAV plays through at once here, so ENDED counts too. */
    private static boolean played(PlayerActivity a) {
        return ready(a) || player(a).getPlaybackState() == Player.STATE_ENDED;
    }

    /**
     * Fails unless the activity is finishing, then returns the result's extras.
     */
    private static Bundle result(PlayerActivity a) {
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent().getExtras();
    }

    private static void click(ListView list, int position) {
        // Fires the list's item listener as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveListShowsOsdZapsWithWrapAndReturnsIndex() throws Exception {
        PlayerActivity a = live(new JSONArray().put(item("Um", url("/live/u/p/ok.ts")))
            .put(item("Dois", url("/d.ts")))
            .put(variants(item("Três", url("/t.ts")), "SD", url("/t-sd.ts"), "HD", url("/t-hd.ts"))));
        // Live titles are numbered from 1, so index 0 shows "1  Um".
        assertEquals("1  Um", text(a, R.id.osd_title));
        assertEquals("sub Um", text(a, R.id.osd_subtitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_dot).getVisibility());
        assertTrue(await(() -> played(a), 5000));

        // CHANNEL_DOWN from the first channel wraps to the last.
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("3  Três", text(a, R.id.osd_title));
        // A channel with variants starts on its first variant, so "/t-sd.ts" is fetched and the
        // item's own "/t.ts" never is.
        assertTrue(await(() -> paths().contains("/t-sd.ts"), 5000));
        assertFalse(paths().contains("/t.ts"));
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("1  Um", text(a, R.id.osd_title));
        // From "Um" up to "Dois", so Back returns index 1.
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, result(a).getInt(PlayerActivity.EXTRA_INDEX));
    }

    @Test
    public void channelListAndCategoriesFromGroups() throws Exception {
        JSONArray sports = new JSONArray().put(item("Esporte 1", url("/live/u/p/ok9.ts")));
        JSONObject browse = new JSONObject()
            .put("categories", new JSONArray().put(new JSONObject().put("id", "news").put("name", "Notícias"))
                .put(new JSONObject().put("id", "sports").put("name", "Esportes"))
                .put(new JSONObject().put("id", "empty").put("name", "Vazia")))
            .put("groups", new JSONObject().put("sports", sports))
            .put("categoryId", "news");
        // Browse data goes through its static field like the items.
        PlayerActivity.pendingBrowse = browse.toString();
        PlayerActivity a = live(new JSONArray().put(item("A", url("/a.ts"))).put(item("B", url("/b.ts"))));
        View panel = a.findViewById(R.id.channel_panel);
        ListView list = a.findViewById(R.id.channel_list);

        // DPAD_CENTER opens the channel panel on the category named by categoryId.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Notícias", text(a, R.id.panel_title));
        click(list, 1);
        assertEquals(View.GONE, panel.getVisibility());
        // Picking row 1 plays B and closes the panel.
        assertEquals("2  B", text(a, R.id.osd_title));

        press(a, KeyEvent.KEYCODE_GUIDE);
        // LEFT in the panel steps out to the category list, which holds all three categories.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Categorias", text(a, R.id.panel_title));
        assertEquals(3, list.getAdapter().getCount());
        // "Vazia" has no group and browse has neither apiUrl nor direct, so its load fails with
        // the hint.
        click(list, 2);
        assertEquals(FAILED, text(a, R.id.panel_hint));
        click(list, 1);
        assertEquals("Esportes", text(a, R.id.panel_title));
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertEquals("1  Esporte 1", text(a, R.id.osd_title));
        assertTrue(await(() -> played(a), 5000));

        press(a, KeyEvent.KEYCODE_BACK);
        Bundle result = result(a);
        // Index 0 counts within the Esportes list, not the launch items, and the item itself comes
        // back as JSON.
        assertEquals(0, result.getInt(PlayerActivity.EXTRA_INDEX));
        assertEquals("Esporte 1", new JSONObject(result.getString(PlayerActivity.EXTRA_CURRENT_ITEM)).getString("title"));
    }

    /**
     * Sets one category with id "c 1", opens the panel, steps out to the categories and picks it,
     * which starts the category load.
     */
    private PlayerActivity openCategories(JSONObject browse) throws Exception {
        browse.put("categories", new JSONArray().put(new JSONObject().put("id", "c 1").put("name", "Filmes")));
        PlayerActivity.pendingBrowse = browse.toString();
        PlayerActivity a = live(new JSONArray().put(item("A", url("/a.ts"))));
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        click(a.findViewById(R.id.channel_list), 0);
        return a;
    }

    @Test
    public void categoryLoadsFromTheAppApi() throws Exception {
        bodies.put("/api/live-groups", new JSONObject().put("items", new JSONArray()
            .put(item("Filme 1", url("/f1.ts"))).put(item("Filme 2", url("/f2.ts")))).toString());
        PlayerActivity a = openCategories(new JSONObject().put("apiUrl", url("/api")).put("token", "tk").put("adult", true));
        assertTrue(await(() -> "Filmes".equals(text(a, R.id.panel_title)), 5000));
        assertEquals(2, ((ListView) a.findViewById(R.id.channel_list)).getAdapter().getCount());
        RecordedRequest request = requests.stream().filter(r -> r.getPath().startsWith("/api/")).findFirst().get();
        // The space in the id is percent-encoded; quality is auto and saver 0 as no data saver
        // extra was given.
        assertEquals("/api/live-groups?category=c%201&quality=auto&saver=0", request.getPath());
        assertEquals("Bearer tk", request.getHeader("Authorization"));
        // adult true in browse becomes the header value "1".
        assertEquals("1", request.getHeader("X-Adult"));
    }

    @Test
    public void categoryLoadsFromAnXtreamServerWithoutAdultStreams() throws Exception {
        // The query is dropped when matching, so this body answers the get_live_streams call.
        bodies.put("/x/player_api.php", new JSONArray()
            .put(new JSONObject().put("stream_id", "7").put("name", "Sete").put("is_adult", "0"))
            .put(new JSONObject().put("stream_id", "8").put("name", "Adulto").put("is_adult", "1")).toString());
        PlayerActivity a = openCategories(new JSONObject().put("direct", new JSONObject()
            .put("base", url("/x")).put("username", "u").put("password", "p").put("liveFormat", "ts")));
        assertTrue(await(() -> "Filmes".equals(text(a, R.id.panel_title)), 5000));
        ListView list = a.findViewById(R.id.channel_list);
        // The stream with is_adult "1" is left out of the list.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(paths().contains("/x/player_api.php?username=u&password=p&action=get_live_streams&category_id=c%201"));
        click(list, 0);
        assertEquals("1  Sete", text(a, R.id.osd_title));
        // The stream URL is built from base, username, password, stream_id and liveFormat, here
        // "/x/live/u/p/7.ts".
        assertTrue(await(() -> paths().contains("/x/live/u/p/7.ts"), 5000));
    }

    @Test
    public void failedCategoryLoadShowsTheHint() throws Exception {
        PlayerActivity a = openCategories(new JSONObject().put("apiUrl", url("/api")).put("token", "tk"));
        // No body is set for "/api/live-groups", so the load gets a 404.
        assertTrue(await(() -> FAILED.equals(text(a, R.id.panel_hint)), 5000));
    }

    @Test
    public void variantsWrapCarryToTheNextChannelAndReturnTheLabel() throws Exception {
        PlayerActivity a = live(new JSONArray()
            .put(variants(item("A", url("/a.ts")), "SD", url("/a-sd.ts"), "HD", url("/a-hd.ts"), "FHD", url("/a-fhd.ts")))
            .put(variants(item("B", url("/b.ts")), "SD", url("/b-sd.ts"), "FHD", url("/b-fhd.ts"))));
        TextView quality = a.findViewById(R.id.osd_quality);
        // The selected variant is bracketed; the arrows frame the labels LEFT and RIGHT step
        // through.
        assertEquals("◀  [SD]  HD  FHD  ▶", quality.getText().toString());
        // LEFT from the first label wraps to the last.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("◀  SD  HD  [FHD]  ▶", quality.getText().toString());
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT wraps back to SD, then a click on the line steps to HD.
        quality.performClick();
        assertEquals("◀  SD  [HD]  FHD  ▶", quality.getText().toString());
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // HD to SD to FHD, then CHANNEL_UP to B, where FHD is still chosen by its label though it
        // sits second there.
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("◀  SD  [FHD]  ▶", quality.getText().toString());
        assertTrue(await(() -> paths().contains("/b-fhd.ts"), 5000));
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("FHD", result(a).getString(PlayerActivity.EXTRA_VARIANT_LABEL));
    }

    @Test
    public void formatToggleIsReportedOnceTheNewUrlPlays() throws Exception {
        // MENU swaps the current URL's .m3u8 for .ts and keeps the query.
        PlayerActivity a = live(new JSONArray().put(item("A", url("/live/u/p/ok.m3u8?t=1"))));
        press(a, KeyEvent.KEYCODE_MENU);
        assertTrue(await(() -> played(a), 5000));
        assertEquals("/live/u/p/ok.ts?t=1", paths().get(paths().size() - 1));
        press(a, KeyEvent.KEYCODE_BACK);
        // The from and to URLs are reported once the .ts URL has played.
        JSONObject fix = new JSONArray(result(a).getString(PlayerActivity.EXTRA_FORMAT_FIXES)).getJSONObject(0);
        assertEquals(url("/live/u/p/ok.m3u8?t=1"), fix.getString("from"));
        assertEquals(url("/live/u/p/ok.ts?t=1"), fix.getString("to"));
    }

    @Test
    public void modePanelAppliesTheChosenModeWithANewPlayer() throws Exception {
        PlayerActivity a = live(new JSONArray().put(item("A", url("/live/u/p/ok.ts"))));
        ViewGroup content = a.findViewById(android.R.id.content);
        // The mode panel is the last child added to the content view.
        View panel = content.getChildAt(content.getChildCount() - 1);
        Player first = player(a);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // DPAD_CENTER without moving the selection closes the panel and keeps the same player.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, panel.getVisibility());
        assertSame(first, player(a));

        // The mode button opens the same panel; two UP presses reach another mode, and applying it
        // builds a new player.
        a.findViewById(R.id.mode_btn).performClick();
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotSame(first, player(a));
        assertEquals("Transmissão: Estável · 1 min de buffer", ShadowToast.getTextOfLatestToast());
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("stable", result(a).getString(PlayerActivity.EXTRA_LIVE_MODE));
    }

    @Test
    public void fallbackChainTriesTheOtherFormatThenOtherQualities() throws Exception {
        // SD's URLs have no "ok" and 404, while HD serves a two-second WAV under both ".m3u8" and
        // ".ts".
        PlayerActivity a = live(new JSONArray().put(variants(item("A", url("/a.ts")),
            "SD", url("/live/u/p/1.m3u8"), "HD", url("/live/u/p/ok2.m3u8"))));
        TextView error = a.findViewById(R.id.error);
        // A quality is retried in the other format before the next quality is tried.
        assertTrue(await(() -> error.getText().toString().equals("Não abriu em SD · HLS. Tentando SD · TS…"), 20000));
        assertTrue(await(() -> played(a), 30000));
        List<String> tried = paths();
        tried.removeIf(p -> !p.startsWith("/live/"));
        // Duplicates from retries are dropped while first-request order is kept: SD HLS, SD TS, HD
        // HLS, HD TS.
        assertEquals(List.of("/live/u/p/1.m3u8", "/live/u/p/1.ts", "/live/u/p/ok2.m3u8", "/live/u/p/ok2.ts"),
            new ArrayList<>(new java.util.LinkedHashSet<>(tried)));
        // HD is now marked, being the variant that plays.
        assertEquals("◀  SD  [HD]  ▶", text(a, R.id.osd_quality));
    }

    @Test
    public void exhaustedChainReplaysTheUrlThatPlayed() throws Exception {
        PlayerActivity a = live(new JSONArray().put(item("A", url("/live/u/p/ok.ts"))));
        assertTrue(await(() -> played(a), 5000));
        // From here every request 404s, so nothing can load after the stop.
        failing = true;
        player(a).stop();
        TextView error = a.findViewById(R.id.error);
        assertTrue(await(() -> error.getText().toString().equals("Sem sinal em nenhuma qualidade. Tentando de novo…"), 60000));
        failing = false;
        // Once the server answers again, the URL that played before plays again.
        assertTrue(await(() -> played(a), 10000));
    }

    @Test
    public void nothingLeftToTryShowsTheErrorAndNoFormatFix() throws Exception {
        // A single TS URL with no variants, and it 404s.
        PlayerActivity a = live(new JSONArray().put(item("A", url("/live/u/p/1.ts"))));
        TextView error = a.findViewById(R.id.error);
        assertTrue(await(() -> error.getText().toString().startsWith("O servidor recusou o vídeo"), 60000));
        assertEquals(View.VISIBLE, error.getVisibility());
        press(a, KeyEvent.KEYCODE_BACK);
        // No switched format ever played, so no fix is reported.
        assertFalse(result(a).containsKey(PlayerActivity.EXTRA_FORMAT_FIXES));
    }

    @Test
    public void aReconnectDueWhileStoppedWaitsForTheReturn() throws Exception {
        // The server answers with text that is not media, so the player fails to open it.
        bodies.put("/live/bad", "not a stream");
        PlayerActivity a = live(new JSONArray().put(item("A", url("/live/bad"))));
        assertTrue(await(() -> player(a).getPlayerError() != null, 5000));
        controller.pause().stop();
        // The request count taken while stopped; five seconds of fake time must add none.
        int asked = paths().size();
        await(() -> false, 5000);
        assertEquals(asked, paths().size());
        controller.start().resume();
        // After start and resume the pending reconnect runs.
        assertTrue(await(() -> paths().size() > asked, 5000));
    }

    /** A live HLS playlist of three one-second fMP4 PCM segments from the given sequence number. */
    private static String livePlaylist(int sequence) {
        // Three one-second entries from the given sequence; the init segment named by EXT-X-MAP
        // resolves against the playlist URL to "/hls/init.mp4".
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:10\n"
            + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        // livePlaylist(100), for instance, lists s100.m4s to s102.m4s.
        for (int i = sequence; i < sequence + 3; i++) playlist.append("#EXTINF:1.0,\ns").append(i).append(".m4s\n");
        return playlist.toString();
    }

    /** The fMP4 init segment of one 8 kHz mono 16-bit PCM ("sowt") track. */
    private static byte[] pcmInit() {
        byte[] matrix = ByteBuffer.allocate(36).putInt(0x10000).putInt(16, 0x10000).putInt(32, 0x40000000).array();
        byte[] stsd = box("stsd", 0, 1, box("sowt", new byte[6], (short) 1, new byte[8], (short) 1, (short) 16,
            new byte[4], 8000 << 16));
        byte[] stbl = box("stbl", stsd, box("stts", 0, 0), box("stsc", 0, 0), box("stsz", 0, 0, 0), box("stco", 0, 0));
        byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 8000, 0, (short) 0x55C4, (short) 0),
            box("hdlr", 0, 0, "soun", new byte[12], "sound\0"), box("minf", box("smhd", 0, 0), stbl));
        byte[] trak = box("trak", box("tkhd", 7, 0, 0, 1, 0, 0, new byte[8], new byte[8], matrix, 0, 0), mdia);
        return box("", box("ftyp", "iso6", 0, "iso6"), box("moov",
            box("mvhd", 0, 0, 0, 1000, 0, 0x10000, (short) 0x100, new byte[10], matrix, new byte[24], 2),
            trak, box("mvex", box("trex", 0, 1, 1, 0, 0, 0))));
    }

    /** Media segment n: one second of silence at n seconds. */
    private static byte[] pcmSegment(int n) {
        // The size box() gives this moof: mfhd 16, tfhd 16, tfdt 16, trun 28, so traf is 8 + 76 =
        // 84 less the shared header, 68, and moof 8 + 16 + 68 = 92.
        int moofSize = 92;
        // tfdt's n * 8000 puts segment 2 at 16000, two seconds at 8000 per second; trun's data
        // offset 92 + 8 skips the moof and the mdat header to reach the samples.
        byte[] moof = box("moof", box("mfhd", 0, n + 1), box("traf", box("tfhd", 0x20000, 1), box("tfdt", 0, n * 8000),
            box("trun", 0x301, 1, moofSize + 8, 8000, 16000)));
        // 16000 zero bytes hold 8000 two-byte samples, one second at 8 kHz.
        return box("", moof, box("mdat", new byte[16000]));
    }

    /** An MP4 box of the parts (an int is four bytes, a short two); type "" gives the parts alone. */
    private static byte[] box(String type, Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // ByteBuffer writes big-endian by default, so an Integer takes four bytes and a Short two
        // in network order.
        for (Object part : parts) {
            if (part instanceof byte[]) out.writeBytes((byte[]) part);
            else if (part instanceof String) out.writeBytes(((String) part).getBytes());
            else if (part instanceof Short) out.writeBytes(ByteBuffer.allocate(2).putShort((Short) part).array());
            else out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) part).array());
        }
        // An empty type returns the parts unwrapped, used to join top-level boxes.
        if (type.isEmpty()) return out.toByteArray();
        // The size counts the eight-byte header, so a box with four bytes of parts is twelve bytes
        // long.
        return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes()).put(out.toByteArray()).array();
    }

    @Test
    public void fallingBehindTheLiveWindowRejoinsTheLiveEdgeWithoutARetry() throws Exception {
        bodies.put("/hls/live.m3u8", livePlaylist(0));
        PlayerActivity a = live(new JSONArray().put(item("A", url("/hls/live.m3u8"))));
        List<Integer> errors = new ArrayList<>();
        // Collects every error code so the test can require exactly one.
        player(a).addListener(new Player.Listener() {
            @Override
            public void onPlayerError(androidx.media3.common.PlaybackException error) {
                errors.add(error.errorCode);
            }
        });
        // A request for s2 shows the player has reached the end of the first window.
        assertTrue(await(() -> paths().contains("/hls/s2.m4s"), 5000));
        // The playlist now starts at 100, far past the segments the player holds, which leaves it
        // behind the live window.
        bodies.put("/hls/live.m3u8", livePlaylist(100));
        assertTrue(await(() -> !errors.isEmpty(), 20000));
        // Exactly one error, and of the behind-live-window kind.
        assertEquals(List.of(androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), errors);
        assertTrue(await(() -> paths().contains("/hls/s100.m4s"), 10000));
        TextView error = a.findViewById(R.id.error);
        // Rejoining the live edge shows no error view; this await must run out, spending five
        // seconds.
        assertFalse(await(() -> error.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void vodResumesSeeksAndReturnsThePosition() throws Exception {
        // A 60-second WebM with a start at 5 s; no EXTRA_LIVE means VOD.
        PlayerActivity a = launch(new JSONArray().put(item("Filme", url("/vod/webm60"))),
            new Intent().putExtra(PlayerActivity.EXTRA_START_SEC, 5.0));
        PlayerView view = a.findViewById(R.id.player_view);
        // VOD hides the live dot and shows the title without a number.
        assertEquals(View.GONE, a.findViewById(R.id.live_dot).getVisibility());
        assertEquals("Filme", text(a, R.id.osd_title));
        assertTrue(await(() -> ready(a), 5000));
        // Within a second of the 5 s start.
        assertEquals(5000, player(a).getCurrentPosition(), 1000);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // DPAD_CENTER shows the controller, which hides itself within ten seconds of fake time.
        assertTrue(await(view::isControllerFullyVisible, 1000));
        assertTrue(await(() -> !view.isControllerFullyVisible(), 10000));
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // LEFT while the controller is hidden steps back and shows it; from about 5 s the step
        // ends at 0.
        assertEquals(0, player(a).getCurrentPosition(), 500);
        assertTrue(view.isControllerFullyVisible());
        // 10 s, 30 s held, then 10 s that stops 1 s short of the end.
        for (int repeat = 0; repeat < 3; repeat++) {
            assertTrue(await(() -> !view.isControllerFullyVisible(), 10000));
            long before = player(a).getCurrentPosition();
            // The last argument is the repeat count, 0 for a fresh press and 1 for a held key, so
            // the presses alternate a 10 s and a 30 s step.
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat % 2));
            // Math.min caps the expected position at 59 s, one second before the 60-second end.
            assertEquals(Math.min(before + (repeat % 2 == 0 ? 10000 : 30000), 59000), player(a).getCurrentPosition(), 1000);
        }

        assertTrue(await(view::isControllerFullyVisible, 1000));
        // The first Back only hides the controller.
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        assertFalse(view.isControllerFullyVisible());
        press(a, KeyEvent.KEYCODE_BACK);
        Bundle result = result(a);
        // The position is near the end and the duration is the WebM's 60 s.
        assertEquals(59.5, result.getDouble(PlayerActivity.EXTRA_POSITION_SEC), 0.5);
        assertEquals(60, result.getDouble(PlayerActivity.EXTRA_DURATION_SEC), 0.1);
    }

    private PlayerActivity series(JSONArray items) throws Exception {
        // Credits start 90 s before the end.
        PlayerActivity a = launch(items, new Intent().putExtra(PlayerActivity.EXTRA_CREDITS_SEC, 90.0));
        assertTrue(await(() -> ready(a), 5000));
        // 100 s into a 130-second episode is 30 s from the end, inside the 90-second credits, so
        // the next card appears.
        player(a).seekTo(100000);
        assertTrue(await(() -> a.findViewById(R.id.next_card).getVisibility() == View.VISIBLE, 5000));
        return a;
    }

    @Test
    public void nextEpisodeCardPlaysTheNextAndLearnsTheCredits() throws Exception {
        PlayerActivity a = series(new JSONArray().put(episode("E1", url("/vod/webm130"), 1))
            .put(episode("E2", url("/vod/webm130?2"), 2)));
        // E2 is in season 2, so the card announces the next season.
        assertTrue(text(a, R.id.next_eyebrow).startsWith("PRÓXIMA TEMPORADA EM "));
        assertEquals("E2", text(a, R.id.next_title));
        // DPAD_CENTER on the card starts E2 at once.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, a.findViewById(R.id.next_card).getVisibility());
        assertEquals("E2", text(a, R.id.osd_title));
        ((PlayerView) a.findViewById(R.id.player_view)).hideController();
        // The controller was hidden above, so this Back finishes instead of hiding it.
        press(a, KeyEvent.KEYCODE_BACK);
        Bundle result = result(a);
        assertEquals(1, result.getInt(PlayerActivity.EXTRA_INDEX));
        double credits = result.getDouble(PlayerActivity.EXTRA_CREDITS_SEC);
        // The returned credits differ from the 90 s given and fall between 40 and 90.
        assertTrue(String.valueOf(credits), credits > 40 && credits < 90);
    }

    @Test
    public void cancelDismissesTheCardForThisEpisode() throws Exception {
        PlayerActivity a = series(new JSONArray().put(episode("E1", url("/vod/webm130"), 1))
            .put(episode("E2", url("/vod/webm130?2"), 1)));
        // Same season, so the card names the next episode.
        assertTrue(text(a, R.id.next_eyebrow).startsWith("PRÓXIMO EPISÓDIO EM "));
        a.findViewById(R.id.next_cancel).performClick();
        // Two seconds of fake time, after which E1 must still be playing with the card hidden.
        await(() -> false, 2000);
        assertEquals(View.GONE, a.findViewById(R.id.next_card).getVisibility());
        assertEquals("E1", text(a, R.id.osd_title));
    }

    @Test
    public void switchingQualityKeepsThePlaceAndTheNextEpisodeCard() throws Exception {
        PlayerActivity a = series(new JSONArray().put(variants(episode("E1", url("/vod/webm130"), 1),
            "SD", url("/vod/webm130?sd"), "HD", url("/vod/webm130?hd"))).put(episode("E2", url("/vod/webm130?2"), 1)));
        // Clicking the quality line switches E1 to HD, and the card hides during the switch.
        a.findViewById(R.id.osd_quality).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.next_card).getVisibility());
        assertTrue(await(() -> a.findViewById(R.id.next_card).getVisibility() == View.VISIBLE, 5000));
        assertTrue(paths().contains("/vod/webm130?hd"));
        // The switch keeps the place, at or past 100 s.
        assertTrue(player(a).getCurrentPosition() >= 100000);
    }

    @Test
    public void theEndOfAnEpisodeAdvancesAndTheEndOfAMovieStops() throws Exception {
        // One-second WAV episodes reach their end quickly.
        PlayerActivity a = launch(new JSONArray().put(episode("E1", url("/vod/ok.wav"), 1))
            .put(episode("E2", url("/vod/ok.wav?2"), 1)), new Intent());
        assertTrue(await(() -> "E2".equals(text(a, R.id.osd_title)), 10000));
        // Torn down before the second launch, which overwrites controller.
        controller.pause().stop().destroy();

        PlayerActivity movie = launch(new JSONArray().put(item("M1", url("/vod/ok.wav")))
            .put(item("M2", url("/vod/ok.wav?2"))), new Intent());
        // A movie stops at its end and stays on M1.
        assertTrue(await(() -> player(movie).getPlaybackState() == Player.STATE_ENDED, 10000));
        assertEquals("M1", text(movie, R.id.osd_title));
    }

    @Test
    public void statsShowFormatSpeedAndBufferInTheAccentColour() throws Exception {
        // Thirty seconds of audio, long enough for the stats to sample.
        PlayerActivity a = launch(new JSONArray().put(item("A", url("/live/u/p/ok30.ts"))), new Intent()
            .putExtra(PlayerActivity.EXTRA_LIVE, true).putExtra(PlayerActivity.EXTRA_SHOW_STATS, true)
            .putExtra(PlayerActivity.EXTRA_ACCENT, "#2E7DFF"));
        assertTrue(await(() -> played(a), 5000));
        // Two and a half seconds of fake time for the stats to fill in.
        await(() -> false, 2500);
        // The speed uses a decimal comma, as in "TS · 1,2 Mb/s · buffer 8 s".
        assertTrue(text(a, R.id.stats_text), text(a, R.id.stats_text).matches("TS · \\d+,\\d Mb/s · buffer \\d+ s"));
        // "#2E7DFF" parsed with full alpha is 0xFF2E7DFF.
        assertEquals(0xFF2E7DFF, ((TextView) a.findViewById(R.id.osd_quality)).getCurrentTextColor());
        assertEquals(0xFF2E7DFF, ((android.widget.ProgressBar) a.findViewById(R.id.stats_buffer)).getProgressTintList().getDefaultColor());
        a.findViewById(R.id.stats_panel).performClick();
        // Clicking the stats panel changes the format in use, so its first word reads HLS.
        assertEquals("HLS", text(a, R.id.stats_text).split(" ")[0]);
    }

    @Test
    public void unshownVideoWarnsWithItsCodec() throws Exception {
        // Not live; the WebM's VP9 track has no decoder here, so the warning names its 720p size
        // and codec.
        PlayerActivity a = launch(new JSONArray().put(item("Filme", url("/vod/webm60"))), new Intent());
        TextView error = a.findViewById(R.id.error);
        assertTrue(await(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertTrue(error.getText().toString(), error.getText().toString().startsWith(
            "Este aparelho não consegue mostrar o vídeo deste conteúdo (720p · VP9). Só o áudio está tocando."));
    }

    @Test
    public void heavyCodecsGetHardwareDecodersFirst() throws Exception {
        // HEVC and AVC each get a software-only decoder and a hardware vendor decoder.
        for (String mime : new String[]{"video/hevc", "video/avc"}) {
            // "video/hevc".substring(6) is "hevc".
            String codec = mime.substring(6);
            addDecoder("c2.android." + codec + ".decoder", mime, false);
            addDecoder("c2.vendor." + codec + ".decoder", mime, true);
        }
        try {
            PlayerActivity a = live(new JSONArray().put(item("A", url("/live/u/p/ok.ts"))));
            ExoPlayer exo = (ExoPlayer) player(a);
            MediaCodecSelector selector = null;
            for (int i = 0; i < exo.getRendererCount(); i++) {
                if (exo.getRenderer(i) instanceof MediaCodecVideoRenderer) {
                    // The selector is a private field of MediaCodecRenderer, read by reflection
                    // from the video renderer.
                    Field field = MediaCodecRenderer.class.getDeclaredField("mediaCodecSelector");
                    field.setAccessible(true);
                    selector = (MediaCodecSelector) field.get(exo.getRenderer(i));
                }
            }
            List<MediaCodecInfo> hevc = selector.getDecoderInfos("video/hevc", false, false);
            // For HEVC only the hardware decoder is offered.
            assertEquals(1, hevc.size());
            assertEquals("c2.vendor.hevc.decoder", hevc.get(0).name);
            // AVC keeps both decoders.
            assertEquals(2, selector.getDecoderInfos("video/avc", false, false).size());
        } finally {
            // MediaCodecUtil caches decoder lists statically; clearing it keeps the added decoders
            // out of later tests.
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    private static void addDecoder(String name, String mime, boolean hardware) {
        // Software-only decoders are neither hardware-accelerated nor vendor; hardware ones are
        // both.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setIsSoftwareOnly(!hardware).setIsHardwareAccelerated(hardware).setIsVendor(hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(android.media.MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[]{0x7f420888}).build())
            .build());
    }

    @Test
    public void brokenItemsFinishAtOnceWithOnlyTheIndex() {
        // An empty item list with an index extra of 3.
        PlayerActivity a = launch(new JSONArray(), new Intent().putExtra(PlayerActivity.EXTRA_INDEX, 3));
        Bundle result = result(a);
        // Only the index comes back, echoed from the launch extra.
        assertEquals(1, result.size());
        assertEquals(3, result.getInt(PlayerActivity.EXTRA_INDEX));
    }
}
