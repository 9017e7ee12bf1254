package xyz.torrevan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player em tela cheia para canais ao vivo e VOD, com lista de canais, categorias,
 * cadeia de formatos/qualidades alternativas e cartão de próximo episódio.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Default agent for media requests; buildDataSource uses it only when the item's or variant's
     * headers carry no User-Agent entry of their own.
     */
    private static final String USER_AGENT = "LP/1.0 (Android)";

    // Itens e catálogo entregues pelo app. Estáticos para não passar dados grandes no
    // Intent; lidos e limpos em onCreate.
    static String pendingItems;
    static String pendingBrowse;

    /**
     * Result extra with the raw JSON of the playing item, returned only after a pick from another
     * category replaced the playing list.
     */
    public static final String EXTRA_CURRENT_ITEM = "currentItem";

    private PlayerView playerView;
    private View osd;
    private TextView osdTitle;
    private TextView osdSubtitle;
    private TextView errorView;
    private View loading;
    private View backButton;
    private View topActions;
    private View channelPanel;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;
    private TextView panelTitle;
    private TextView panelHint;
    private TextView panelCats;
    private TextView qualityView;

    private ExoPlayer player;
    /**
     * Set once in onCreate from EXTRA_LIVE; it selects buffer sizes, the live watchdogs, the
     * fallback chain and the key map, so all of them assume it never changes afterwards.
     */
    private boolean live;
    /**
     * Position in items of what plays; onCreate clamps it into range, and zap, switchTo,
     * chooseChannel, playNextEpisode and the series auto-advance move it.
     */
    private int index;
    /**
     * Label of the variant playCurrent last played, returned as EXTRA_VARIANT_LABEL; it stays null
     * while every item played has a single source.
     */
    private String currentLabel;
    // Persiste a ESCOLHA do usuário entre canais: ao entrar em outro canal, prefere a
    // qualidade que ele já escolheu.
    private String preferredLabel;
    private boolean dataSaver;
    /**
     * One-shot seek target that playCurrent applies and then zeroes; filled from EXTRA_START_SEC
     * for VOD and by switchVariant to keep the place in another quality.
     */
    private long startPositionMs;
    // Set from onStop to onStart. A reconnect or fallback that fires then plays at onStart.
    private boolean stopped;
    /**
     * Records that playCurrent was requested while stopped, so onStart runs it instead of a plain
     * resume.
     */
    private boolean playOnStart;
    /**
     * True once chooseChannel replaced items with a browsed category's list; finishWithResult then
     * also returns the raw item.
     */
    private boolean listChanged;

    /**
     * Used for the player's seek increments and for one D-pad press in VOD; a held key jumps 30 s
     * instead.
     */
    private static final int SEEK_STEP_MS = 10000;

    private final List<Item> items = new ArrayList<>();
    /**
     * Every URL that a format toggle or chain attempt moved from or to.
     */
    private final Set<String> swapTried = new HashSet<>();
    /**
     * Format swaps that reached READY, stored as objects with from and to, and returned as
     * EXTRA_FORMAT_FIXES when non-empty.
     */
    private final org.json.JSONArray formatFixes = new org.json.JSONArray();
    /**
     * Quick live reconnects used since the last READY or switch; onPlayerError allows
     * MAX_LIVE_RETRIES of them before the chain.
     */
    private int retries;
    /**
     * URL pair of a format swap in flight; the READY handler turns it into a formatFixes entry and
     * clears both, and chainFailed clears them when it falls back.
     */
    private String pendingFrom;
    private String pendingTo;
    /**
     * URL and variant index that last reached READY; the watchdogs compare the current URL with
     * playedUrl, and chainFailed restores both.
     */
    private String playedUrl;
    private int playedVariant;

    // Cadeia de tentativas (formato alternativo e outras qualidades) do canal atual.
    private final Set<String> chainTried = new HashSet<>();
    /**
     * Item index the chain state belongs to; -1 forces resetChain at the next playCurrent or
     * tryNextFallback, which every manual switch relies on.
     */
    private int chainIndex = -1;
    /**
     * Variant index the chain started from; other qualities are tried above it first, then below
     * it.
     */
    private int chainStart;
    /**
     * Set when any attempt on this item reached READY, which is what lets chainFailed fall back to
     * playedUrl.
     */
    private boolean chainPlayed;
    /**
     * Lower-case extension, m3u8 or ts, of the chain's first URL when it matches XTREAM_LIVE;
     * other variants are tried in this extension first.
     */
    private String chainFormat;
    private long lastQuickReconnect;

    /**
     * Main-thread handler for every timer except the stats ticker. Switches call
     * removeCallbacksAndMessages(null) on it, which also cancels liveWatch, videoCheck,
     * stallCheck, hideOsd, hideList and nextTicker; playCurrent reposts the first three (the live
     * ones only for live) and showOsd reposts hideOsd.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsd = this::hideOsdPanels;
    private final Runnable stallCheck = this::checkLiveFailure;
    private final Runnable hideList = this::closeChannelList;
    /**
     * Keeps the next-episode card hidden for the rest of the episode after a cancel; playCurrent
     * clears it for the next item.
     */
    private boolean nextDismissed;
    private View nextCard;
    private TextView nextEyebrow;
    private View statsPanel;
    private TextView statsText;
    private TextView statsHint;

    // ── Catálogo completo (categorias + grupos) entregue pelo app ──
    private org.json.JSONArray browseCats;
    /**
     * Maps a category id to a ready item array; a category found here opens without a network
     * request.
     */
    private org.json.JSONObject browseGroups;

    /**
     * Base URL and bearer token for the /live-groups request, used only when no groups map is
     * present and no direct server is set.
     */
    private String browseApi;
    private String browseToken;
    /**
     * Sent as the X-Adult header, and in direct mode drops streams whose is_adult is 1.
     */
    private boolean browseAdult;

    /**
     * Quality and data-saver values sent with /live-groups; loadCategory copies them before its
     * thread starts.
     */
    private String browseQuality = "auto";
    private boolean browseSaver;
    /**
     * Category id of the list held in items; shownCat is the one on screen, which differs while
     * another category is being browsed.
     */
    private String playingCat;
    private String shownCat;

    // Acesso direto a um servidor Xtream para listar categorias.
    private String directBase;
    private String directUser;
    private String directPass;
    private String directFormat;

    /**
     * True while the panel's ListView holds categoryAdapter; item clicks and the D-pad handling
     * branch on it.
     */
    private boolean listInCategories;

    /**
     * List the channel adapter shows. It is the very object items except while a browsed category
     * is on screen, and several checks compare it with items by identity.
     */
    private List<Item> shown = items;
    private ProgressBar statsBuffer;        // barra de buffer (visual)

    /**
     * Quick reconnects allowed for non-HTTP live errors before the fallback chain takes over.
     */
    private static final int MAX_LIVE_RETRIES = 6;
    /**
     * VOD buffers up to two minutes; bufferBytes also limits it by size.
     */
    private static final int VOD_BUFFER_MS = 120000;
    /**
     * Re-posts itself every second for the whole VOD session, until a
     * removeCallbacksAndMessages(null) on handler cancels it; switchVariant posts it again.
     */
    private final Runnable nextTicker = new Runnable() {
        @Override
        public void run() {
            updateNextCard();
            handler.postDelayed(this, 1000);
        }
    };

    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_ACCENT = "accentColor";
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_FORMAT_FIXES = "formatFixes";
    public static final String EXTRA_BROWSE = "browse";
    public static final String EXTRA_VARIANT_LABEL = "variantLabel";
    /**
     * Live buffer mode, one of MODES; read at start and returned only after the user changed it in
     * the mode panel.
     */
    public static final String EXTRA_LIVE_MODE = "liveMode";
    public static final String EXTRA_DATA_SAVER = "dataSaver";
    public static final String EXTRA_SHOW_STATS = "showStats";
    // VOD: retoma de onde estava e salva o ponto de volta + duração.
    public static final String EXTRA_START_SEC = "startPositionSec";
    public static final String EXTRA_POSITION_SEC = "positionSec";
    public static final String EXTRA_DURATION_SEC = "durationSec";
    /**
     * Credits length in seconds used for series; read at start and returned only when learnCredits
     * moved it away from the received value.
     */
    public static final String EXTRA_CREDITS_SEC = "creditsSec";
    // accent é usado nos widgets (spinner/foco/lista).
    private int accent = 0xFFFF7A1A;
    /**
     * Current credits estimate, 0 when unknown so that defaultCreditsSec applies; creditsStart
     * keeps the received value for the change test.
     */
    private double creditsSec;
    private double creditsStart;

    /**
     * One of MODES; any other value behaves like default because stable() and realtime() both
     * return false for it.
     */
    private String liveMode = "default";
    private boolean liveModeChanged;

    /**
     * Built in code by buildModePanel for live only; it stays null for VOD, and the mode methods
     * check for that.
     */
    private LinearLayout modePanel;

    /**
     * Row focused in the mode panel, from 0 to MODES.length - 1; applyModePanel applies
     * MODES[modeCursor].
     */
    private int modeCursor;

    /**
     * Rows, badges and three meter bars per mode, kept so moveModePanel can restyle them on each
     * move without searching the view tree.
     */
    private final LinearLayout[] modeRows = new LinearLayout[MODES.length];
    private final TextView[] modeBadges = new TextView[MODES.length];
    private final View[][] modeBars = new View[MODES.length][3];
    /**
     * Hides the panel without applying anything; posted 6 s after each panel move and run directly
     * on Back.
     */
    private final Runnable hideModePanel = () -> {
        if (modePanel != null) modePanel.setVisibility(View.GONE);
    };

    /**
     * Badge texts indexed like MODES and matching liveBufferMs: 60 s, 30 s and 15 s.
     */
    private static final String[] MODE_BUFFERS = {"1 min", "30 s", "15 s"};
    /**
     * Time a live start has to reach READY before checkLiveFailure steps in; stable mode gets 18 s
     * instead.
     */
    private static final long STALL_MS = 12000;

    /**
     * Period of liveWatch, and the delay before each quick reconnect in onPlayerError.
     */
    private static final long WATCH_MS = 2000;
    /**
     * Position seen at the previous liveWatch tick; starts at -1, so the first READY tick compares
     * against no real position.
     */
    private long lastPosition = -1;
    /**
     * Elapsed-realtime time at which the current stall began, 0 while not stalled.
     */
    private long stuckSince;
    /**
     * Stall actions taken since playback last moved; it lengthens the allowed stall and decides
     * between a reconnect and the next chain attempt.
     */
    private int watchReconnects;
    private static final String[] MODES = {"stable", "default", "realtime"};
    private static final String[] MODE_TITLES = {
        "Estável · 1 min de buffer", "Equilibrado · 30 s de buffer", "Ao vivo real · 15 s de buffer"};
    private static final String[] MODE_NAMES = {"Estável", "Equilibrado", "Ao vivo real"};
    private static final String[] MODE_DESCS = {
        "Mais proteção contra travadas", "O melhor para a maioria", "Mais perto da transmissão"};

    // Bytes recebidos da rede, usados para a velocidade nas estatísticas.
    private final AtomicLong bytesIn = new AtomicLong();
    /**
     * Byte total and time at the previous stats tick, used for the rate; mbps holds the smoothed
     * rate in megabits per second.
     */
    private long lastBytes, lastTick;
    private double mbps;

    private static final boolean FORCE_VIDEO_TRACK = false;
    /**
     * When set, playCurrent clears the video track overrides before starting the next source.
     */
    private boolean videoForced;
    /**
     * Name of the last video decoder that initialized, shown by diagnostic().
     */
    private String videoDecoder;
    /**
     * Video format from the last onTracksChanged that had video; playCurrent clears it, and
     * videoCheck and both warnings do nothing while it is null.
     */
    private Format videoFormat;
    /**
     * True when the tracks include video but none is selected, meaning only audio plays.
     */
    private boolean videoUnsupported;
    private boolean videoWarned;
    /**
     * Support level reported for that video track, -1 when not known.
     */
    private int videoSupport = -1;

    /**
     * Keeps the stats panel on screen when the OSD hides.
     */
    private boolean showStats;

    /**
     * Consecutive videoCheck ticks with no new rendered frame; three in a row, about 12 s, raise
     * the warning.
     */
    private int frozenChecks;

    private static final long VIDEO_CHECK_MS = 4000;
    private static final int MB = 1048576;
    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");
    /**
     * Counts only network bytes. It is called from loader threads, so the total lives in an
     * AtomicLong that updateStats reads on the main thread.
     */
    private final TransferListener byteCounter = new TransferListener() {
        @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean net) {}
        @Override public void onTransferStart(DataSource s, DataSpec d, boolean net) {}
        @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean net, int n) {
            if (net) {
                bytesIn.addAndGet(n);
            }
        }
        @Override public void onTransferEnd(DataSource s, DataSpec d, boolean net) {}
    };

    /**
     * Separate from handler so the removeCallbacksAndMessages(null) calls on handler never stop
     * the stats ticker; onStart and onStop start and stop it instead.
     */
    private final Handler statsHandler = new Handler(Looper.getMainLooper());
    private final Runnable statsTicker = new Runnable() {
        @Override
        public void run() {
            updateStats();
            statsHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Live target buffer size in bytes, and the lower bound for VOD in bufferBytes.
     */
    private static final int BUFFER_BYTES = 80 * MB;
    /**
     * Matches a path ending in /live/<a>/<b>/<id> followed by .m3u8 or .ts and an optional query.
     * Group 1 is everything before the extension, group 2 the extension and group 3 the query, so
     * a swap rebuilds group 1 + "." + extension + group 3. Example: base/live/a/b/42.ts?x=1 yields
     * base/live/a/b/42, ts and ?x=1.
     */
    private static final Pattern XTREAM_LIVE =
        Pattern.compile("^(.*/live/[^/]+/[^/]+/[^/?.]+)\\.(m3u8|ts)(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    // Para codecs pesados, prefere os decodificadores de hardware quando houver algum.
    private static final MediaCodecSelector HARDWARE_VIDEO_FIRST = (mimeType, requiresSecure, requiresTunneling) -> {
        List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecure, requiresTunneling);
        // Codecs other than these four keep the default decoder order untouched.
        if (!"video/hevc".equals(mimeType) && !"video/x-vnd.on2.vp9".equals(mimeType)
            && !"video/av01".equals(mimeType) && !"video/dolby-vision".equals(mimeType)) {
            return infos;
        }
        List<MediaCodecInfo> hardware = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            if (info.hardwareAccelerated && !info.softwareOnly) hardware.add(info);
        }
        // Software decoders are dropped only when a hardware one exists, so this filter never
        // leaves an empty list of its own making.
        return hardware.isEmpty() ? infos : hardware;
    };

    // Ao vivo: se a posição não anda (ou fica bufferizando) por tempo demais, reconecta;
    // depois de algumas reconexões, tenta a próxima alternativa da cadeia.
    private final Runnable liveWatch = new Runnable() {
        @Override
        public void run() {
            // Re-posts before any check, so every early return below still keeps the watchdog
            // ticking.
            handler.postDelayed(this, WATCH_MS);
            // Paused, VOD or empty list: any stall being timed is forgotten.
            if (player == null || !live || items.isEmpty() || !player.getPlayWhenReady()) {
                stuckSince = 0;
                return;
            }
            // Until the current URL has reached READY once, stallCheck and onPlayerError handle
            // failure, so the watchdog leaves it alone.
            if (!currentUrl(items.get(index)).equals(playedUrl)) return;
            long now = SystemClock.elapsedRealtime();
            int state = player.getPlaybackState();
            long position = player.getCurrentPosition();
            // Buffering or idle counts as stuck, and so does READY when the position has not moved
            // since the previous tick 2 s ago.
            boolean stuck = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
                || (state == Player.STATE_READY && position == lastPosition);
            lastPosition = position;
            if (!stuck) {
                stuckSince = 0;
                watchReconnects = 0;
                return;
            }
            if (stuckSince == 0) stuckSince = now;
            // Allowed stall grows 2 s for each earlier action, counting at most five. Example:
            // default mode allows 10 s, then 12 s, up to 20 s; stable mode allows 15 s up to 25 s.
            long limit = Math.min(watchReconnects, 5) * 2000L + (stable() ? 15000 : 10000);
            if (now - stuckSince >= limit) {
                stuckSince = 0;
                watchReconnects++;
                // The first two actions reconnect the same URL; from the third on the next chain
                // attempt runs, and a plain reconnect happens only once the chain is spent.
                if (watchReconnects <= 2 || !tryNextFallback()) {
                    reconnectLive();
                }
            }
        }
    };

    // Detecta vídeo que não é exibido (sem decodificador ou quadros parados).
    private int lastRendered = -1;
    private final Runnable videoCheck = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // Checked only while playing with a known video format, since paused or audio-only
            // playback renders no frames.
            if (videoFormat != null && player.isPlaying()) {
                DecoderCounters counters = player.getVideoDecoderCounters();
                // Counters are refreshed before reading; with no counters, rendered stays -1,
                // which equals the reset value and so counts as frozen.
                if (counters != null) counters.ensureUpdated();
                int rendered = counters == null ? -1 : counters.renderedOutputBufferCount;
                if (rendered == lastRendered) {
                    frozenChecks++;
                } else {
                    frozenChecks = 0;
                    // Frames moving again removes a freeze warning, but not one raised because no
                    // video track is selected.
                    if (videoWarned && !videoUnsupported) hideVideoWarning();
                }
                lastRendered = rendered;
                // Warns at once for an unselected video track, otherwise after three frozen ticks.
                if (videoUnsupported || frozenChecks >= 3) showVideoWarning();
            }
            handler.postDelayed(this, VIDEO_CHECK_MS);
        }
    };

    /**
     * Returns seconds left, or -1 with no player or an unknown duration (C.TIME_UNSET is
     * negative). Example: duration 1 800 000 ms at position 1 740 000 ms gives 60.0.
     */
    private double remainingSec() {
        if (player == null) return -1;
        long dur = player.getDuration();
        return dur > 0 ? (dur - player.getCurrentPosition()) / 1000.0 : -1;
    }

    @Override
    public void onDestroy() {
        // Both handlers are emptied before release so no posted runnable reaches a released
        // player.
        statsHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Restarts the live watchdog and stats ticker removed by onStop; the watchdog is posted
        // for VOD too, where each tick returns at its first check.
        super.onStart();
        handler.removeCallbacks(liveWatch);
        handler.postDelayed(liveWatch, WATCH_MS);
        statsHandler.removeCallbacks(statsTicker);
        statsHandler.post(statsTicker);
        stopped = false;
        // Resumes only a prepared player. An IDLE player stays as it is, unless a reconnect or
        // fallback came while stopped.
        if (playOnStart) {
            playOnStart = false;
            playCurrent();
        } else if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            player.play();
        }
    }

    @Override
    public void onStop() {
        // Only pauses; the player keeps its media so onStart can resume. Other timers on handler
        // keep running while stopped, and a playCurrent they cause is deferred through
        // playOnStart.
        super.onStop();
        stopped = true;
        handler.removeCallbacks(liveWatch);
        statsHandler.removeCallbacks(statsTicker);
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Keeps the screen on for as long as this window shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();

        playerView = findViewById(R.id.player_view);
        osd = findViewById(R.id.osd);
        osdTitle = findViewById(R.id.osd_title);
        osdSubtitle = findViewById(R.id.osd_subtitle);
        errorView = findViewById(R.id.error);
        loading = findViewById(R.id.loading);
        ImageView liveDot = findViewById(R.id.live_dot);
        backButton = findViewById(R.id.back);
        topActions = findViewById(R.id.top_actions);
        channelPanel = findViewById(R.id.channel_panel);
        channelList = findViewById(R.id.channel_list);
        nextCard = findViewById(R.id.next_card);
        nextEyebrow = findViewById(R.id.next_eyebrow);
        findViewById(R.id.next_play).setOnClickListener(v -> playNextEpisode());
        findViewById(R.id.next_cancel).setOnClickListener(v -> dismissNextCard());
        qualityView = findViewById(R.id.osd_quality);
        // A tap on the quality line steps to the next variant, like D-pad right.
        qualityView.setOnClickListener(v -> switchVariant(1));
        statsPanel = findViewById(R.id.stats_panel);
        statsText = findViewById(R.id.stats_text);
        statsHint = findViewById(R.id.stats_hint);
        statsBuffer = findViewById(R.id.stats_buffer);
        // A tap on the stats panel toggles the live URL between .m3u8 and .ts.
        statsPanel.setOnClickListener(v -> toggleFormat());
        TextView backLabel = findViewById(R.id.back_label);

        Intent intent = getIntent();
        live = intent.getBooleanExtra(EXTRA_LIVE, false);
        index = intent.getIntExtra(EXTRA_INDEX, 0);
        String intentMode = intent.getStringExtra(EXTRA_LIVE_MODE);
        if (intentMode != null) liveMode = intentMode;
        dataSaver = intent.getBooleanExtra(EXTRA_DATA_SAVER, false);
        showStats = intent.getBooleanExtra(EXTRA_SHOW_STATS, false);
        // The start position applies to VOD only; live starts where the live configuration puts
        // it.
        startPositionMs = live ? 0 : (long) (intent.getDoubleExtra(EXTRA_START_SEC, 0) * 1000);
        // creditsStart keeps the received value so finishWithResult can tell whether learning
        // changed it.
        creditsStart = creditsSec = intent.getDoubleExtra(EXTRA_CREDITS_SEC, 0);
        // Prioriza os estáticos entregues pelo app; cai para o Intent.
        String rawItems = pendingItems != null ? pendingItems : intent.getStringExtra(EXTRA_ITEMS);
        String rawBrowse = pendingBrowse != null ? pendingBrowse : intent.getStringExtra(EXTRA_BROWSE);
        // Cleared right away so a later launch cannot pick up these lists again.
        pendingItems = null;
        pendingBrowse = null;
        parseItems(rawItems);
        parseBrowse(rawBrowse);
        applyAccent(intent.getStringExtra(EXTRA_ACCENT));

        // Nothing playable: returns a result and closes before any view touches items.
        if (items.isEmpty()) {
            finishWithResult();
            return;
        }
        // Clamps EXTRA_INDEX into the list. Example: with 3 items, 7 becomes 2 and -1 becomes 0.
        index = Math.max(0, Math.min(index, items.size() - 1));
        liveDot.setVisibility(live ? View.VISIBLE : View.GONE);
        backLabel.setText(live ? "Voltar aos canais" : "Voltar");
        backButton.setOnClickListener(v -> finishWithResult());

        panelTitle = findViewById(R.id.panel_title);
        panelHint = findViewById(R.id.panel_hint);
        panelCats = findViewById(R.id.panel_cats);
        panelCats.setOnClickListener(v -> showCategories());
        // Lista de canais: só ao vivo com mais de um canal ou com categorias.
        if (live && (items.size() > 1 || hasBrowse())) {
            channelAdapter = new ChannelAdapter();
            categoryAdapter = new CategoryAdapter();
            channelList.setAdapter(channelAdapter);
            // The position is a category in category mode and an entry of shown otherwise.
            channelList.setOnItemClickListener((parent, view, position, id) -> {
                if (listInCategories) {
                    org.json.JSONObject cat = browseCats.optJSONObject(position);
                    if (cat != null) loadCategory(cat.optString("id"));
                } else {
                    closeChannelList();
                    chooseChannel(position);
                }
            });
            // Enquanto o foco anda na lista, adia o auto-esconder.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { rescheduleListHide(); }

                @Override
                public void onNothingSelected(AdapterView<?> p) {
                }
            });
            View channelsBtn = findViewById(R.id.channels_btn);
            channelsBtn.setVisibility(View.VISIBLE);
            channelsBtn.setOnClickListener(v -> openChannelList());
        }
        // Taps on the video bring back the OSD.
        playerView.setClickable(true);
        playerView.setOnClickListener(v -> showOsd());
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.VISIBLE) {
                showOsd();
            }
        });
        // Ao vivo não usa o controle de transporte do PlayerView.
        playerView.setUseController(!live);
        playerView.setControllerShowTimeoutMs(4000);
        if (!live) {
            playerView.setShowRewindButton(true);
            playerView.setShowFastForwardButton(true);
            playerView.setShowSubtitleButton(true);
        }
        // Keeps the last frame on screen while a switch or reconnect re-prepares the player.
        playerView.setKeepContentOnPlayerReset(true);
        // initPlayer must run first, since playCurrent uses player.
        initPlayer();
        playCurrent();
        if (!live) {
            handler.postDelayed(nextTicker, 1000);
        }
        // Only live gets the buffer-mode panel and its button; for VOD modePanel stays null.
        if (live) {
            buildModePanel();
            View modeBtn = findViewById(R.id.mode_btn);
            modeBtn.setVisibility(View.VISIBLE);
            modeBtn.setOnClickListener(v -> moveModePanel(0));
        }
    }

    private void hideSystemBars() {
        // Draws behind the system bars and hides them; a swipe shows them only for a moment.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Builds a new ExoPlayer whose buffers depend on live and liveMode, so applyModePanel must
     * release and rebuild it after a mode change. The listener keeps the READY bookkeeping, the
     * series auto-advance and the live error path.
     */
    private void initPlayer() {
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBufferMs(), maxBufferMs(), startBufferMs(), rebufferMs())
            .setTargetBufferBytes(bufferBytes())
            .setPrioritizeTimeOverSizeThresholds(false)
            .build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // Data saver caps video at 854×480 and 1.2 Mb/s.
        if (dataSaver) {
            trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoSize(854, 480).setMaxVideoBitrate(1200000).build());
        }
        // Audio prefers the device language, then Portuguese under both its two- and three-letter
        // codes.
        trackSelector.setParameters(trackSelector.buildUponParameters()
            .setPreferredAudioLanguages(Locale.getDefault().getLanguage(), "pt", "por").build());
        // Decoder fallback lets another decoder be tried when one fails to initialize; extension
        // renderers are preferred over the platform ones.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(HARDWARE_VIDEO_FIRST)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        player = new ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setSeekBackIncrementMs(SEEK_STEP_MS)
            .setSeekForwardIncrementMs(SEEK_STEP_MS)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSource(new HashMap<>())))
            .build();
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs, long initializationDurationMs) {
                videoDecoder = decoderName;
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner shows only while buffering.
                loading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_READY) {
                    // Reaching READY cancels the start timeout and restores the full
                    // quick-reconnect budget.
                    handler.removeCallbacks(stallCheck);
                    retries = 0;
                    if (!items.isEmpty()) {
                        Item item = items.get(index);
                        // Records what played, so the watchdog treats this URL as proven and
                        // chainFailed can come back to it.
                        playedUrl = currentUrl(item);
                        playedVariant = item.variantIndex;
                        chainPlayed = true;
                    }
                    // A troca de formato funcionou: registra para o app lembrar.
                    if (pendingFrom != null && pendingTo != null) {
                        try {
                            JSONObject fix = new JSONObject();
                            fix.put("from", pendingFrom);
                            fix.put("to", pendingTo);
                            formatFixes.put(fix);
                        } catch (Exception ignored) {
                        }
                        pendingFrom = null;
                        pendingTo = null;
                    }
                    // A video warning stays up through READY, since audio can play with no
                    // picture.
                    if (!videoWarned) errorView.setVisibility(View.GONE);
                } else if (state == Player.STATE_ENDED && !live && index < items.size() - 1
                    && items.get(index).series) {
                    index++;
                    playCurrent();
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Picks the video track to report: the first one seen, replaced by any selected
                // track, so the last selected video track wins.
                Format format = null;
                int support = -1;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                    for (int i = 0; i < group.length; i++) {
                        if (format == null || group.isTrackSelected(i)) {
                            format = group.getTrackFormat(i);
                            support = group.getTrackSupport(i);
                        }
                    }
                }
                // Tracks with no video group leave the previous video values in place.
                if (format == null) return;
                videoFormat = format;
                videoSupport = support;
                videoUnsupported = !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Behind the live window, the player jumps back to the live edge and re-prepares
                // without using a retry.
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                loading.setVisibility(View.GONE);
                if (live && !items.isEmpty()) {
                    // Non-HTTP errors get up to six reconnects 2 s apart; the HTTP-class codes of
                    // isHttpError go straight to the chain.
                    if (!isHttpError(error) && retries < MAX_LIVE_RETRIES) {
                        retries++;
                        handler.postDelayed(PlayerActivity.this::reconnectLive, WATCH_MS);
                        return;
                    }
                    // When the chain starts another attempt or the fallback, that attempt's own
                    // message replaces the error text below.
                    if (chainFailed()) return;
                }
                errorView.setText(describe(error));
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private DataSource.Factory buildDataSource(Map<String, String> headers) {
        // Works on a copy so the item's own map keeps its User-Agent entry; that entry becomes the
        // agent and the rest go on every request. All factories share byteCounter so the stats see
        // every media byte.
        HashMap<String, String> props = new HashMap<>(headers);
        String userAgent = props.remove("User-Agent");
        // Uses the client from SecureDns.client with its own timeouts: 15 s to connect and 20 s
        // per read.
        OkHttpClient client = SecureDns.client(this).newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
        return new OkHttpDataSource.Factory(client)
            .setUserAgent(userAgent == null ? USER_AGENT : userAgent)
            .setDefaultRequestProperties(props)
            .setTransferListener(byteCounter);
    }

    /**
     * Live always uses 80 MB. VOD takes two fifths of the heap limit, kept between 80 and 240 MB,
     * and a low-RAM device or one with under 1500 MB total memory gets at most 96 MB. Example: a
     * 256 MB heap gives about 102 MB, cut to 96 MB on a low-RAM device. Any failure gives 80 MB.
     */
    private int bufferBytes() {
        if (live) return BUFFER_BYTES;
        int bytes = (int) Math.max(BUFFER_BYTES, Math.min(240L * MB, Runtime.getRuntime().maxMemory() * 2L / 5L));
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (!am.isLowRamDevice() && info.totalMem >= 1500L * MB) {
                return bytes;
            }
            return Math.min(bytes, 96 * MB);
        } catch (Exception e) {
            return BUFFER_BYTES;
        }
    }

    private boolean stable() {
        // Both mode tests are false for VOD, so live-mode tuning never reaches it.
        return live && "stable".equals(liveMode);
    }

    private boolean realtime() {
        return live && "realtime".equals(liveMode);
    }

    private int liveBufferMs() {
        if (stable()) return 60000;
        if (realtime()) return 15000;
        return 30000;
    }

    private int minBufferMs() {
        // Min and max are equal, so the loader keeps topping the buffer up to the full target
        // instead of waiting for it to drain to a lower mark.
        return live ? liveBufferMs() : VOD_BUFFER_MS;
    }

    private int maxBufferMs() {
        return live ? liveBufferMs() : VOD_BUFFER_MS;
    }

    private int startBufferMs() {
        // Buffer needed before playback starts: 1 s in realtime, 2 s for other live modes, 2.5 s
        // for VOD.
        if (live) return realtime() ? 1000 : 2000;
        return 2500;
    }

    private int rebufferMs() {
        // Buffer needed to resume after a rebuffer: 6 s stable, 2 s realtime, 4 s default live, 5
        // s VOD.
        if (live) {
            if (stable()) return 6000;
            if (realtime()) return 2000;
            return 4000;
        }
        return 5000;
    }

    private MediaItem.LiveConfiguration liveConfig() {
        // Targets a distance from the live edge equal to the buffer size, with a minimum of half
        // of it but not under 3 s and a maximum 30 s beyond. Example: default gives 30 s, 15 s and
        // 60 s; stable 60, 30 and 90; realtime 15, 7.5 and 45, with playback allowed to speed up
        // to 1.04×.
        MediaItem.LiveConfiguration.Builder builder = new MediaItem.LiveConfiguration.Builder();
        builder.setTargetOffsetMs(liveBufferMs())
            .setMinOffsetMs(Math.max(3000, liveBufferMs() / 2))
            .setMaxOffsetMs(liveBufferMs() + 30000);
        if (realtime()) builder.setMaxPlaybackSpeed(1.04f);
        return builder.build();
    }

    private void playCurrent() {
        // While stopped, the request is kept for onStart instead of touching the player.
        if (stopped) {
            playOnStart = true;
            return;
        }
        // A new index gets a fresh fallback chain; switches set chainIndex to -1 to force the
        // same.
        if (chainIndex != index) resetChain();
        Item item = items.get(index);
        errorView.setVisibility(View.GONE);
        // Each start restarts the live watchdog from zero so the new source gets its full
        // allowance.
        handler.removeCallbacks(liveWatch);
        if (live) handler.postDelayed(liveWatch, WATCH_MS);
        stuckSince = 0;
        videoFormat = null;
        videoUnsupported = false;
        videoSupport = -1;
        // Forced video overrides belong to the previous source and are cleared before this one
        // loads.
        if (videoForced && player != null) {
            videoForced = false;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
        }
        videoWarned = false;
        lastRendered = -1;
        frozenChecks = 0;
        handler.removeCallbacks(videoCheck);
        handler.postDelayed(videoCheck, VIDEO_CHECK_MS);
        nextDismissed = false;
        if (nextCard != null) nextCard.setVisibility(View.GONE);
        String url = item.url;
        Map<String, String> headers = item.headers;
        // A single-source item plays item.url with the item's headers; with two or more variants
        // the chosen variant's URL plays, with its own headers only when it has any.
        if (item.variants.size() > 1) {
            Variant variant = item.variants.get(item.variantIndex);
            url = variant.url;
            if (!variant.headers.isEmpty()) headers = variant.headers;
            currentLabel = variant.label;
        }
        MediaItem.Builder builder = new MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.title).build());
        // .m3u8 anywhere in the URL, even in the query, marks HLS; .ts must end the path, before
        // an optional query, to mark a transport stream; other URLs are left to the factory.
        String lower = url.toLowerCase();
        if (lower.contains(".m3u8")) {
            builder.setMimeType("application/x-mpegURL");
        } else if (lower.matches(".*\\.ts(\\?.*)?$")) {
            builder.setMimeType("video/mp2t");
        }
        if (live) builder.setLiveConfiguration(liveConfig());
        // Each start builds its data source with this source's headers, so header changes between
        // variants take effect.
        player.setMediaSource(new DefaultMediaSourceFactory(buildDataSource(headers))
            .createMediaSource(builder.build()));
        // The stored start position is used once and then dropped, so reconnects start at the
        // default position.
        if (startPositionMs > 0) {
            player.seekTo(startPositionMs);
            startPositionMs = 0;
        }
        player.prepare();
        player.play();
        showOsd();
        handler.removeCallbacks(stallCheck);
        // Arms the start timeout: 12 s, or 18 s in stable mode; READY cancels it.
        if (live) handler.postDelayed(stallCheck, stable() ? 18000 : STALL_MS);
    }

    // Ao vivo: se o canal não chegou a tocar a tempo, passa para a próxima alternativa.
    private void checkLiveFailure() {
        // Acts only while not READY on a URL that never played; chainFailed then starts the next
        // attempt or the fallback, and the message appears only when neither is possible.
        if (player != null && live && player.getPlaybackState() != Player.STATE_READY && !items.isEmpty()
            && !currentUrl(items.get(index)).equals(playedUrl) && !chainFailed()) {
            errorView.setText("Este canal não abriu em nenhuma qualidade nem formato.");
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private String currentUrl(Item item) {
        // With one variant or none, item.url is the source, matching playCurrent's choice.
        if (item.variants.size() > 1) return item.variants.get(item.variantIndex).url;
        return item.url;
    }

    private void setCurrentUrl(Item item, String url) {
        // Rewrites the source in place, so a swap stays with the item for the rest of the session.
        if (item.variants.size() > 1) {
            item.variants.get(item.variantIndex).url = url;
            return;
        }
        item.url = url;
    }

    private String attemptName(Item item) {
        // Names an attempt for messages. Example: label FHD on a .ts URL gives FHD · TS.
        String format = formatOf(currentUrl(item));
        if (item.variants.size() > 1) {
            String label = item.variants.get(item.variantIndex).label;
            if (label != null && !label.isEmpty()) return label + " · " + format;
        }
        return format;
    }

    private static String formatOf(String url) {
        // Strips the query, then gives HLS, TS, or the upper-cased extension after the last slash,
        // else a dash. Example: a/b/movie.mkv?t=1 gives MKV, and a/b/stream gives the dash.
        String path = url.split("\\?")[0].toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "HLS";
        if (path.endsWith(".ts")) return "TS";
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) return path.substring(dot + 1).toUpperCase(Locale.ROOT);
        return "—";
    }

    private static boolean isHttpError(PlaybackException e) {
        // A malformed manifest is in this group too, so a broken playlist also skips the quick
        // reconnects.
        int code = e.errorCode;
        // These codes skip the quick reconnects and go straight to the fallback chain. describe()
        // has its own messages for the two connection failures and the bad HTTP status.
        return code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
            || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
    }

    private String describe(PlaybackException e) {
        // Decoder failures name the video format when one is known; any unlisted code gets the
        // generic message.
        int code = e.errorCode;
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "O servidor recusou o vídeo (limite de telas ou conteúdo fora do ar).";
        }
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "Sem conexão com o servidor de vídeo.";
        }
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            return "Este aparelho não decodifica o formato deste vídeo"
                + (videoFormat != null ? " (" + videoLabel(videoFormat) + ")" : "")
                + ". Tente outra versão (FHD/HD).";
        }
        return "Não foi possível reproduzir este conteúdo.";
    }

    private static String videoLabel(Format format) {
        // Builds a label such as 1080p · HEVC (H.265). Width of 3000 or more, or a short side of
        // 2000 or more, counts as 4K. HDR is added for PQ or HLG transfer; otherwise codec strings
        // with .10. or starting hvc1.2 or hev1.2 add 10 bits.
        List<String> parts = new ArrayList<>();
        // When one dimension is missing, zero or negative, the height is used as it is.
        int shortSide = Math.min(format.width, format.height) > 0
            ? Math.min(format.width, format.height) : format.height;
        if (format.width >= 3000 || shortSide >= 2000) {
            parts.add("4K");
        } else if (shortSide > 0) {
            parts.add(shortSide + "p");
        }
        String mime = format.sampleMimeType == null ? "" : format.sampleMimeType;
        String codecs = format.codecs != null ? format.codecs.toLowerCase(Locale.ROOT) : "";
        if ("video/dolby-vision".equals(mime) || codecs.startsWith("dvh") || codecs.startsWith("dva")) {
            parts.add("Dolby Vision");
        } else if ("video/hevc".equals(mime)) {
            parts.add("HEVC (H.265)");
        } else if ("video/avc".equals(mime)) {
            parts.add("H.264");
        } else if ("video/av01".equals(mime)) {
            parts.add("AV1");
        } else if ("video/x-vnd.on2.vp9".equals(mime)) {
            parts.add("VP9");
        } else if (!mime.isEmpty()) {
            parts.add(mime.replace("video/", "").toUpperCase(Locale.ROOT));
        }
        ColorInfo colorInfo = format.colorInfo;
        if (colorInfo != null && (colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084
            || colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG)) {
            parts.add("HDR");
        } else if (codecs.contains(".10.") || codecs.startsWith("hvc1.2") || codecs.startsWith("hev1.2")) {
            parts.add("10 bits");
        }
        return TextUtils.join(" · ", parts);
    }

    private String diagnostic() {
        // Joins app version, device support for the video track, the forced flag and the decoder
        // name; a failing version lookup just leaves that part out.
        List<String> parts = new ArrayList<>();
        try {
            parts.add("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {
        }
        if (videoSupport == C.FORMAT_HANDLED) {
            parts.add("aparelho: suporta");
        } else if (videoSupport == C.FORMAT_EXCEEDS_CAPABILITIES) {
            parts.add("aparelho: excede");
        } else if (videoSupport == C.FORMAT_UNSUPPORTED_TYPE) {
            parts.add("aparelho: sem decodificador");
        } else if (videoSupport >= 0) {
            parts.add("aparelho: " + videoSupport);
        }
        if (videoForced) parts.add("forçado");
        parts.add(videoDecoder == null ? "nenhum decodificador iniciou" : videoDecoder);
        return TextUtils.join(" · ", parts);
    }

    private void showVideoWarning() {
        // Shown once: videoWarned blocks repeats until hideVideoWarning or playCurrent resets it.
        if (videoWarned || videoFormat == null) return;
        videoWarned = true;
        errorView.setText("Este aparelho não consegue mostrar o vídeo deste conteúdo ("
            + videoLabel(videoFormat)
            + "). Só o áudio está tocando.\nEscolha a versão FHD/HD do filme, se houver.\n["
            + diagnostic() + "]");
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideVideoWarning() {
        videoWarned = false;
        errorView.setVisibility(View.GONE);
    }

    private void finishWithResult() {
        // Builds the result intent, which always carries the index; the other extras are added
        // only when they apply.
        Intent data = new Intent();
        data.putExtra(EXTRA_INDEX, index);
        if (currentLabel != null) data.putExtra(EXTRA_VARIANT_LABEL, currentLabel);
        if (formatFixes.length() > 0) data.putExtra(EXTRA_FORMAT_FIXES, formatFixes.toString());
        if (liveModeChanged) data.putExtra(EXTRA_LIVE_MODE, liveMode);
        // The raw item goes back only when the playing list was replaced from a browsed category.
        if (listChanged && index < items.size() && items.get(index).raw != null) {
            data.putExtra(EXTRA_CURRENT_ITEM, items.get(index).raw);
        }
        // Fechou já nos créditos de uma série: aprende quanto sobrava.
        if (player != null && !live && index < items.size() && items.get(index).series) {
            long duration = player.getDuration();
            // Counts only episodes over 2 min closed past 60 %. Example: duration 2 700 s closed
            // at 2 610 s leaves 90 s, fed to learnCredits as close.
            if (duration > 120000 && player.getCurrentPosition() > duration * 0.6) {
                learnCredits((duration - player.getCurrentPosition()) / 1000.0, "close");
            }
        }
        // Returned only when positive and different from the value received.
        if (creditsSec > 0 && creditsSec != creditsStart) data.putExtra(EXTRA_CREDITS_SEC, creditsSec);
        putProgress(data);
        setResult(RESULT_OK, data);
        finish();
    }

    private Intent putProgress(Intent data) {
        // VOD only: position clamped at 0 and duration, both in seconds, with 0.0 for an unknown
        // duration. Returns the same intent so callers can chain it.
        if (player != null && !live) {
            long duration = player.getDuration();
            data.putExtra(EXTRA_POSITION_SEC, Math.max(0, player.getCurrentPosition()) / 1000.0);
            data.putExtra(EXTRA_DURATION_SEC, duration > 0 ? duration / 1000.0 : 0.0);
        }
        return data;
    }

    private static double defaultCreditsSec(double durationSec) {
        // Takes 3.5 % of the duration, clamps it to 40..120 s and rounds. Example: 2 400 s gives
        // 84 s, and 600 s gives 40 s.
        return Math.round(Math.max(40.0, Math.min(120.0, durationSec * 0.035)));
    }

    // Ajusta a duração estimada dos créditos pelo que o usuário fez no cartão de próximo episódio.
    private void learnCredits(double remaining, String reason) {
        // A dismiss means the credits start later than guessed: guess 15 s less than remaining,
        // ignored under 25 s. next and close mean the credits were about that long: guess 2 s
        // more, ignored under 8 s or over 600 s for next and 360 s for close.
        double guess;
        if ("dismiss".equals(reason)) {
            if (remaining < 25) return;
            guess = remaining - 15;
        } else {
            double max = "next".equals(reason) ? 600 : 360;
            if (remaining < 8 || remaining > max) return;
            guess = remaining + 2;
        }
        double clamped = Math.max(15, Math.min(600, guess));
        // The clamped guess weighs twice the old value. Example: old 90, dismiss with 60 s left
        // gives guess 45, then (45 × 2 + 90) / 3 = 60.
        creditsSec = Math.round(creditsSec > 0 ? (clamped * 2 + creditsSec) / 3 : clamped);
    }

    private void updateNextCard() {
        // Shows the card for series entries with a next entry, over 2 min long and not dismissed,
        // while the time left is within the credits estimate; in every other case it hides it.
        // Example: 2 400 s with no estimate shows it from 84 s left.
        if (player != null && !live && index < items.size() - 1 && items.get(index).series && !nextDismissed) {
            long duration = player.getDuration();
            long left = duration - player.getCurrentPosition();
            long creditsMs = (long) ((creditsSec > 0 ? creditsSec : defaultCreditsSec(duration / 1000.0)) * 1000);
            if (duration > 120000 && left <= creditsMs && left > 0) {
                Item next = items.get(index + 1);
                // A new season needs both seasons known (not -1) and different.
                boolean newSeason = next.season >= 0 && items.get(index).season >= 0
                    && next.season != items.get(index).season;
                nextEyebrow.setText((newSeason ? "PRÓXIMA TEMPORADA EM " : "PRÓXIMO EPISÓDIO EM ")
                    + (left / 1000) + "s");
                // Title, subtitle and focus are set only when the card first appears, so the focus
                // is not pulled back every second.
                if (!isNextCardVisible()) {
                    ((TextView) findViewById(R.id.next_title)).setText(next.title);
                    TextView sub = findViewById(R.id.next_sub);
                    sub.setText(next.subtitle);
                    sub.setVisibility(next.subtitle != null && !next.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
                    nextCard.setVisibility(View.VISIBLE);
                    playerView.hideController();
                    findViewById(R.id.next_play).requestFocus();
                }
                return;
            }
        }
        if (isNextCardVisible()) nextCard.setVisibility(View.GONE);
    }

    private void updateStats() {
        // Runs each second. The rate is bytes gained × 8 / 1e6 / seconds, smoothed 40 % new and 60
        // % old. Example: 2 500 000 bytes in 1 s is 20 Mb/s, which with a previous 10 gives 14.
        if (player == null || items.isEmpty() || statsText == null) return;
        long now = SystemClock.elapsedRealtime();
        long bytes = bytesIn.get();
        if (lastTick > 0 && now > lastTick) {
            double sample = (bytes - lastBytes) * 8.0 / 1e6 / ((now - lastTick) / 1000.0);
            mbps = mbps != 0 ? sample * 0.4 + mbps * 0.6 : sample;
        }
        lastTick = now;
        lastBytes = bytes;
        long buffered = Math.max(0, player.getTotalBufferedDuration());
        // The bar shows buffered time as a percentage of maxBufferMs. Example: 15 s buffered in
        // default live mode, 30 s, shows 50.
        statsBuffer.setProgress((int) Math.min(100, buffered * 100 / Math.max(1, maxBufferMs())));
        statsText.setText(String.format(PT_BR, "%s · %.1f Mb/s · buffer %d s",
            formatOf(currentUrl(items.get(index))), mbps, buffered / 1000));
        if (live) {
            XTREAM_LIVE.matcher(currentUrl(items.get(index))).matches();
        }
        statsHint.setVisibility(View.GONE);
    }

    // Botão do modo de transmissão: painel com os três tamanhos de buffer ao vivo.
    private void buildModePanel() {
        // Builds the panel once in code and lays it over the content view at the right edge. Row
        // backgrounds, meter colors and badge texts are filled in by moveModePanel, not here.
        modePanel = new LinearLayout(this);
        LinearLayout col = modePanel;
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(shape(0xF00B0D12, withAlpha(accent, 102), 20));
        col.setPadding(dp(18), dp(16), dp(18), dp(14));
        col.setElevation(dp(12f));
        col.setVisibility(View.GONE);

        View bar = new View(this);
        bar.setBackground(shape(accent, 0, 99));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(36), dp(4));
        barLp.bottomMargin = dp(10);
        col.addView(bar, barLp);

        TextView heading = new TextView(this);
        heading.setText("Transmissão");
        heading.setTextColor(0xFFECE7DD);
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(heading);

        TextView sub = new TextView(this);
        sub.setText("Quanto do canal fica guardado antes de tocar");
        sub.setTextColor(0xFF8A8F9C);
        sub.setTextSize(13);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        subLp.bottomMargin = dp(8);
        col.addView(sub, subLp);

        for (int i = 0; i < MODES.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setClickable(true);

            // 3 barras crescentes = quanto buffer o modo guarda.
            LinearLayout meter = new LinearLayout(this);
            meter.setOrientation(LinearLayout.HORIZONTAL);
            meter.setGravity(Gravity.BOTTOM);
            // Bars grow 8, 13 and 18 dp tall.
            for (int j = 0; j < 3; j++) {
                View b = new View(this);
                LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(dp(5), dp(8 + j * 5));
                if (j > 0) bLp.leftMargin = dp(3);
                meter.addView(b, bLp);
                modeBars[i][j] = b;
            }
            LinearLayout.LayoutParams meterLp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(18));
            meterLp.rightMargin = dp(14);
            row.addView(meter, meterLp);

            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(MODE_NAMES[i]);
            name.setTextColor(0xFFECE7DD);
            name.setTextSize(17);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            labels.addView(name);
            TextView desc = new TextView(this);
            desc.setText(MODE_DESCS[i]);
            desc.setTextColor(0xFF9A9FAC);
            desc.setTextSize(12.5f);
            labels.addView(desc);
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            TextView badge = new TextView(this);
            badge.setTextSize(13);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(dp(10), dp(4), dp(10), dp(4));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            badgeLp.leftMargin = dp(12);
            row.addView(badge, badgeLp);
            modeBadges[i] = badge;

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowLp.topMargin = dp(8);
            col.addView(row, rowLp);
            modeRows[i] = row;
            // Each row captures its own index, so a tap selects that mode and applies it at once.
            int target = i;
            row.setOnClickListener(v -> {
                modeCursor = target;
                applyModePanel();
            });
        }

        TextView hint = new TextView(this);
        hint.setText("▲▼ escolher  ·  OK aplicar  ·  Voltar fechar");
        hint.setTextColor(0xFF6E7380);
        hint.setTextSize(12);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hintLp.topMargin = dp(12);
        col.addView(hint, hintLp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(380), WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        lp.setMarginEnd(dp(40));
        ((ViewGroup) findViewById(android.R.id.content)).addView(modePanel, lp);
    }

    private boolean isModePanelOpen() {
        return modePanel != null && modePanel.getVisibility() == View.VISIBLE;
    }

    private int modeIndex(String mode) {
        // An unknown mode maps to index 1, default.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) return i;
        }
        return 1;
    }

    private void moveModePanel(int delta) {
        // The first call opens the panel at the active mode and ignores delta; later calls move
        // the cursor, clamped at both ends. Every call restyles all rows and restarts the 6 s
        // auto-hide.
        if (modePanel == null) return;
        if (!isModePanelOpen()) {
            modeCursor = modeIndex(liveMode);
            modePanel.setVisibility(View.VISIBLE);
        } else {
            modeCursor = Math.max(0, Math.min(MODES.length - 1, modeCursor + delta));
        }
        int active = modeIndex(liveMode);
        for (int i = 0; i < MODES.length; i++) {
            boolean focused = i == modeCursor;
            boolean activeRow = i == active;
            int stroke = focused ? accent : 0x1AECE7DD;
            modeRows[i].setBackground(shape(focused ? withAlpha(accent, 56) : 0x0FFFFFFF, stroke, 14));
            // Escada cumulativa: barras até este modo acendem.
            int lit = MODES.length - i;
            for (int j = 0; j < 3; j++) {
                int c = j < lit ? (focused || activeRow ? accent : 0xFFB0B3BE) : 0x33ECE7DD;
                modeBars[i][j].setBackground(shape(c, 0, 2));
            }
            TextView badge = modeBadges[i];
            if (activeRow) {
                badge.setText("✓  " + MODE_BUFFERS[i]);
                badge.setTextColor(onAccent());
                badge.setBackground(shape(accent, 0, 99));
            } else {
                badge.setText(MODE_BUFFERS[i]);
                badge.setTextColor(focused ? accent : 0xFFB0B3BE);
                badge.setBackground(shape(0x14ECE7DD, focused ? withAlpha(accent, 153) : 0, 99));
            }
        }
        handler.removeCallbacks(hideModePanel);
        handler.postDelayed(hideModePanel, 6000);
    }

    // Aplica o modo escolhido recriando o player com os novos buffers.
    private void applyModePanel() {
        // Closes the panel; an unchanged mode does nothing more. A new mode releases the player
        // and rebuilds it with the new buffers, after cancelling every pending timer and
        // reconnect, which playCurrent then reposts.
        handler.removeCallbacks(hideModePanel);
        modePanel.setVisibility(View.GONE);
        String mode = MODES[modeCursor];
        if (mode.equals(liveMode)) return;
        liveMode = mode;
        liveModeChanged = true;
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        initPlayer();
        playCurrent();
        Toast.makeText(this, "Transmissão: " + MODE_TITLES[modeCursor], Toast.LENGTH_SHORT).show();
    }

    private void closeChannelList() {
        // The hide timer is removed even when the list was already closed.
        handler.removeCallbacks(hideList);
        if (!isListOpen()) return;
        channelPanel.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    private void openChannelList() {
        // Always reopens on the playing list with the playing channel focused, dropping any
        // browsed category from view.
        if (channelAdapter == null) return;
        shown = items;
        shownCat = playingCat;
        showChannels(index);
        channelPanel.setVisibility(View.VISIBLE);
        // Painel começa fora da tela e entra deslizando.
        channelPanel.setTranslationX(-channelPanel.getWidth());
        channelPanel.animate().translationX(0).setDuration(200).start();
        channelList.requestFocus();
        rescheduleListHide();
    }

    private void rescheduleListHide() {
        // Each call restarts the 10 s auto-hide, so any activity keeps the list open.
        handler.removeCallbacks(hideList);
        handler.postDelayed(hideList, 10000);
    }

    private void showOsd() {
        // Live titles get the 1-based channel number. Example: index 4 titled X shows 5  X.
        Item item = items.get(index);
        osdTitle.setText(live ? (index + 1) + "  " + item.title : item.title);
        osdSubtitle.setText(item.subtitle);
        osdSubtitle.setVisibility(item.subtitle != null && !item.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
        // Qualidades alternativas do canal, com a atual entre colchetes.
        if (item.variants.size() > 1) {
            // Example: variants SD and HD with HD chosen show ◀  SD  [HD]  ▶.
            StringBuilder sb = new StringBuilder("◀  ");
            for (int i = 0; i < item.variants.size(); i++) {
                String l = item.variants.get(i).label;
                sb.append(i == item.variantIndex ? "[" + l + "]" : l).append("  ");
            }
            qualityView.setText(sb.append("▶").toString());
            qualityView.setVisibility(View.VISIBLE);
        } else {
            qualityView.setVisibility(View.GONE);
        }
        handler.removeCallbacks(hideOsd);
        osd.animate().cancel();
        osd.setAlpha(1);
        if (statsPanel != null) {
            statsPanel.animate().cancel();
            statsPanel.setAlpha(1);
            // Lifts the stats panel 72 dp while the OSD shows; hideOsdPanels slides it back or
            // fades it.
            statsPanel.setTranslationY(dp(72));
        }
        topActions.animate().cancel();
        topActions.setVisibility(View.VISIBLE);
        topActions.setAlpha(1);
        handler.postDelayed(hideOsd, 4000);
    }

    private void hideOsdPanels() {
        // Fades the OSD and top actions over 250 ms; the stats panel either slides back into place
        // or fades, depending on showStats.
        osd.animate().alpha(0).setDuration(250).start();
        if (statsPanel != null) {
            // Com estatísticas ligadas o painel fica na tela; senão some.
            if (showStats) {
                statsPanel.animate().translationY(0).setDuration(250).start();
            } else {
                statsPanel.animate().alpha(0).setDuration(250).withEndAction(() -> {
                    statsPanel.setTranslationY(0);
                }).start();
            }
        }
        topActions.animate().alpha(0).setDuration(250).withEndAction(() -> {
            // Goes invisible only if alpha is still 0, so a bar that showOsd restored is not
            // hidden.
            if (topActions.getAlpha() == 0) topActions.setVisibility(View.INVISIBLE);
        }).start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed. Layers are checked in order: next-episode card, channel
        // list, mode panel, Back, then live or VOD keys; a layer that handles a key returns true
        // so the layers below never see it.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int code = event.getKeyCode();

        // Cartão "Próximo episódio": OK confirma, voltar cancela.
        if (isNextCardVisible()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                dismissNextCard();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (findViewById(R.id.next_cancel).isFocused()) dismissNextCard();
                else playNextEpisode();
                return true;
            }
            // ◀▶ alternam entre os dois botões.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left and right go to normal focus movement between the two card buttons.
                return super.dispatchKeyEvent(event);
            }
        }

        // Lista de canais aberta: ◀ vai às categorias (ou fecha), ▶ volta aos canais, voltar fecha.
        if (isListOpen()) {
            // Any key while the list is open restarts its 10 s auto-hide.
            rescheduleListHide();
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                closeChannelList();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!listInCategories && hasBrowse()) {
                    showCategories();
                } else {
                    closeChannelList();
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && listInCategories) {
                // Returning from categories focuses the playing channel only when the playing list
                // is the one shown, otherwise the first entry.
                showChannels(shown == items ? index : 0);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (isModePanelOpen()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                hideModePanel.run();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                applyModePanel();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                moveModePanel(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                moveModePanel(1);
                return true;
            }
        }
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // In VOD, Back first hides a visible controller; a second Back leaves.
            if (!live && playerView.isControllerFullyVisible()) {
                playerView.hideController();
                return true;
            }
            finishWithResult();
            return true;
        }
        if (live) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_GUIDE:
                    // Without a channel list, center only shows the OSD.
                    if (channelAdapter != null) openChannelList();
                    else showOsd();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    toggleFormat();
                    showOsd();
                    return true;
                // Up and down open the mode panel on the first press and move its cursor
                // afterwards.
                case KeyEvent.KEYCODE_DPAD_UP:
                    moveModePanel(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moveModePanel(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    switchVariant(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    switchVariant(1);
                    return true;
                case KeyEvent.KEYCODE_INFO:
                    showOsd();
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    zap(1);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    zap(-1);
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        // VOD: ◀▶ pulam no filme quando o controle não está na tela.
        if (!playerView.isControllerFullyVisible() && (code == KeyEvent.KEYCODE_DPAD_LEFT
            || code == KeyEvent.KEYCODE_DPAD_RIGHT) && player != null) {
            // A held key jumps 30 s per repeat instead of 10 s.
            long jump = event.getRepeatCount() > 0 ? 30000 : SEEK_STEP_MS;
            long target = player.getCurrentPosition() + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? jump : -jump);
            long duration = player.getDuration();
            // Clamped to 1 s before the end and to 0. Example: left at 5 s targets -5 s and seeks
            // to 0.
            if (duration > 0) {
                target = Math.min(target, duration - 1000);
            }
            player.seekTo(Math.max(0, target));
            playerView.showController();
            showOsd();
            return true;
        }
        if (!playerView.isControllerFullyVisible() && (code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER)) {
            playerView.showController();
            showOsd();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void zap(int delta) {
        // Wraps at both ends. Example: 10 items at index 0 with delta -1 goes to 9.
        if (items.size() < 2) return;
        int size = items.size();
        switchTo((index + delta + size) % size);
    }

    private void switchTo(int target) {
        // For live, the change is reported through LpPlugin.emitItemChanged with the raw item. The
        // first variant whose label matches the preferred label is chosen, leaving the index as it
        // was when none matches; then the chain and retries reset and all timers are cleared
        // before playing.
        index = target;
        Item next = items.get(index);
        if (live) LpPlugin.emitItemChanged(next.raw); // avisa o app da troca de canal
        // Prefere a qualidade que o usuário já escolheu.
        String wanted = preferredLabel != null ? preferredLabel : currentLabel;
        chainIndex = -1; // canal novo: a cadeia de tentativas é refeita no playCurrent
        if (wanted != null) {
            for (int i = 0; i < next.variants.size(); i++) {
                if (wanted.equals(next.variants.get(i).label)) {
                    next.variantIndex = i;
                    break;
                }
            }
        }
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        playCurrent();
    }

    private void switchVariant(int delta) {
        // Steps through variants with wrap-around. Example: 3 variants at 0 with delta -1 gives 2.
        // The new label becomes the preferred one for later channels.
        Item item = items.get(index);
        // A single-source item only shows the OSD.
        if (item.variants.size() < 2) {
            showOsd();
            return;
        }
        item.variantIndex = (item.variants.size() + item.variantIndex + delta) % item.variants.size();
        preferredLabel = currentLabel = item.variants.get(item.variantIndex).label;
        chainIndex = -1;
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        // VOD keeps its place in the other quality, and its next-episode ticker.
        if (!live) {
            // Read before playCurrent swaps the source, so the new quality resumes at the same
            // point.
            startPositionMs = player.getCurrentPosition();
            handler.postDelayed(nextTicker, 1000);
        }
        playCurrent();
    }

    // Alterna o canal Xtream entre HLS (.m3u8) e TS.
    private void toggleFormat() {
        // Live only, and only for URLs matching XTREAM_LIVE. Rewrites the current source to the
        // other extension and restarts; the swap is marked pending, so reaching READY adds it to
        // formatFixes. mbps is zeroed, so the next stats tick takes the first new sample as is.
        if (!live || items.isEmpty()) return;
        Item item = items.get(index);
        String url = currentUrl(item);
        Matcher m = XTREAM_LIVE.matcher(url);
        if (!m.matches()) return;
        String format = "m3u8".equalsIgnoreCase(m.group(2)) ? "ts" : "m3u8";
        String swapped = m.group(1) + "." + format + (m.group(3) != null ? m.group(3) : "");
        swapTried.add(url);
        swapTried.add(swapped);
        pendingFrom = url;
        pendingTo = swapped;
        setCurrentUrl(item, swapped);
        chainIndex = -1;
        retries = 0;
        mbps = 0;
        handler.removeCallbacksAndMessages(null);
        playCurrent();
        updateStats();
    }

    private boolean hasBrowse() {
        // Needs categories plus a way to fill them: a groups map, a direct server, or a non-empty
        // API URL and token.
        return browseCats != null && (browseGroups != null || directBase != null
            || (browseApi != null && !browseApi.isEmpty() && browseToken != null && !browseToken.isEmpty()));
    }

    private void playNextEpisode() {
        // Leaving before the end teaches the credits length with reason next.
        if (index >= items.size() - 1) return;
        double left = remainingSec();
        if (left > 0) learnCredits(left, "next");
        nextCard.setVisibility(View.GONE);
        index++;
        playCurrent();
    }

    private void dismissNextCard() {
        // The card stays hidden until the next item; the time left teaches the credits with reason
        // dismiss.
        double left = remainingSec();
        if (left > 0) learnCredits(left, "dismiss");
        nextDismissed = true;
        nextCard.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    private boolean isNextCardVisible() {
        return nextCard != null && nextCard.getVisibility() == View.VISIBLE;
    }

    private boolean isListOpen() {
        // channelPanel comes from the layout, so this is usable even when the list feature is off.
        return channelPanel.getVisibility() == View.VISIBLE;
    }

    private void reconnectLive() {
        // Restarts the same URL; the message is set after playCurrent, since playCurrent hides
        // errorView first.
        if (player == null || items.isEmpty()) {
            return;
        }
        playCurrent();
        loading.setVisibility(View.VISIBLE);
        errorView.setText("Sinal do canal caiu. Reconectando…");
        errorView.setVisibility(View.VISIBLE);
    }

    private void resetChain() {
        // Starts a fresh chain for the current index. The starting variant and URL are marked
        // tried so the chain never repeats them, chainFormat records the starting extension, and
        // the first label seen becomes the preferred label if none was chosen.
        chainTried.clear();
        chainIndex = index;
        chainPlayed = false;
        chainFormat = null;
        if (items.isEmpty()) return;
        Item item = items.get(index);
        chainStart = item.variantIndex;
        if (preferredLabel == null && item.variants.size() > 1) {
            preferredLabel = item.variants.get(item.variantIndex).label;
        }
        // Keys are variant index, a bar, then URL, so the same URL under two variants counts as
        // two attempts.
        chainTried.add(item.variantIndex + "|" + currentUrl(item));
        java.util.regex.Matcher m = XTREAM_LIVE.matcher(currentUrl(item));
        if (m.matches()) chainFormat = m.group(2).toLowerCase(Locale.ROOT);
    }

    /** A mesma URL Xtream com outra extensão, ou null se não for uma URL ao vivo Xtream. */
    private static String withFormat(String url, String format) {
        // Example: base/live/a/b/42.ts with m3u8 gives base/live/a/b/42.m3u8; a non-matching URL
        // gives null.
        if (url == null) return null;
        java.util.regex.Matcher m = XTREAM_LIVE.matcher(url);
        if (!m.matches()) return null;
        return m.group(1) + "." + format + (m.group(3) != null ? m.group(3) : "");
    }

    /** A URL no outro formato (.m3u8 ⇄ .ts), ou null se não for uma URL ao vivo Xtream. */
    private static String otherFormatOf(String url) {
        // Flips m3u8 to ts and anything else matched, ts, to m3u8.
        java.util.regex.Matcher m = XTREAM_LIVE.matcher(url);
        if (!m.matches()) return null;
        return withFormat(url, "m3u8".equalsIgnoreCase(m.group(2)) ? "ts" : "m3u8");
    }

    /**
     * Próxima tentativa da cadeia do canal atual: primeiro o outro formato da mesma
     * qualidade, depois as demais qualidades (acima e abaixo da inicial), cada uma no
     * formato inicial e no alternativo.
     */
    private boolean tryNextFallback() {
        if (!live || items.isEmpty()) return false;
        // The chain is rebuilt when it belongs to another index or was reset to -1.
        if (chainIndex != index) resetChain();
        Item item = items.get(index);
        String failed = attemptName(item);
        String url = currentUrl(item);
        String other = otherFormatOf(url);
        // add returns false for a key already tried, which moves on to the other qualities.
        if (other != null && chainTried.add(item.variantIndex + "|" + other)) {
            startAttempt(item, item.variantIndex, url, other, failed);
            return true;
        }
        int size = item.variants.size();
        List<Integer> order = new ArrayList<>();
        // Example: 4 variants starting at 1 are tried in the order 2, 3, 0.
        for (int i = chainStart + 1; i < size; i++) order.add(i);
        for (int i = chainStart - 1; i >= 0; i--) order.add(i);
        for (int v : order) {
            Variant variant = item.variants.get(v);
            // Each variant is tried first in the chain's starting extension, then in the other; a
            // URL not matching XTREAM_LIVE is tried once as it is.
            String base = chainFormat != null ? withFormat(variant.url, chainFormat) : null;
            if (base == null) base = variant.url;
            String[] candidates = {base, otherFormatOf(base)};
            for (String candidate : candidates) {
                if (candidate != null && chainTried.add(v + "|" + candidate)) {
                    // from is the variant's stored URL, so a candidate in another extension is
                    // recorded as a pending fix.
                    startAttempt(item, v, variant.url, candidate, failed);
                    return true;
                }
            }
        }
        return false;
    }

    private void startAttempt(Item item, int variantIndex, String from, String to, String failed) {
        // Moves the item to the given variant and URL; a pending fix is kept only when the URL
        // really changes. failed was named by the caller before this change, and the message is
        // set after playCurrent, which hides errorView.
        item.variantIndex = variantIndex;
        if (!to.equals(from)) {
            pendingFrom = from;
            pendingTo = to;
        } else {
            pendingFrom = null;
            pendingTo = null;
        }
        setCurrentUrl(item, to);
        swapTried.add(from);
        swapTried.add(to);
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        playCurrent();
        loading.setVisibility(View.VISIBLE);
        errorView.setText("Não abriu em " + failed + ". Tentando " + attemptName(item) + "…");
        errorView.setVisibility(View.VISIBLE);
    }

    /** Cadeia esgotada: volta para a última URL que já tocou e tenta de novo. */
    private boolean chainFailed() {
        if (tryNextFallback()) return true;
        if (chainPlayed && !items.isEmpty() && playedUrl != null) {
            Item item = items.get(index);
            // Clamps the remembered variant into the current variant list.
            item.variantIndex = Math.min(playedVariant, Math.max(0, item.variants.size() - 1));
            setCurrentUrl(item, playedUrl);
            // Only the proven URL stays marked, so a later failure walks the whole chain again.
            chainTried.clear();
            chainTried.add(item.variantIndex + "|" + playedUrl);
            pendingFrom = null;
            pendingTo = null;
            retries = 0;
            handler.removeCallbacksAndMessages(null);
            loading.setVisibility(View.VISIBLE);
            errorView.setText("Sem sinal em nenhuma qualidade. Tentando de novo…");
            errorView.setVisibility(View.VISIBLE);
            // Waits 3 s before retrying the proven URL; returning true keeps callers from showing
            // their error.
            handler.postDelayed(this::playCurrent, 3000);
            return true;
        }
        return false;
    }

    private void chooseChannel(int position) {
        // A pick from a browsed category copies that list into items and points shown back at
        // items, making that category the playing one.
        if (shown != items) {
            // Lista de uma categoria: vira a lista de canais em reprodução.
            items.clear();
            items.addAll(shown);
            shown = items;
            playingCat = shownCat;
            listChanged = true;
            switchTo(position);
            return;
        }
        // Picking the channel already playing does nothing.
        if (position != index) {
            switchTo(position);
        }
    }

    private void showCategories() {
        // Selects the category currently shown, or the first when none matches.
        if (!hasBrowse() || categoryAdapter == null) return;
        listInCategories = true;
        channelList.setAdapter(categoryAdapter);
        panelTitle.setText("Categorias");
        panelHint.setText("OK abre  ·  ▶ volta  ·  ◀ fecha");
        panelCats.setVisibility(View.GONE);
        int focus = 0;
        for (int i = 0; i < browseCats.length(); i++) {
            org.json.JSONObject cat = browseCats.optJSONObject(i);
            if (cat != null && cat.optString("id").equals(shownCat)) focus = i;
        }
        channelList.setSelection(focus);
        channelList.setItemChecked(focus, true);
        channelList.requestFocus();
        rescheduleListHide();
    }

    private void showChannels(int focus) {
        // Swapping the adapter and notifying redraws rows against the current shown; the focus is
        // clamped into shown.
        listInCategories = false;
        channelList.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();
        String catName = categoryName(shownCat);
        panelTitle.setText(catName != null ? catName : "Canais");
        panelHint.setText(hasBrowse() ? "OK troca  ·  ◀ categorias  ·  voltar fecha"
            : "OK troca  ·  ◀ ou voltar fecha");
        panelCats.setVisibility(hasBrowse() ? View.VISIBLE : View.GONE);
        channelList.setSelection(Math.max(0, Math.min(focus, shown.size() - 1)));
        channelList.setItemChecked(
            Math.max(0, Math.min(focus, shown.size() - 1)), true);
        channelList.requestFocus();
    }

    private String categoryName(String id) {
        // Returns null when the catalog or id is missing or no category matches.
        if (browseCats == null || id == null) return null;
        for (int i = 0; i < browseCats.length(); i++) {
            org.json.JSONObject cat = browseCats.optJSONObject(i);
            if (cat != null && id.equals(cat.optString("id"))) return cat.optString("name");
        }
        return null;
    }

    private void loadCategory(String categoryId) {
        // Order: the playing category returns to the current list; an entry in groups opens
        // offline; with no entry and a direct server, the server is asked; a groups map without
        // the entry shows the failure; with no groups map, the API is asked.
        if (!hasBrowse()) return;
        if (categoryId.equals(playingCat)) {
            // Esta já é a categoria que toca: volta para a lista atual.
            shown = items;
            shownCat = playingCat;
            showChannels(index);
            return;
        }
        // Grupos já entregues pelo app: a categoria abre sem ir à rede.
        org.json.JSONArray offline = browseGroups != null ? browseGroups.optJSONArray(categoryId) : null;
        if (offline == null && directBase != null) {
            loadCategoryDirect(categoryId);
            return;
        }
        if (browseGroups != null) {
            java.util.ArrayList<Item> fast = new java.util.ArrayList<>();
            if (offline != null) parseItemList(offline, fast);
            if (fast.isEmpty()) {
                panelHint.setText("Não foi possível carregar esta categoria.");
                return;
            }
            shown = fast;
            shownCat = categoryId;
            showChannels(0);
            rescheduleListHide();
            return;
        }
        panelHint.setText("Carregando…");
        // Fields are copied into locals before the thread starts, so the request uses the values
        // present at the tap.
        String api = browseApi, token = browseToken;
        boolean adult = browseAdult;
        String qualityAtFetch = browseQuality;
        boolean saverAtFetch = browseSaver;
        new Thread(() -> {
            java.util.ArrayList<Item> loaded = new java.util.ArrayList<>();
            HttpURLConnection conn = null;
            try {
                String url = api + "/live-groups?category=" + Uri.encode(categoryId)
                    + "&quality=" + Uri.encode(qualityAtFetch) + "&saver=" + (saverAtFetch ? "1" : "0");
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Adult", adult ? "1" : "0");
                // A non-200 answer leaves the list empty, which showLoaded reports as a failure.
                if (conn.getResponseCode() == 200) {
                    java.io.InputStream in = conn.getInputStream();
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                    in.close();
                    org.json.JSONObject res = new org.json.JSONObject(baos.toString("UTF-8"));
                    org.json.JSONArray arr = res.optJSONArray("items");
                    if (arr != null) parseItemList(arr, loaded);
                }
            } catch (Exception ignored) {
            } finally {
                // Also closes a response stream that a failed read left open.
                if (conn != null) conn.disconnect();
            }
            // Back on the main thread; showLoaded drops the result if the panel closed or the
            // activity is finishing.
            runOnUiThread(() -> showItems(this, loaded, categoryId));
        }).start();
    }

    /** Categoria listada direto no servidor Xtream (player_api). */
    private void loadCategoryDirect(String categoryId) {
        // Asks base/player_api.php for the category's live streams and turns each into the item
        // JSON parseItemList expects: a URL of the form base/live/user/pass/id.format with encoded
        // credentials, a title, an optional logo and a live meta block.
        panelHint.setText("Carregando…");
        String base = directBase, user = directUser, pass = directPass, fmt = directFormat;
        boolean adult = browseAdult;
        new Thread(() -> {
            java.util.ArrayList<Item> loaded = new java.util.ArrayList<>();
            HttpURLConnection conn = null;
            try {
                String q = "username=" + Uri.encode(user) + "&password=" + Uri.encode(pass)
                    + "&action=get_live_streams&category_id=" + Uri.encode(categoryId);
                conn = (HttpURLConnection) new URL(base + "/player_api.php?" + q).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "LP/1.0");
                conn.setRequestProperty("Accept", "application/json");
                if (conn.getResponseCode() == 200) {
                    java.io.InputStream in = conn.getInputStream();
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                    in.close();
                    org.json.JSONArray streams = new org.json.JSONArray(baos.toString("UTF-8"));
                    org.json.JSONArray rows = new org.json.JSONArray();
                    String eu = Uri.encode(user);
                    String ep = Uri.encode(pass);
                    for (int i = 0; i < streams.length(); i++) {
                        org.json.JSONObject s = streams.optJSONObject(i);
                        if (s == null) continue;
                        String id = s.optString("stream_id");
                        // Streams without a stream_id are skipped.
                        if (id.isEmpty()) continue;
                        if (!adult && "1".equals(s.optString("is_adult"))) continue;
                        String logo = s.optString("stream_icon");
                        org.json.JSONObject row = new org.json.JSONObject();
                        row.put("id", id);
                        row.put("url", base + "/live/" + eu + "/" + ep + "/" + id + "." + fmt);
                        // Streams with no name get Sem nome as title.
                        row.put("title", s.optString("name", "Sem nome"));
                        if (!logo.isEmpty()) row.put("logo", logo);
                        org.json.JSONObject meta = new org.json.JSONObject();
                        meta.put("kind", "live");
                        meta.put("itemId", id);
                        if (!logo.isEmpty()) meta.put("poster", logo);
                        row.put("meta", meta);
                        rows.put(row);
                    }
                    parseItemList(rows, loaded);
                }
            } catch (Exception ignored) {
            } finally {
                // Also closes a response stream that a failed read left open.
                if (conn != null) conn.disconnect();
            }
            runOnUiThread(() -> showItems(this, loaded, categoryId));
        }).start();
    }

    private void parseBrowse(String raw) {
        // Without a non-empty categories array the catalog is ignored and only the given list can
        // be browsed. A direct block counts only with a non-empty base, and its format defaults to
        // m3u8.
        if (raw == null) return;
        try {
            org.json.JSONObject o = new org.json.JSONObject(raw);
            org.json.JSONArray cats = o.optJSONArray("categories");
            if (cats == null || cats.length() == 0) return;
            browseCats = cats;
            browseApi = o.optString("apiUrl");
            browseToken = o.optString("token");
            browseGroups = o.optJSONObject("groups");
            org.json.JSONObject direct = o.optJSONObject("direct");
            if (direct != null && !direct.optString("base").isEmpty()) {
                directBase = direct.optString("base");
                directUser = direct.optString("username");
                directPass = direct.optString("password");
                directFormat = direct.optString("liveFormat", "m3u8");
            }
            browseAdult = o.optBoolean("adult", false);
            browseQuality = o.optString("quality", "auto");
            browseSaver = o.optBoolean("dataSaver", false);
            // null no JSON viraria o texto "null" em optString.
            playingCat = o.isNull("categoryId") ? null : o.optString("categoryId", null);
            shownCat = playingCat;
        } catch (Exception ignored) {
            browseCats = null; // browse quebrado: sem categorias, mantém a lista local
        }
    }

    private void parseItemList(org.json.JSONArray array, List<Item> into) {
        // Items and variants without a URL are skipped, and variantIndex is clamped to the
        // variants kept, 0 when none. A malformed entry ends the loop but keeps the items added
        // before it.
        try {
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject obj = array.getJSONObject(i);
                Item item = new Item();
                item.raw = obj.toString(); // item cru: devolvido ao app se o canal mudar
                item.url = obj.optString("url");
                item.title = obj.optString("title");
                item.subtitle = obj.optString("subtitle", "");
                readHeaders(obj.optJSONObject("headers"), item.headers);
                org.json.JSONObject itemMeta = obj.optJSONObject("meta");
                item.series = itemMeta != null && "series".equals(itemMeta.optString("kind"));
                org.json.JSONObject seriesMeta =
                    itemMeta != null ? itemMeta.optJSONObject("series") : null;
                // Season stays -1 unless the series meta gives one.
                if (seriesMeta != null) item.season = seriesMeta.optInt("season", -1);
                org.json.JSONArray variants = obj.optJSONArray("variants");
                if (variants != null) {
                    for (int j = 0; j < variants.length(); j++) {
                        org.json.JSONObject v = variants.getJSONObject(j);
                        Variant variant = new Variant();
                        variant.url = v.optString("url");
                        variant.label = v.optString("label");
                        readHeaders(v.optJSONObject("headers"), variant.headers);
                        if (!variant.url.isEmpty()) {
                            item.variants.add(variant);
                        }
                    }
                }
                item.variantIndex = Math.max(0, Math.min(obj.optInt("variantIndex", 0), Math.max(0, item.variants.size() - 1)));
                if (!item.url.isEmpty()) {
                    into.add(item);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void parseItems(String raw) {
        // Input that isn't a JSON array, null included, adds nothing; onCreate then finishes with
        // an empty list.
        try {
            parseItemList(new org.json.JSONArray(raw), items);
        } catch (Exception ignored) {
        }
    }

    private static void readHeaders(JSONObject object, Map<String, String> into) {
        // Every value is taken as a string through optString.
        if (object == null) return;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, object.optString(key));
        }
    }

    private void applyAccent(String color) {
        // An unparsable color keeps the current accent.
        if (color != null) {
            try {
                accent = Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Runs after the views are found in onCreate and tints them; the mode panel built later
        // reads accent directly.
        if (loading instanceof ProgressBar) {
            ((ProgressBar) loading).setIndeterminateTintList(ColorStateList.valueOf(accent));
        }
        if (qualityView != null) qualityView.setTextColor(accent);
        if (statsBuffer != null) {
            statsBuffer.setProgressTintList(ColorStateList.valueOf(accent));
            statsBuffer.setProgressBackgroundTintList(ColorStateList.valueOf(0x33ECE7DD));
        }
        if (nextEyebrow != null) nextEyebrow.setTextColor(accent);
        // Botões viram pílulas na cor de destaque quando focados.
        for (int id : new int[]{R.id.channels_btn, R.id.mode_btn, R.id.back, R.id.next_play, R.id.next_cancel}) {
            View b = findViewById(id);
            if (b != null) b.setBackground(pillBackground());
        }
        if (channelList != null) channelList.setSelector(itemBackground());
    }

    private StateListDrawable pillBackground() {
        // Focused and pressed get an accent pill; the empty state set matches everything, so it
        // must stay last.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(accent, 0, 999));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(accent, 0, 999));
        d.addState(new int[]{}, shape(0xD90B0D12, 0x24ECE7DD, 999));
        return d;
    }

    // Fundo dos itens da lista: focado, selecionado ou pressionado.
    private StateListDrawable itemBackground() {
        // Same order rule: the catch-all transparent state comes last.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(withAlpha(accent, 0x40), accent, 10));
        d.addState(new int[]{android.R.attr.state_selected}, shape(withAlpha(accent, 0x40), accent, 10));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(withAlpha(accent, 0x40), 0, 10));
        d.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    private GradientDrawable shape(int color, int stroke, float radiusDp) {
        // A stroke of 0 means none; an accent stroke is 2 dp wide, any other 1 dp.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) {
            drawable.setStroke(dp(stroke == accent ? 2 : 1), stroke);
        }
        return drawable;
    }

    private int withAlpha(int color, int alpha) {
        // Replaces the alpha byte. Example: withAlpha(0xFF123456, 0x40) gives 0x40123456.
        return color & 0xFFFFFF | alpha << 24;
    }

    /** Preto ou branco, o que der contraste no accent. */
    private int onAccent() {
        // Weights red, green and blue 0.299, 0.587 and 0.114; above 0.6 the dark text color is
        // used, else white.
        double luminance = (Color.red(accent) * 0.299 + Color.green(accent) * 0.587 + Color.blue(accent) * 0.114) / 255.0;
        if (luminance > 0.6) return Color.parseColor("#1B1206");
        return Color.WHITE;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // Entry points of PlayerActivityTask, PlayerActivityClickListener, PlayerActivityListTask and
    // PlayerActivityCallbackTask: each runs what the matching lambda of this class runs.
    static void hideOsd(PlayerActivity a) { a.hideOsdPanels(); }

    static void checkStall(PlayerActivity a) { a.checkLiveFailure(); }

    static void hideChannelPanel(PlayerActivity a) { a.closeChannelList(); }

    static void refreshStats(PlayerActivity a) { a.updateStats(); }

    static void hideNextCard(PlayerActivity a) { a.nextCard.setVisibility(View.GONE); }

    static void hidePanelHint(PlayerActivity a) { a.panelHint.setVisibility(View.GONE); }

    /**
     * Sets a result with the index and VOD progress without finishing.
     */
    static void saveProgress(PlayerActivity a) { a.setResult(RESULT_OK, a.putProgress(new Intent().putExtra(EXTRA_INDEX, a.index))); }

    static void reconnect(PlayerActivity a) { a.reconnectLive(); }

    static void onBackClick(PlayerActivity a, View v) { a.finishWithResult(); }

    static void onChannelsClick(PlayerActivity a, View v) { a.openChannelList(); }

    static void onModeClick(PlayerActivity a, View v) { a.moveModePanel(0); }

    static void onNextPlayClick(PlayerActivity a, View v) { a.playNextEpisode(); }

    static void onNextCancelClick(PlayerActivity a, View v) { a.dismissNextCard(); }

    static void onStatsClick(PlayerActivity a, View v) { a.toggleFormat(); }

    static void onOsdClick(PlayerActivity a, View v) { a.showOsd(); }

    static void onPanelClick(PlayerActivity a, View v) { a.showCategories(); }

    static void onErrorClick(PlayerActivity a, View v) { a.playCurrent(); }

    /**
     * Shows a loaded item list, exactly as showItems does.
     */
    static void showCategories(PlayerActivity a, ArrayList<Item> list, String text) { showItems(a, list, text); }

    /** Shows a loaded category; text is its id. */
    static void showItems(PlayerActivity a, ArrayList<Item> list, String text) { a.showLoaded(list, text); }

    private void showLoaded(List<Item> loaded, String categoryId) {
        // Empty means the load failed or the category had no usable items.
        if (isFinishing() || !isListOpen()) return;
        if (loaded.isEmpty()) {
            panelHint.setText("Não foi possível carregar esta categoria.");
            return;
        }
        shown = loaded;
        shownCat = categoryId;
        showChannels(0);
        rescheduleListHide();
    }

    /**
     * One playable entry parsed from the app's JSON; raw keeps that JSON to hand back. url and
     * variantIndex are rewritten during playback by switches and the fallback chain.
     */
    public static final class Item {
        String raw;
        boolean series;
        String subtitle;
        String title;
        String url;
        int variantIndex;
        Map<String, String> headers = new HashMap<>();
        List<Variant> variants = new ArrayList<>();
        int season = -1;
    }

    /**
     * One quality of an item; its headers replace the item's only when non-empty.
     */
    public static final class Variant {
        String label;
        String url;
        Map<String, String> headers = new HashMap<>();
    }

    /**
     * Reads shown on every call, so changing shown and notifying is enough to switch lists.
     */
    public final class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(10), dp(12), dp(10));
                TextView number = new TextView(PlayerActivity.this);
                number.setWidth(dp(36));
                number.setTextSize(14);
                number.setTypeface(Typeface.DEFAULT_BOLD);
                LinearLayout texts = new LinearLayout(PlayerActivity.this);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(dp(8), 0, 0, 0);
                TextView title = new TextView(PlayerActivity.this);
                title.setTextSize(17);
                title.setMaxLines(2);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                TextView sub = new TextView(PlayerActivity.this);
                sub.setTextSize(12);
                sub.setTextColor(Color.parseColor("#B0B3BE"));
                texts.addView(title);
                texts.addView(sub);
                row.addView(number);
                row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // The tag holds the three text views so reused rows skip the lookup.
                row.setTag(new TextView[]{number, title, sub});
            }
            TextView[] views = (TextView[]) row.getTag();
            TextView number = views[0];
            TextView title = views[1];
            TextView sub = views[2];
            Item item = shown.get(position);
            // The playing highlight and the NO AR mark appear only in the playing list.
            boolean playing = shown == items && position == index;
            number.setText(String.valueOf(position + 1));
            number.setTextColor(playing ? accent : Color.parseColor("#B0B3BE"));
            title.setText(item.title);
            title.setTextColor(playing ? accent : Color.parseColor("#ECE7DD"));
            StringBuilder line = new StringBuilder();
            if (playing) line.append("● NO AR");
            if (item.variants.size() > 1) {
                if (line.length() > 0) line.append("   ");
                for (int i = 0; i < item.variants.size(); i++) {
                    if (i > 0) line.append(" · ");
                    line.append(item.variants.get(i).label);
                }
            }
            sub.setText(line);
            sub.setVisibility(line.length() > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    /**
     * Lists browseCats in order, with the playing category marked and tinted.
     */
    public final class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return browseCats == null ? 0 : browseCats.length();
        }

        @Override
        public Object getItem(int position) {
            return browseCats.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) convertView;
            if (text == null) {
                text = new TextView(PlayerActivity.this);
                text.setPadding(dp(14), dp(14), dp(12), dp(14));
                text.setTextSize(17);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setMaxLines(2);
            }
            JSONObject cat = browseCats.optJSONObject(position);
            // A missing entry compares as an empty id, which matches no playing category.
            boolean playing = (cat != null ? cat.optString("id") : "").equals(playingCat);
            text.setText((playing ? "●  " : "") + (cat != null ? cat.optString("name") : ""));
            text.setTextColor(playing ? accent : Color.parseColor("#ECE7DD"));
            return text;
        }
    }
}
