/*
 * Robolectric tests that drive the system-info bridge the way Lua does, by command name and JSON
 * string, and check each answer against what the shadowed Android services were set to report. The
 * sync, syncJson and async helpers are the only route into the bridge; async sends a callback id
 * and then blocks on GameHost until the matching ASYNC_CALL reply arrives. Each test first shapes
 * platform state through Robolectric shadows, settings or broadcasts, and then queries. Monitors
 * and listeners that a test starts are stopped before it ends, so later tests begin with them off.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.host.GameHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class EjoySysinfoTest {
    /**
     * A new game activity is started before every test. Tests use it to read window and display
     * state and to see which activities the bridge started.
     */
    private GameCenterActivity game;
    private Application app;

    @Before
    public void start() throws Exception {
        game = GameHost.startGame();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The result comes back as a raw string. Plain answers such as "true", "3" or "WIFI" are
     * compared directly, and JSON answers go through syncJson.
     */
    private static String sync(String type, String json) {
        return LuaCall.sync_call(type, json, null);
    }

    private static JSONObject syncJson(String type, String json) throws Exception {
        return new JSONObject(sync(type, json));
    }

    /**
     * Fails the test if no reply arrives within the 5000 timeout. Every async call in this file
     * passes its own callback id, so a reply cannot be taken for another call's.
     */
    private static JSONObject async(String type, int cbid, String json) throws Exception {
        LuaCall.async_call(type, cbid, json, null);
        EjoySDK.LuaCallbackAction a = GameHost.await("ASYNC_CALL", cbid, 5000);
        assertNotNull(type + " answered", a);
        return new JSONObject(a.msg);
    }

    @Test
    public void idsComeFromTheDeviceAndTheServicesAndStay() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", syncJson("SYSINFO_DEVICE_ANDROID_ID", "{}").getString("android_id"));
        assertEquals("a1b2c3", sync("SYSINFO_DEVICE_ID", "{}"));
        // The UUID is read twice and must be the same both times, so it stays fixed between calls.
        String uuid = syncJson("GET_UUID", "{}").getString("value");
        assertEquals(uuid, syncJson("GET_UUID", "{}").getString("value"));
        // Only the lengths of these ids are checked, 24 characters for UTDID and 32 for OAID, not
        // their content.
        assertEquals(24, syncJson("GET_UTDID", "{}").getString("value").length());
        assertEquals(32, syncJson("GET_OAID", "{}").getString("value").length());
        String adid = syncJson("GET_GOOGLE_ADVERTISING_ID", "{}").getString("value");
        // The sync and async forms of the advertising-id command must return the same value.
        assertEquals(adid, async("GET_GOOGLE_ADVERTISING_ID", 11, "{}").getString("value"));
    }

    @Test
    public void batteryAnswersWhatTheBatteryReports() throws Exception {
        // Level 30 on a scale of 200 gives different answers from the two commands.
        // SYSINFO_BATTERY passes the raw level through as 30, while V2 scales it to a percentage:
        // 30 * 100 / 200 = 15.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(battery);
        // The current is negative, and EXT is expected to return it as -1200, sign included.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1200);
        assertEquals(30, syncJson("SYSINFO_BATTERY", "{}").getInt("level"));
        JSONObject v2 = async("SYSINFO_BATTERY_V2", 21, "{}");
        assertEquals(15, v2.getInt("percent"));
        assertTrue(v2.getBoolean("charging"));
        assertEquals(-1200, async("SYSINFO_BATTERY_EXT", 22, "{}").getInt("current_now"));
        // Only the presence of the level key is checked here, because the launch reading may have
        // been taken before this broadcast.
        assertTrue(syncJson("SYSINFO_LAUNCH_BATTERY", "{}").has("level"));
    }

    @Test
    public void appAndDeviceFactsMatchThePackageAndTheBuild() throws Exception {
        // These commands answer as strings, yet the static list below carries the same version
        // code as a JSON int.
        assertEquals("30097", sync("SYSINFO_APP_VERSION_CODE", "{}"));
        assertEquals("3.9.2", sync("SYSINFO_APP_VERSION_NAME", "{}"));
        assertEquals(app.getPackageName(), sync("SYSINFO_PACKAGE_NAME", "{}"));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                sync("SYSINFO_APP_NAME", "{}"));
        assertEquals(Build.VERSION.RELEASE, sync("SYSINFO_OS_VERSION", "{}"));
        assertEquals(Build.MODEL, sync("SYSINFO_MODEL", "{}"));
        assertEquals(Build.BRAND, sync("SYSINFO_BRAND", "{}"));
        JSONObject all = syncJson("SYSINFO_STATIC_LIST", "{}");
        assertEquals(30097, all.getInt("app_version_code"));
        assertEquals(Build.VERSION.SDK_INT, all.getInt("sdk_int"));
        // A key that does not exist comes back as an empty string rather than being left out, so
        // getString does not throw.
        JSONObject props = syncJson("GET_SYSTEM_PROPERTIES", "{\"keys\":[\"ro.build.version.sdk\",\"no.such.key\"]}");
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), props.getString("ro.build.version.sdk"));
        assertEquals("", props.getString("no.such.key"));
    }

    @Test
    public void screenAnswersMatchTheDisplayAndTheContentView() throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bars. The width and density from SYSINFO_SCREEN must match
        // these, not the app-area metrics.
        game.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        JSONObject screen = syncJson("SYSINFO_SCREEN", "{}");
        assertEquals(metrics.widthPixels, screen.getInt("width"));
        assertEquals(metrics.densityDpi, screen.getInt("density_dpi"));
        // Refresh rates are floats, so they are compared with a 0.01 tolerance.
        assertEquals(game.getWindowManager().getDefaultDisplay().getRefreshRate(),
                async("GET_SCREEN_REFRESH_RATE", 31, "{}").getDouble("refresh_rate"), 0.01);
        JSONObject content = async("SYSINFO_SCREEN_CONTENT_SIZE", 32, "{}");
        // The content size is the width of the android.R.id.content view, which can be narrower
        // than the display width checked above.
        assertEquals(game.findViewById(android.R.id.content).getWidth(), content.getInt("width"));
        // cutout: the window's, Lua's own once set, the window's again once cleared
        assertFalse(syncJson("GET_CUTOUT_INFO", "{}").getJSONObject("value").getBoolean("manual"));
        sync("UPATE_CUTOUT_INFO", "{\"safe_top\":80}");
        assertEquals(80, syncJson("GET_CUTOUT_INFO", "{}").getJSONObject("value").getInt("safe_top"));
        sync("UPATE_CUTOUT_INFO", "{}");
        assertFalse(syncJson("GET_CUTOUT_INFO", "{}").getJSONObject("value").getBoolean("manual"));
    }

    @Test
    public void memoryStorageAndGpuAnswersComeFromTheSystem() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB total and 1L << 30 is 1 GiB available, so the two figures are easy to
        // tell apart in the answers.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4L << 30, syncJson("SYSINFO_MEMORY", "{}").getLong("total"));
        JSONObject v2 = async("SYSINFO_MEMORY_V2", 41, "{}");
        assertEquals(1L << 30, v2.getLong("avail"));
        // Only the presence of pss_total_kb is checked, since that value is not set through the
        // shadow.
        assertTrue(v2.has("pss_total_kb"));
        // Arguments are total, free and available block counts: 1000, 400 and 300. The bridge's
        // "free" is expected to be 300 * BLOCK_SIZE, the available blocks, not the 400 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        // External storage is marked as mounted so that GET_STORAGE_INFO includes the external
        // files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject storage = syncJson("SYSINFO_STORAGE", "{}");
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, storage.getLong("total"));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, storage.getLong("free"));
        JSONObject info = syncJson("GET_STORAGE_INFO", "{}");
        assertEquals(app.getFilesDir().getAbsolutePath(), info.getJSONObject("internal").getString("path"));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), info.getJSONObject("external").getString("path"));
        JSONObject gpu = async("GET_GPU_INFO", 42, "{}");
        // The answers are compared as text, so both commands must give the same fields with the
        // same values in the same order.
        assertEquals(gpu.toString(), syncJson("SYSINFO_OPENGL", "{}").toString());
    }

    @Test
    public void cpuMonitorRunsOnlyBetweenStartAndStop() throws Exception {
        // The monitor is stopped first so the test begins from a known off state.
        sync("SYSINFO_CPU_STOP_MONITOR", "{}");
        assertEquals("false", sync("SYSINFO_CPU_MONITOR_ENABLE", "{}"));
        // While the monitor is off, a usage request still gets an answer, with monitor set to
        // false.
        assertFalse(async("SYSINFO_CPU_USAGE", 51, "{}").getBoolean("monitor"));
        sync("SYSINFO_CPU_START_MONITOR", "{}");
        // Start is called twice on purpose. The enabled flag must be true, and after about 1.3
        // seconds there must be exactly one sample, so the second start must not add a second
        // sampler.
        sync("SYSINFO_CPU_START_MONITOR", "{}");
        assertEquals("true", sync("SYSINFO_CPU_MONITOR_ENABLE", "{}"));
        Thread.sleep(1300);
        JSONObject usage = async("SYSINFO_CPU_USAGE", 52, "{}");
        assertTrue(usage.getBoolean("monitor"));
        assertEquals(1, usage.getInt("samples"));
        assertTrue(usage.getDouble("usage") >= 0);
        sync("SYSINFO_CPU_STOP_MONITOR", "{}");
        assertEquals("false", sync("SYSINFO_CPU_MONITOR_ENABLE", "{}"));
    }

    @Test
    public void networkAnswersFollowTheActiveNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed active network is swapped between steps, and each command must follow it.
        // Wi-Fi gives type "1" and state "1", mobile LTE gives type "3", name "4G" and state "2",
        // and no network gives "0" and "NONE".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("1", sync("SYSINFO_NETWORK_TYPE", "{}"));
        assertEquals("WIFI", sync("SYSINFO_NETWORK_TYPE_NAME", "{}"));
        assertEquals("1", sync("SYSINFO_NETWORK_CURRENT_STATE", "{}"));
        assertTrue(syncJson("SYSINFO_WIFI_INFO", "{}").getBoolean("connected"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("3", sync("SYSINFO_NETWORK_TYPE", "{}"));
        assertEquals("4G", sync("SYSINFO_NETWORK_TYPE_NAME", "{}"));
        assertEquals("2", sync("SYSINFO_NETWORK_CURRENT_STATE", "{}"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Op");
        assertEquals("Op", syncJson("SYSINFO_MOBILE_INFO", "{}").getString("network_operator_name"));
        // VPN starts out false for the active network; it turns true only once that network's
        // capabilities include TRANSPORT_VPN.
        assertEquals("false", sync("SYSINFO_VPN_CONNECTED", "{}"));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("true", sync("SYSINFO_VPN_CONNECTED", "{}"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", sync("SYSINFO_NETWORK_TYPE", "{}"));
        assertEquals("NONE", sync("SYSINFO_NETWORK_TYPE_NAME", "{}"));
    }

    @Test
    public void aNetworkChangeReachesEveryListenerWhileTheMonitorRuns() throws Exception {
        final List<Integer> heard = new ArrayList<>();
        // The listener records every status value it receives. The test reads the last value after
        // a change, and the count after the monitor stops.
        EjoySDK.getInstance().registerNetworkStatusChanged(status -> heard.add(status.getNetStatus().getValue()));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        sync("SYSINFO_NETWORK_MONITOR_START", "{}");
        // With no active network, the connectivity broadcast must bring NetStatus.NONE to the
        // listener.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHost.idle();
        assertEquals(EjoyNetworkInfo.NetStatus.NONE.getValue(), (int) heard.get(heard.size() - 1));
        sync("SYSINFO_NETWORK_MONITOR_STOP", "{}");
        // After the monitor stops, a further broadcast must not add any entry to the list.
        int before = heard.size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHost.idle();
        assertEquals(before, heard.size());
    }

    @Test
    public void packagesAndUrlsAreCheckedAndOpened() throws Exception {
        // An empty request with no pkgName answers "false" instead of failing.
        assertEquals("true", sync("HAS_PKG_INSTALLED", "{\"pkgName\":\"" + app.getPackageName() + "\"}"));
        assertEquals("false", sync("HAS_PKG_INSTALLED", "{\"pkgName\":\"com.example.missing\"}"));
        assertEquals("false", sync("HAS_PKG_INSTALLED", "{}"));
        assertEquals("false", sync("OPEN_APP", "{\"pkgName\":\"com.example.missing\"}"));
        assertEquals("true", sync("OPEN_APP", "{\"pkgName\":\"" + app.getPackageName() + "\"}"));
        // getNextStartedActivity takes the intent off the queue, so each later check sees only
        // activities started after this one.
        assertEquals(app.getPackageName(), shadowOf(game).getNextStartedActivity().getPackage());
        // This answers "false" until a ResolveInfo is registered for the matching ACTION_VIEW
        // intent. So the command checks whether some activity can handle the URL, not only whether
        // the URL is well formed.
        assertEquals("false", sync("SYSINFO_CAN_OPEN_URL", "{\"url\":\"https://example.com/\"}"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertEquals("true", sync("SYSINFO_CAN_OPEN_URL", "{\"url\":\"https://example.com/\"}"));
        assertEquals("true", sync("CAN_RESOLVE_ACTIVITY", "{\"uri\":\"https://example.com/\"}"));
        // With a package and class name, resolution targets that exact component. The game
        // activity resolves, but a missing class or package does not.
        String component = "{\"pkgName\":\"" + app.getPackageName() + "\",\"className\":\"";
        assertEquals("true", sync("CAN_RESOLVE_ACTIVITY", component + GameCenterActivity.class.getName() + "\"}"));
        assertEquals("false", sync("CAN_RESOLVE_ACTIVITY", component + "com.example.Missing\"}"));
        assertEquals("false", sync("CAN_RESOLVE_ACTIVITY", "{\"pkgName\":\"com.example.missing\",\"className\":\"A\"}"));
        assertEquals("false", sync("SYSINFO_CAN_OPEN_URL", "{\"url\":\"no url\"}"));
        // SYSINFO_OPEN_URL is sent through invoke rather than sync, and it starts nothing for a
        // string that is not a URL.
        LuaCall.invoke("SYSINFO_OPEN_URL", "{\"url\":\"no url\"}", null);
        GameHost.idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        LuaCall.invoke("SYSINFO_OPEN_URL", "{\"url\":\"https://example.com/\"}", null);
        GameHost.idle();
        assertEquals("https://example.com/", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void installAppHandsAnApkToTheInstallerOnlyWhenAllowed() throws Exception {
        // A path with no file behind it fails at once, before any permission handling.
        assertFalse(async("INSTALL_APP", 61, "{\"path\":\"/no/such.apk\"}").getBoolean("succ"));
        File apk = new File(app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        String params = "{\"path\":\"" + apk.getAbsolutePath() + "\"}";
        // The file exists, but installs from unknown sources are not allowed yet. The call fails
        // and sends the user to the unknown-app-sources settings screen.
        assertFalse(async("INSTALL_APP", 62, params).getBoolean("succ"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(game).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the APK is handed over through a content URI with the
        // package-archive MIME type, not a file path.
        assertTrue(async("INSTALL_APP", 63, params).getBoolean("succ"));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void simulatorCheckReadsTheBuildAndReportsLuasFlag() throws Exception {
        // The build fingerprint and the flag set from Lua are both arranged, and the answer
        // carries the detection result and the Lua flag as separate fields.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic:15/x/1:user/release-keys");
        sync("SET_SIMULATOR_FLAG", "{\"is_simulator\":true}");
        JSONObject result = syncJson("IS_SIMULATOR_BY_C_NATIVE", "{}");
        assertTrue(result.getBoolean("is_simulator"));
        assertTrue(result.getBoolean("lua_flag"));
    }

    @Test
    public void audioMuteInfoFollowsTheRingerWhileListening() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // With normal ringer mode and a music volume of 5, the device is reported as not muted.
        assertFalse(syncJson("SYSINFO_AUDIO_MUTE_INFO", "{}").getBoolean("is_mute"));
        sync("START_LISTEN_AUDIO_MUTE_INFO", "{}");
        // The listener is stopped in the finally block, so a failed assertion still leaves it
        // closed for later tests.
        try {
            assertEquals("true", sync("IS_AUDIO_MUTE_LISTEN_OPEN", "{}"));
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // The switch to silent ringer mode reaches the bridge only through this broadcast
            // while listening is on.
            app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
            GameHost.idle();
            JSONObject info = syncJson("SYSINFO_AUDIO_MUTE_INFO", "{}");
            assertTrue(info.getBoolean("is_mute"));
            assertEquals(AudioManager.RINGER_MODE_SILENT, info.getInt("ringer_mode"));
        } finally {
            sync("STOP_LISTEN_AUDIO_MUTE_INFO", "{}");
        }
        assertEquals("false", sync("IS_AUDIO_MUTE_LISTEN_OPEN", "{}"));
    }

    @Test
    public void brightnessIsSetInRangeOnlyAndResetToTheSystems() throws Exception {
        // A system brightness of 51 out of 255 reads back as 51 / 255 = 0.2.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2, Double.parseDouble(sync("GET_BRIGHTNESS", "{}")), 0.001);
        // The override is applied to the activity window's screenBrightness and does not change
        // the system setting.
        sync("SET_BRIGHTNESS", "{\"brightness\":0.75}");
        assertEquals(0.75f, game.getWindow().getAttributes().screenBrightness, 0.001);
        // Values above 1 and below 0 are ignored, so the earlier 0.75 stays in place.
        sync("SET_BRIGHTNESS", "{\"brightness\":1.5}");
        sync("SET_BRIGHTNESS", "{\"brightness\":-0.5}");
        assertEquals("0.75", sync("GET_BRIGHTNESS", "{}"));
        // Reset puts the window value back to -1, the no-override value, so GET_BRIGHTNESS again
        // reports the system's 0.2.
        sync("RESET_BRIGHTNESS", "{}");
        assertEquals(-1f, game.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(0.2, Double.parseDouble(sync("GET_BRIGHTNESS", "{}")), 0.001);
    }
}
