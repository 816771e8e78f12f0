/*
 * Keeps the process-wide state that every screen reads and writes, together with the helpers
 * around it. Persistent values go through small typed wrappers over one private SharedPreferences
 * file, and each public getter and setter pair is bound to one key with its own default. Static
 * fields carry routing, hand-offs between screens and caches that vanish with the process. Dialog
 * helpers move their work onto the main looper and keep only one loading dialog at a time. The ad
 * helpers choose Appodeal when it is initialised and Yandex otherwise, and interstitials of both
 * share one timestamp that spaces them.
 */
package com.garbevan.artduel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.appodeal.consent.ConsentStatus;
import com.garbevan.artduel.dbClasses.EventResultNew;
import com.garbevan.artduel.dbClasses.FinalEventResult;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.RollResult;
import com.garbevan.artduel.dbClasses.RollSearchResult;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Shared state and helpers of all screens. Stored values live in one SharedPreferences file;
 * the static fields hold what lives only as long as the process.
 */
public class AppUtils {

    // ---- server routes (used by ApiProvider, filled by ActivityLogin/ActivityRegister) ----
    // the fallback the code names; a run on a development machine points it elsewhere with -Dartduel.server.url
    static final String DEFAULT_SERVER_URL = System.getProperty("artduel.server.url", "http://203.0.113.10:905/");
    /**
     * While this is null, ApiProvider uses DEFAULT_SERVER_URL as the base URL.
     */
    static String serverUrl;
    /**
     * ApiProvider.createPingApi indexes this list with its backupIndex.
     */
    static List<ServerConfig> backupServers;
    /**
     * This is used for routing only together with isServerChecked; ApiProvider reads both when it
     * is constructed.
     */
    static ServerConfig selectedServer;
    static boolean isServerChecked;
    // built-in backup routes; the real entries are not in the code
    static Collection<ServerConfig> primaryServers = new ArrayList<ServerConfig>();
    static boolean isServerListLoaded;

    // ---- screen state flags ----
    // true while the menu is in front
    static Boolean isMenuShown = Boolean.FALSE;
    static Boolean isPaused = Boolean.FALSE;
    static boolean isRated;
    static boolean isSplashShown;
    static Boolean isOnlineMode = Boolean.FALSE;
    static boolean isTutorialMode;
    static boolean topicSubscribed;
    static boolean isSoundOn;
    static boolean moveFromGallery;
    static Boolean rewardDialogShown = Boolean.FALSE;
    static int rewardOfferCounter;
    /**
     * isClickCooldownOver compares against this value with a strict 1000 ms gap. With 5000 stored,
     * a time of 6000 gives false and 6001 gives true. The initial 0 lets the first check pass, and
     * nothing in this class assigns the field, so callers store the time here.
     */
    static long lastClickTime;
    // screen scale set by the menu
    static float density = 1f;
    /**
     * Stays Typeface.DEFAULT until something replaces it.
     */
    static Typeface mainTypeface = Typeface.DEFAULT;

    // ---- hand-offs between screens ----
    // drawing for ActivityTextDraw
    static String pendingDrawing;
    // picture data for ActivityPicture
    static String pendingPicture;
    // picture data from ActivityHistory to ActivityHistoryMore
    static String pendingHistoryPicture;
    // the three words for ActivityWord
    static String currentWord1 = "";
    static String currentWord2 = "";
    static String currentWord3 = "";
    /**
     * These are the server ids of the words; the numbers 1..3 pair each id with currentWord and
     * currentDesc of the same number.
     */
    static int currentWordId1;
    static int currentWordId2;
    static int currentWordId3;
    static String currentDesc1 = "";
    static String currentDesc2 = "";
    static String currentDesc3 = "";

    // ---- caches ----
    static GalleryResult lastGalleryResult;
    static GalleryResult cachedGalleryResult;
    static RollSearchResult lastSearchResult;
    static RollResult lastRollResult;
    static EventResultNew lastEventResult;
    static FinalEventResult lastFinalEventResult;
    static List<promoAndroidClass> promoList;
    static int lastSyncId;
    static int lastOpponentId;

    // ---- colours and brushes ----
    // colour price in coins (25/49/59/69/79/89/99); 49 is the standard price
    static int colorPrice = 49;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white. It is used when no colour is stored
     * and when the server sends null.
     */
    static int defaultLoginColor = -1;
    /**
     * This stays null until saveColors or parseColorIds runs. Each of those calls replaces the
     * list object, so an old reference keeps old contents. brushIds below behaves the same way.
     */
    static ArrayList<Integer> colorIds;
    static ArrayList<Integer> brushIds;
    /**
     * These are opaque ARGB ints (alpha FF). paletteColorsAlt holds four more of the same kind.
     */
    static int[] paletteColors = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFFFF8000,
            0xFFFFFF00, 0xFF00B000, 0xFF0000FF, 0xFF8000FF};
    static int[] paletteColorsAlt = {0xFF804000, 0xFF808080, 0xFFFF80C0, 0xFF00C0FF};
    // brush icons by brush id 1..maxBrush (index 0 unused)
    static int[] iconResIds = {
            R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush,
            R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush2,
            R.drawable.static_brush2, R.drawable.static_brush2, R.drawable.static_brush, R.drawable.static_brush,
            R.drawable.static_brush2, R.drawable.static_brush, R.drawable.static_brush2, R.drawable.static_brush2,
            R.drawable.static_brush_rainbow};
    /**
     * This is the highest brush id. iconResIds has 17 entries, so iconResIds[16] is valid and
     * index 0 is a spare; raising maxBrush needs an icon appended to match.
     */
    static int maxBrush = 16;
    // last brush shown by a replay
    static int defaultBrush;

    // ---- ads ----
    // the key is not in the code
    static String appodealKey = "";
    // VK API version sent with every VK request
    static String appVersion = "5.131";
    /**
     * Only the loader listener in resetRewardedAd sets this. A non-null value is what isAdReady
     * treats as a ready Yandex rewarded ad.
     */
    static RewardedAd rewardedAd;
    /**
     * Each loadBannerAd call replaces this view.
     */
    static BannerAdView bannerAdView;
    /**
     * The loader listener sets this and showYandexAd clears it, so each loaded interstitial is
     * shown at most once.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Both loaders are created lazily on first use with the context passed then, and reused for
     * every later load.
     */
    private static RewardedAdLoader rewardedAdLoader;
    private static InterstitialAdLoader interstitialAdLoader;
    /**
     * Holds the elapsedRealtime of the last interstitial shown. For example, with 90000 stored and
     * 125000 now, only 35000 ms have passed, so the next interstitial is skipped.
     */
    private static long lastAdTime;
    private static final long AD_INTERVAL = 60000;
    private static final String REWARDED_UNIT = "demo-rewarded-yandex";
    private static final String INTERSTITIAL_UNIT = "demo-interstitial-yandex";
    private static final String BANNER_UNIT = "demo-banner-yandex";

    /**
     * Holds the one loading dialog shared by all screens. Its owner activity tells
     * showLoadingDialog and recycleActivityViews which screen it belongs to.
     */
    private static Dialog loadingDialog;

    // ======== preferences ========

    private static SharedPreferences prefs(Context ctx) {
        // Every wrapper opens the same private file by name. The framework hands back the same
        // cached instance each time, so this is a lookup, not a disk read.
        return ctx.getSharedPreferences("ArtDuel", Context.MODE_PRIVATE);
    }

    private static String getString(Context ctx, String key) {
        // A missing key reads as an empty string, so callers test isEmpty() and not null.
        return prefs(ctx).getString(key, "");
    }

    private static void putString(Context ctx, String key, String value) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // get right after a put sees the new value.
        prefs(ctx).edit().putString(key, value).apply();
    }

    private static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    private static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    private static boolean getBool(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    private static void putBool(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    // true the first time, false afterwards
    private static boolean consumeFlag(Context ctx, String key) {
        // A key that was never written counts as the first time and reads true. That call writes
        // false, so on a fresh install the first call returns true and every later call returns
        // false until app data is cleared.
        boolean first = getBool(ctx, key, true);
        if (first) putBool(ctx, key, false);
        return first;
    }

    // ---- account ----
    public static String getUser(Context ctx) { return getString(ctx, "user"); }
    public static void setUser(Context ctx, String v) { putString(ctx, "user", v); }
    public static String getPassword(Context ctx) { return getString(ctx, "password"); }
    public static void setPassword(Context ctx, String v) { putString(ctx, "password", v); }
    // -1 = no account
    public static Integer getUserId(Context ctx) { return getInt(ctx, "userId", -1); }
    public static void setUserId(Context ctx, int v) { putInt(ctx, "userId", v); }
    public static String getUserName(Context ctx) { return getString(ctx, "userName"); }
    public static void setUserName(Context ctx, String v) { putString(ctx, "userName", v); }
    public static void setUserMail(Context ctx, String v) { putString(ctx, "userMail", v); }
    public static String getUserAvatar(Context ctx) { return getString(ctx, "userAvatar"); }
    public static void setUserAvatar(Context ctx, String v) { putString(ctx, "userAvatar", v); }
    public static int getUserLevel(Context ctx) { return getInt(ctx, "userLevel", 0); }
    public static void setUserLevel(Context ctx, int v) { putInt(ctx, "userLevel", v); }
    public static int getUserRating(Context ctx) { return getInt(ctx, "userRating", 0); }
    public static void setUserRating(Context ctx, int v) { putInt(ctx, "userRating", v); }
    public static int getVkId(Context ctx) { return getInt(ctx, "vkId", 0); }
    public static void setVkId(Context ctx, int v) { putInt(ctx, "vkId", v); }
    public static String getVkName(Context ctx) { return getString(ctx, "vkName"); }
    public static void setVkName(Context ctx, String v) { putString(ctx, "vkName", v); }
    public static int getGalleryLimit(Context ctx) { return getInt(ctx, "galleryLimit", 0); }
    public static void setGalleryLimit(Context ctx, int v) { putInt(ctx, "galleryLimit", v); }
    public static int getGalleryCount(Context ctx) { return getInt(ctx, "galleryCount", 0); }
    public static void setGalleryCount(Context ctx, int v) { putInt(ctx, "galleryCount", v); }
    public static boolean isAchivAvailable(Context ctx) { return getBool(ctx, "achivAvailable", false); }
    public static void setAchivAvailable(Context ctx, boolean v) { putBool(ctx, "achivAvailable", v); }

    // ---- coins ----
    public static int getCoins(Context ctx) { return getInt(ctx, "coins", 0); }
    public static void setCoins(Context ctx, int v) { putInt(ctx, "coins", v); }
    // unlimited coins (9999) stay unlimited, as on the server
    public static void addCoins(Context ctx, int v) { if (!hasUnlimitedCoins(ctx)) setCoins(ctx, getCoins(ctx) + v); }
    public static Boolean isAdvertFree(Context ctx) { return getBool(ctx, "advertFree", false); }
    public static void setAdvertFree(Context ctx, boolean v) { putBool(ctx, "advertFree", v); }

    /**
     * Both conditions are needed: 9999 coins without advertFree is an ordinary balance. With 9999
     * coins and advertFree true, addCoins(ctx, -50) leaves the balance at 9999.
     */
    public static boolean hasUnlimitedCoins(Context ctx) {
        return getCoins(ctx) == 9999 && isAdvertFree(ctx);
    }

    // ---- name colour, colours, brushes ----
    public static int getLoginColor(Context ctx) { return getInt(ctx, "loginColor", defaultLoginColor); }

    // the server sends the colour as a decimal int in a String
    public static void setLoginColor(Context ctx, String color) {
        // Integer.parseInt throws NumberFormatException for an empty or non-numeric string. Null
        // stores defaultLoginColor, and "-1" stores -1.
        putInt(ctx, "loginColor", color != null ? Integer.parseInt(color) : defaultLoginColor);
    }

    public static String getColors(Context ctx) { return getString(ctx, "colors"); }

    // stores the bought colours and refreshes colorIds; the flag (TRUE after an edit) is not stored
    public static void saveColors(Context ctx, String colors, Boolean edited) {
        // The value is read back and parsed after the write, so colorIds always matches what was
        // stored.
        putString(ctx, "colors", colors);
        parseColorIds(getColors(ctx));
    }

    /**
     * A non-null string is required, because parseIds splits it directly.
     */
    public static void parseColorIds(String colors) { colorIds = parseIds(colors); }

    /**
     * This is the inverse of parseIds: [1, 5, 7] becomes "1,5,7" and an empty list becomes an
     * empty string.
     */
    public static String joinColors(ArrayList<Integer> colors) { return TextUtils.join(",", colors); }

    public static String getBrushes(Context ctx) { return getString(ctx, "brushes"); }

    public static void saveBrushes(Context ctx, String brushes) {
        putString(ctx, "brushes", brushes);
        parseBrushIds(getBrushes(ctx));
    }

    /**
     * brushIds ends as an empty list, not null.
     */
    public static void clearBrushes(Context ctx) { saveBrushes(ctx, ""); }

    public static void parseBrushIds(String brushes) { brushIds = parseIds(brushes); }

    // "1,5,7" -> [1, 5, 7]
    private static ArrayList<Integer> parseIds(String s) {
        // Blank pieces are dropped, so "1,,2 " gives [1, 2] and a string with no digits gives an
        // empty list. A non-numeric piece throws NumberFormatException.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) list.add(Integer.valueOf(part.trim()));
        }
        return list;
    }

    /**
     * 0 is returned when nothing was stored, which is below the brush id range 1..maxBrush.
     */
    public static int getCurrentBrush(Context ctx) { return getInt(ctx, "currentBrush", 0); }
    public static void setCurrentBrush(Context ctx, int v) { putInt(ctx, "currentBrush", v); }
    /**
     * Both colour hints read true until they are set false.
     */
    public static boolean isDefaultColorShow(Context ctx) { return getBool(ctx, "defaultColorShow", true); }
    public static void setDefaultColorShow(Context ctx, Boolean v) { putBool(ctx, "defaultColorShow", v); }
    public static boolean isDefaultBuyColorShow(Context ctx) { return getBool(ctx, "defaultBuyColorShow", true); }
    public static void setDefaultBuyColorShow(Context ctx, Boolean v) { putBool(ctx, "defaultBuyColorShow", v); }

    // ---- the current game and its opponent ----
    public static int getGameId(Context ctx) { return getInt(ctx, "gameId", 0); }
    /**
     * The game and opponent fields are independent keys. Callers that switch games set each field
     * themselves, and any field left unset keeps its value from the previous game.
     */
    public static void setGameId(Context ctx, int v) { putInt(ctx, "gameId", v); }
    public static int getOpponentId(Context ctx) { return getInt(ctx, "opponentId", 0); }
    public static void setOpponentId(Context ctx, int v) { putInt(ctx, "opponentId", v); }
    public static String getOpponentName(Context ctx) { return getString(ctx, "opponentName"); }
    public static void setOpponentName(Context ctx, String v) { putString(ctx, "opponentName", v); }
    public static int getOpponentLevel(Context ctx) { return getInt(ctx, "opponentLevel", 0); }
    public static void setOpponentLevel(Context ctx, int v) { putInt(ctx, "opponentLevel", v); }
    public static int getOpponentBrush(Context ctx) { return getInt(ctx, "opponentBrush", 0); }
    public static void setOpponentBrush(Context ctx, int v) { putInt(ctx, "opponentBrush", v); }
    // opponent's photo URL
    public static String getAvatar(Context ctx) { return getString(ctx, "opponentAvatar"); }
    public static void setAvatar(Context ctx, String v) { putString(ctx, "opponentAvatar", v); }

    // ---- settings ----
    public static boolean isSounded(Context ctx) { return getBool(ctx, "sounded", true); }
    public static void setSounded(Context ctx, boolean v) { putBool(ctx, "sounded", v); }
    public static boolean isSoundPush(Context ctx) { return getBool(ctx, "soundPush", true); }
    public static void setSoundPush(Context ctx, boolean v) { putBool(ctx, "soundPush", v); }
    public static boolean isRandomiseGame(Context ctx) { return getBool(ctx, "randomiseGame", true); }
    public static void setRandomiseGame(Context ctx, boolean v) { putBool(ctx, "randomiseGame", v); }
    // replay animation with the flying brush
    public static boolean isShowBrush(Context ctx) { return getBool(ctx, "showBrush", true); }
    public static void setShowBrush(Context ctx, boolean v) { putBool(ctx, "showBrush", v); }
    public static boolean isChatMessaging(Context ctx) { return getBool(ctx, "chatMessaging", true); }
    public static void setChatMessaging(Context ctx, boolean v) { putBool(ctx, "chatMessaging", v); }
    public static void setPushEnabled(Context ctx, boolean v) { putBool(ctx, "pushEnabled", v); }
    public static boolean canSubscribeToTopic(Context ctx) { return getBool(ctx, "pushEnabled", true); }
    public static void setPushTime(Context ctx, long v) { prefs(ctx).edit().putLong("pushTime", v).apply(); }
    public static void saveFirebaseToken(Context ctx, String v) { putString(ctx, "firebaseToken", v); }

    // ---- ad consent ----
    public static void setConsentAsked(Context ctx, boolean v) { putBool(ctx, "consentAsked", v); }
    public static void setConsentAccepted(Context ctx, boolean v) { putBool(ctx, "consentAccepted", v); }
    public static void setGdprStatus(Context ctx, String statusName) { putString(ctx, "gdprStatus", statusName); }

    /**
     * The stored text is compared with getStatusName() of each ConsentStatus. A missing key or an
     * unknown name yields Unknown, so only names that came from getStatusName() round-trip.
     */
    public static ConsentStatus getGdprStatus(Context ctx) {
        String name = getString(ctx, "gdprStatus");
        for (ConsentStatus status : ConsentStatus.values()) {
            if (status.getStatusName().equals(name)) return status;
        }
        return ConsentStatus.Unknown;
    }

    // ---- install, referral, dates ----
    public static long getInstallTime(Context ctx) { return prefs(ctx).getLong("installTime", 0); }
    public static void setInstallTime(Context ctx, long v) { prefs(ctx).edit().putLong("installTime", v).apply(); }
    public static boolean isRefererUsed(Context ctx) { return getBool(ctx, "refererUsed", false); }
    public static void setRefererUsed(Context ctx) { putBool(ctx, "refererUsed", true); }

    // shared with ReferralReceiver
    public static void setUtmSource(String value, Context ctx) {
        // This uses commit(), which blocks until the file is written, unlike the apply() used in
        // this class's own file. Null is stored as an empty string.
        ctx.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit()
                .putString("utmSource", value == null ? "" : value).commit();
    }

    /**
     * Reads the separate ReferralParamsFile, not the ArtDuel file, and gives an empty string when
     * unset.
     */
    public static String getUtmSource(Context ctx) {
        return ctx.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getString("utmSource", "");
    }

    /**
     * source is appended as it is, without URL encoding, after an already encoded "utm_source=".
     * For source "share" the link ends in &referrer=utm_source%3Dshare.
     */
    public static String buildReferralUrl(Context ctx, String source) {
        return "https://play.google.com/store/apps/details?id=" + ctx.getPackageName()
                + "&referrer=utm_source%3D" + source;
    }

    /**
     * The platform ANDROID_ID is preferred. Only when it is null is a random UUID made once and
     * kept under deviceId, so the id stays the same across launches but not across a data wipe.
     */
    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) return id;
        id = getString(ctx, "deviceId");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            putString(ctx, "deviceId", id);
        }
        return id;
    }

    // a new day's sign-in raises the event alert on the roll button
    public static void updateEventAlertDate(Context ctx) {
        // The day is formatted in the device's time zone with US digits, so a new day starts at
        // local midnight. The date and the flag go in one edit so they change together. A second
        // call on the same day changes nothing, so an alert cleared with setEventAlert(false)
        // stays cleared until the next day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!today.equals(getString(ctx, "eventAlertDate"))) {
            prefs(ctx).edit().putString("eventAlertDate", today).putBoolean("eventAlert", true).apply();
        }
    }

    public static boolean isEventAlert(Context ctx) { return getBool(ctx, "eventAlert", false); }
    public static void setEventAlert(Context ctx, boolean v) { putBool(ctx, "eventAlert", v); }

    // time of the last "raise" of an event picture (ms)
    public static long getLastEventTime(Context ctx) { return prefs(ctx).getLong("lastEventTime", 0); }
    /**
     * This is wall-clock milliseconds, as is getCurrentTimeMillis below.
     */
    public static void setLastEventTime(Context ctx, long v) { prefs(ctx).edit().putLong("lastEventTime", v).apply(); }
    public static int getPendingPictureId(Context ctx) { return getInt(ctx, "pendingPictureId", 0); }
    public static void setPendingPictureId(Context ctx, int v) { putInt(ctx, "pendingPictureId", v); }
    /**
     * A missing drawCount counts as 0, so the first call stores 1.
     */
    public static void incrementDrawCountRate(Context ctx) { putInt(ctx, "drawCount", getInt(ctx, "drawCount", 0) + 1); }
    public static long getCurrentTimeMillis() { return System.currentTimeMillis(); }

    // a second purchase report within a second of the last one is ignored
    public static boolean isClickCooldownOver() { return getCurrentTimeMillis() - lastClickTime > 1000; }

    // ---- per-picture marks ----
    // 1 = liked (roll and gallery pictures)
    public static int getLikeMark(Context ctx, int pictureId) { return getInt(ctx, "like" + pictureId, 0); }
    /**
     * Each key is the prefix plus the picture id: picture 42 uses like42. Every picture gets its
     * own entry, and this class never removes any of them.
     */
    public static void setLikeMark(Context ctx, int pictureId, int v) { putInt(ctx, "like" + pictureId, v); }
    // 1 = liked (event and final pictures)
    public static int getEventLikeMark(Context ctx, int pictureId) { return getInt(ctx, "eventLike" + pictureId, 0); }
    /**
     * The separate eventLike prefix keeps event marks apart from roll marks for the same id.
     */
    public static void setEventLikeMark(Context ctx, int pictureId, int v) { putInt(ctx, "eventLike" + pictureId, v); }
    public static boolean isAlertShown(Context ctx, int pictureId) { return getBool(ctx, "alert" + pictureId, false); }
    public static void setAlertShown(Context ctx, int pictureId) { putBool(ctx, "alert" + pictureId, true); }
    /**
     * eventAlert42 is a different key from the plain eventAlert flag used by isEventAlert.
     */
    public static boolean isEventAlertFor(Context ctx, int pictureId) { return getBool(ctx, "eventAlert" + pictureId, false); }
    public static void setEventAlertFor(Context ctx, int pictureId) { putBool(ctx, "eventAlert" + pictureId, true); }
    /**
     * The setters of these per-picture flags only ever write true, so each alert or prompt is
     * shown once per picture.
     */
    public static boolean isShareGroupShown(Context ctx, int pictureId) { return getBool(ctx, "shareGroup" + pictureId, false); }
    public static void setShareGroupShown(Context ctx, int pictureId) { putBool(ctx, "shareGroup" + pictureId, true); }
    public static boolean isGroupPublished(Context ctx) { return getBool(ctx, "groupPublished", false); }

    // ---- VK rewards taken once ----
    public static Boolean isSharedWall(Context ctx) { return getBool(ctx, "sharedWall", false); }
    /**
     * Each setter writes only true and nothing here resets these flags, so each reward is marked
     * as taken once per app data.
     */
    public static void setSharedWall(Context ctx) { putBool(ctx, "sharedWall", true); }
    public static Boolean isJoinedGroup(Context ctx) { return getBool(ctx, "joinedGroup", false); }
    public static void setJoinedGroup(Context ctx) { putBool(ctx, "joinedGroup", true); }
    public static Boolean isJoinedArtduelGroup(Context ctx) { return getBool(ctx, "joinedArtduelGroup", false); }
    public static void setJoinedArtduelGroup(Context ctx) { putBool(ctx, "joinedArtduelGroup", true); }
    public static boolean isBlockMessageShown(Context ctx) { return getBool(ctx, "blockMessageShown", false); }
    public static void setBlockMessageShown(Context ctx) { putBool(ctx, "blockMessageShown", true); }

    // ---- offline game progress ----
    public static String getOfflineWord(Context ctx) { return getString(ctx, "offlineWord"); }
    /**
     * The offline game is saved as four separate strings by separate calls. Any part that was
     * never saved reads as an empty string.
     */
    public static void saveOfflineWord(Context ctx, String v) { putString(ctx, "offlineWord", v); }
    public static String getOfflineLetters(Context ctx) { return getString(ctx, "offlineLetters"); }
    public static void saveOfflineLetters(Context ctx, String v) { putString(ctx, "offlineLetters", v); }
    public static String getOfflineButtonsMask(Context ctx) { return getString(ctx, "offlineButtons"); }
    public static void saveOfflineButtonsMask(Context ctx, String v) { putString(ctx, "offlineButtons", v); }
    public static String getOfflineCellsMask(Context ctx) { return getString(ctx, "offlineCells"); }
    public static void saveOfflineCellsMask(Context ctx, String v) { putString(ctx, "offlineCells", v); }

    // ---- one-time hints: true the first time ----
    public static boolean consumeMenuInfoFlag(Context ctx) { return consumeFlag(ctx, "menuInfo"); }
    public static boolean consumeNewVer14InfoFlag(Context ctx) { return consumeFlag(ctx, "newVer14Info"); }
    public static boolean consumeFirstNotifyFlag(Context ctx) { return consumeFlag(ctx, "firstNotify"); }
    public static boolean consumeFirstStartVer94Flag(Context ctx) { return consumeFlag(ctx, "firstStartVer94"); }
    public static boolean consumeFirstStartVer99PolicyFlag(Context ctx) { return consumeFlag(ctx, "firstStartVer99Policy"); }
    public static boolean consumeFirstStartVer102Flag(Context ctx) { return consumeFlag(ctx, "firstStartVer102"); }
    /**
     * Reading this flag does not clear it, unlike the consume flags. It stays true until
     * clearFirstInversion101Flag runs, so it can be checked many times.
     */
    public static boolean isFirstInversion101(Context ctx) { return getBool(ctx, "firstInversion101", true); }
    public static void clearFirstInversion101Flag(Context ctx) { putBool(ctx, "firstInversion101", false); }
    public static boolean consumeFirstBuyActivityFlag(Context ctx) { return consumeFlag(ctx, "firstBuyActivity"); }
    public static boolean consumeFirstBuy70CoinsFlag(Context ctx) { return consumeFlag(ctx, "firstBuy70Coins"); }
    public static boolean consumeDrawInfoFlag(Context ctx) { return consumeFlag(ctx, "drawInfo"); }
    public static boolean consumeDrawInfoSecondFlag(Context ctx) { return consumeFlag(ctx, "drawInfoSecond"); }
    public static boolean consumeFirstEventDrawFlag(Context ctx) { return consumeFlag(ctx, "firstEventDraw"); }
    public static boolean consumeFirstEditColorFlag(Context ctx) { return consumeFlag(ctx, "firstEditColor"); }
    // true while the zoom hint is still to be shown (once)
    public static boolean consumeZoomHintFlag(Context ctx) { return consumeFlag(ctx, "zoomHint"); }
    public static boolean consumeFirstGalleryFlag(Context ctx) { return consumeFlag(ctx, "firstGallery"); }
    public static boolean consumeFirstHistoryFlag(Context ctx) { return consumeFlag(ctx, "firstHistory"); }
    public static boolean consumeFirstSearchFlag(Context ctx) { return consumeFlag(ctx, "firstSearch"); }
    public static boolean consumeFirstSettingsFlag(Context ctx) { return consumeFlag(ctx, "firstSettings"); }
    public static boolean consumeFirstEventPictureFlag(Context ctx) { return consumeFlag(ctx, "firstEventPicture"); }
    /**
     * These also consume their flag. The first call returns true and every later one false, so
     * call them only where the tip will really be shown.
     */
    public static boolean shouldShowAnswerTip(Context ctx) { return consumeFlag(ctx, "answerTip"); }
    public static boolean shouldShowWatchTip(Context ctx) { return consumeFlag(ctx, "watchTip"); }
    public static boolean shouldShowOfflineTip(Context ctx) { return consumeFlag(ctx, "offlineTip"); }
    public static boolean shouldShowWordTip(Context ctx) { return consumeFlag(ctx, "wordTip"); }
    // cross-promotion is advertising too
    public static boolean shouldShowPromoButton(Context ctx) { return !isAdvertFree(ctx); }

    // ======== text and data ========

    // lower-case hex MD5 of the UTF-8 string
    public static String md5(String s) {
        try {
            // %02x prints a negative byte as its unsigned value, so -1 becomes ff and the result
            // is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new RuntimeException(e);
        }
    }

    // gzip, then base64
    public static String compressToBase64(String s) throws IOException {
        // The gzip stream is closed before toByteArray so that its trailer is written. NO_WRAP
        // gives one line with no line breaks.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(s.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static String decompressFromBase64(String s) throws IOException {
        // Base64.DEFAULT accepts the NO_WRAP output as well as wrapped input. Input that is not
        // gzip throws IOException, and bad Base64 throws IllegalArgumentException. The loop reads
        // 8 KB chunks until read returns -1.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = gzip.read(buf)) > 0) bytes.write(buf, 0, n);
        gzip.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // ======== UI ========

    private static void runOnMain(Runnable r) {
        // On the main thread r runs at once, keeping its order relative to the caller. From any
        // other thread it is posted, and this method returns before r runs.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    // plays a SoundEffectPlayer sample when sound is on
    public static void trackEventIfEnabled(Context ctx, String sound) {
        // The sound setting is read on every call, so turning sound off takes effect immediately.
        if (isSounded(ctx)) SoundEffectPlayer.playSound(ctx, sound);
    }

    /**
     * Only a connected active network returns true. Otherwise a message dialog is shown and false
     * is returned, so a caller just stops on false. A connected network does not show that the
     * server is reachable.
     */
    public static boolean checkNetworkOrShowError(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) return true;
        showMessageDialog(activity, "Нет интернет соединения");
        return false;
    }

    public static void showMessageDialog(final Activity activity, final String message) {
        // The dialog can be requested from any thread because it is built on the main looper. The
        // null listener means OK only closes it.
        runOnMain(() -> new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show());
    }

    // the message area of the dialog scrolls
    public static void showLongMessageDialog(Activity activity, String message) { showMessageDialog(activity, message); }

    /**
     * Hints, long messages and plain messages currently all open the same dialog.
     */
    public static void showHintDialog(Activity activity, String hint) { showMessageDialog(activity, hint); }

    public static void showLoadingDialog(final Activity activity) {
        // If this activity's loader is already showing, nothing changes. A loader left by another
        // activity, or one no longer showing, is dismissed and replaced. Because
        // setCancelable(false) means Back does not close it, each show needs a matching
        // dismissLoadingDialog or a timed loader.
        runOnMain(() -> {
            if (loadingDialog != null) {
                if (loadingDialog.getOwnerActivity() == activity && loadingDialog.isShowing()) return;
                loadingDialog.dismiss();
            }
            loadingDialog = new Dialog(activity);
            loadingDialog.setOwnerActivity(activity);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(new ProgressBar(activity));
            // The transparent window background leaves only the spinner visible.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        });
    }

    public static void dismissLoadingDialog(Activity activity) {
        // The activity argument is not compared, so this closes whichever loader is current, even
        // one owned by another screen.
        runOnMain(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        });
    }

    // the loader closes itself after ms
    public static void showTimedLoadingDialog(final Activity activity, final long ms) {
        // Already on the main thread, showLoadingDialog runs inline, so the next line captures the
        // dialog now current. That may be an earlier loader of the same activity, and the timer
        // then closes it too. When ms pass, only that same dialog is dismissed. With 3000 ms and a
        // new loader shown at 1000 ms, nothing is closed at 3000 ms.
        runOnMain(() -> {
            showLoadingDialog(activity);
            final Dialog shown = loadingDialog;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (loadingDialog == shown) dismissLoadingDialog(activity);
            }, ms);
        });
    }

    // before show(): no focus, so the system bars stay hidden
    public static void applyImmersiveMode(Dialog dialog) {
        // getWindow() returns the window of the created dialog; the flags stay on it until
        // clearDialogFlags.
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // With the sticky flag, a swipe shows the bars only briefly and then hides them again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // after show(): the dialog takes focus again
    public static void clearDialogFlags(Dialog dialog) {
        // Clearing FLAG_NOT_FOCUSABLE lets the dialog receive touches and keys again.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // overlays: the end state is set at once, the animation only fades
    public static void fadeIn(View view) {
        // Both fades last 300 ms.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static void fadeOut(View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    // resId is a drawable or a colour
    public static void setBackground(Context ctx, View view, int resId) {
        view.setBackground(ContextCompat.getDrawable(ctx, resId));
    }

    // chat bubble
    public static Drawable createRoundedBackground(Context ctx) {
        // The corner radius is 10 dp converted to pixels, while the stroke width of 2 is raw
        // pixels. At density 3 that gives 30 px corners and a 2 px border.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(10 * ctx.getResources().getDisplayMetrics().density);
        drawable.setStroke(2, Color.GRAY);
        return drawable;
    }

    // onDestroy: the loader of a closed screen goes with it
    public static void recycleActivityViews(Activity activity) {
        // Only a loader owned by the closing activity is dismissed; another screen's loader stays.
        if (loadingDialog != null && loadingDialog.getOwnerActivity() == activity) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // ======== ads ========

    public static void initAppodeal(Activity activity) {
        // The guard uses the same REWARDED_VIDEO check as isAppodealInitialized, so calls from
        // later screens do not initialise it again.
        if (!isAppodealInitialized()) {
            Appodeal.initialize(activity, appodealKey, Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO);
        }
    }

    // true: Appodeal serves the ads, false: Yandex
    public static boolean isAppodealInitialized() { return Appodeal.isInitialized(Appodeal.REWARDED_VIDEO); }

    // a rewarded video can be shown
    public static boolean isAdReady() {
        // Appodeal keeps its own cache, so readiness is asked from the SDK. For Yandex it is just
        // whether rewardedAd holds an ad.
        return isAppodealInitialized() ? Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) : rewardedAd != null;
    }

    // drops the shown Yandex rewarded ad and loads the next one
    public static void resetRewardedAd(Context ctx) {
        // rewardedAd is cleared first, so isAdReady stays false until the next load completes. A
        // failed load leaves it null, and nothing here retries.
        rewardedAd = null;
        if (rewardedAdLoader == null) {
            // The loader keeps the context it was first created with. loadAds passes the
            // application context, so the loader does not hold on to a screen.
            rewardedAdLoader = new RewardedAdLoader(ctx);
            rewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
                @Override
                public void onAdLoaded(RewardedAd ad) { rewardedAd = ad; }

                @Override
                public void onAdFailedToLoad(AdRequestError error) { }
            });
        }
        rewardedAdLoader.loadAd(new AdRequestConfiguration.Builder(REWARDED_UNIT).build());
    }

    // after the word screen is laid out: a rewarded video for swapping the words
    public static void loadAds(Activity activity) {
        // Nothing is loaded when Appodeal serves the ads or a Yandex ad is already waiting, so a
        // ready ad is never thrown away.
        if (!isAppodealInitialized() && rewardedAd == null) resetRewardedAd(activity.getApplicationContext());
    }

    /**
     * The first call fixes the loader's context, as with the rewarded loader. Each later call
     * starts a new request whose result replaces interstitialAd.
     */
    public static void loadInterstitialAd(Context ctx) {
        if (interstitialAdLoader == null) {
            interstitialAdLoader = new InterstitialAdLoader(ctx);
            interstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(InterstitialAd ad) { interstitialAd = ad; }

                @Override
                public void onAdFailedToLoad(AdRequestError error) { }
            });
        }
        interstitialAdLoader.loadAd(new AdRequestConfiguration.Builder(INTERSTITIAL_UNIT).build());
    }

    // interstitials keep AD_INTERVAL between each other and after the start
    public static void markAdShown() { lastAdTime = SystemClock.elapsedRealtime(); }

    /**
     * Both interstitial paths share lastAdTime. Once 60000 ms of elapsedRealtime have passed since
     * it, the check is true.
     */
    private static boolean isAdIntervalOver() { return SystemClock.elapsedRealtime() - lastAdTime >= AD_INTERVAL; }

    public static void showYandexAd(Context appCtx, Activity activity) {
        // An ad must be loaded and the minute must be over. Afterwards the ad is dropped, and this
        // method does not load the next one; that needs another loadInterstitialAd call.
        if (interstitialAd == null || !isAdIntervalOver()) return;
        interstitialAd.show(activity);
        interstitialAd = null;
        markAdShown();
    }

    public static void showAppodealInterstitial(Activity activity) {
        if (!isAdIntervalOver()) return;
        // The time is recorded only when Appodeal reports a show, so a failed show does not push
        // back the next chance.
        if (Appodeal.show(activity, Appodeal.INTERSTITIAL)) markAdShown();
    }

    // a new banner view each time, since every screen adds it to its own container
    public static void loadBannerAd(Context ctx) {
        // The banner width in dp is widthPixels divided by density. 1080 px at density 2.75 is
        // 392.7, truncated to 392, and stickySize uses that width for a full-width banner.
        bannerAdView = new BannerAdView(ctx);
        bannerAdView.setAdUnitId(BANNER_UNIT);
        bannerAdView.setAdSize(BannerAdSize.stickySize(ctx,
                (int) (ctx.getResources().getDisplayMetrics().widthPixels / ctx.getResources().getDisplayMetrics().density)));
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }
}
