/*
 * Robolectric tests drive MainActivity through its launch, cold-start and new-intent paths and
 * through Bridge plugin calls. Each test then reads back what the WebView loaded or evaluated and
 * which activity was started. JUnit builds a fresh test instance for each test, so the field
 * initialisers give each test its own activity, and packages installed or activity checks turned
 * on in one test do not carry over. Both helpers idle the main looper before reading, because
 * PluginCall posts its answer to the WebView instead of running it at once.
 */
package ru.teldarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The from point is 55.7,37.6 and the to point is 59.9,30.3, all as JSON numbers, since
     * getDouble gives null for anything else; the invalid cases below are edits of this string.
     */
    private static final String ROUTE = "{\"fromLat\":55.7,\"fromLon\":37.6,\"toLat\":59.9,\"toLon\":30.3}";
    /**
     * This is the start of the script PluginCall.answer evaluates for callbackId 7; Android's
     * JSONObject keeps keys in the order they were put, so the helpers only append the success
     * value and its payload.
     */
    private static final String ANSWER = "window.Capacitor.fromNative({\"callbackId\":\"7\",\"success\":";
    /**
     * The query holds from then to as lat,lon with six decimals joined by ~, and the Yandex app
     * link and the web link share it as a suffix.
     */
    private static final String RTEXT = "?rtext=55.700000,37.600000~59.900000,30.300000&rtt=mt";
    /**
     * setup() runs create, start and resume, so the bridge and its WebView exist before the fields
     * below read them.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    private final MainActivity activity = controller.get();
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    /**
     * getNextStartedActivity pops started intents in order and gives null once none are left.
     */
    private final ShadowApplication application = shadowOf(activity.getApplication());

    /**
     * The result is the last page the WebView loaded, so an intent that is ignored returns
     * whatever page was there before.
     */
    private String link(String action, String uri) {
        controller.newIntent(new Intent(action, Uri.parse(uri)));
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastLoadedUrl();
    }

    private String open(String options) throws Exception {
        // The keys match what Bridge.postMessage reads, and callbackId 7 is the value ANSWER
        // expects.
        activity.getBridge().postMessage("{\"callbackId\":\"7\",\"pluginId\":\"RouteNavigator\",\"methodName\":\"open\",\"options\":" + options + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastEvaluatedJavascript();
    }

    private void assertOpens(String provider, String uri, String packageName) throws Exception {
        assertEquals(ANSWER + "true,\"data\":{\"provider\":\"" + provider + "\"}})", open(ROUTE));
        // Each call consumes exactly one started intent, so consecutive checks never see each
        // other's starts.
        Intent intent = application.getNextStartedActivity();
        assertEquals(uri, intent.getDataString());
        // A null packageName means the intent was left implicit.
        assertEquals(packageName, intent.getPackage());
    }

    private void assertRejects(String route, String message) throws Exception {
        assertEquals(ANSWER + "false,\"error\":{\"message\":\"" + message + "\"}})", open(route));
        // A rejected route must start nothing at all.
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void launcherIntentStartsTheWebApp() {
        // A launcher intent carries no data, so the bare app URL is loaded.
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertEquals("Teldarel", activity.getString(R.string.app_name));
    }

    @Test
    public void deepLinksForwardOnlyKnownValues() {
        // Both the https host and the custom scheme must resolve to MainActivity and, on a cold
        // start, carry r=1 onto the app URL.
        for (String uri : new String[] { "https://teldarel.ru/?r=1", "ru.teldarel.app://open?r=1" }) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            assertEquals(MainActivity.class.getName(), activity.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
            assertEquals("https://localhost/?r=1", shadowOf(Robolectric.buildActivity(MainActivity.class, view).setup().get().getBridge().getWebView()).getLastLoadedUrl());
        }
        // Of action, x, p and r, only r, p and action come through, in that order, and r keeps its
        // percent escapes.
        assertEquals("https://localhost/?r=a%20b%26c&p=b&action=go", link(Intent.ACTION_VIEW, "https://teldarel.ru/?action=go&x=1&p=b&r=a%20b%26c"));
        // A 201-character r and an empty p are each dropped while action survives, so every value
        // is checked on its own.
        String kept = link(Intent.ACTION_VIEW, "https://teldarel.ru/?r=" + "x".repeat(201) + "&p=&action=go");
        assertEquals("https://localhost/?action=go", kept);
        // A mailto link and a SEND action leave the page unchanged, which is why both are compared
        // with kept.
        assertEquals(kept, link(Intent.ACTION_VIEW, "mailto:a@teldarel.ru?r=1"));
        assertEquals(kept, link(Intent.ACTION_SEND, "https://teldarel.ru/?r=1"));
    }

    @Test
    public void routeOpensInstalledAppsFirst() throws Exception {
        // The same PackageInfo is installed again under a second name, and the second check
        // expects "yandex" once that package is present too.
        PackageInfo info = new PackageInfo();
        info.packageName = "ru.dublgis.dgismobile";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The 2gis points are lon,lat, from then to, joined by an encoded pipe.
        assertOpens("2gis", "https://2gis.ru/directions/tab/pedestrian/points/37.600000,55.700000%7C30.300000,59.900000", info.packageName);
        info.packageName = "ru.yandex.yandexmaps";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertOpens("yandex", "yandexmaps://maps.yandex.ru/" + RTEXT, info.packageName);
    }

    @Test
    public void routeFallsBackToGeoThenBrowser() throws Exception {
        // With no navigator installed, a package-less geo intent to the destination only is sent;
        // Robolectric does not check, by default, whether anything handles a started intent.
        assertOpens("system", "geo:59.900000,30.300000?q=59.900000,30.300000", null);
        // From here on, starting an intent that nothing resolves fails, so with no handler for geo
        // or https the call must reject.
        application.checkActivities(true);
        assertRejects(ROUTE, "No navigator available");
        // This activity filters only VIEW https in the default category, so web links resolve
        // while geo still does not, and the web fallback is chosen.
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertOpens("web", "https://yandex.ru/maps/" + RTEXT, null);
    }

    @Test
    public void routeRejectsInvalidCoordinates() throws Exception {
        // Latitude 90.5 and longitude 180.1 are out of range, and renaming toLon leaves that value
        // missing.
        for (String route : new String[] { ROUTE.replace("55.7", "90.5"), ROUTE.replace("37.6", "180.1"), ROUTE.replace("toLon", "x") }) {
            assertRejects(route, "Invalid route coordinates");
        }
    }
}
