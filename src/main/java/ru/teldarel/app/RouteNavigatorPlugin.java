/*
 * Exposes an open call that routes between two coordinates through the first app that accepts it:
 * Yandex Maps, then 2GIS, each tried only if installed, then any geo handler, then a Yandex web
 * map. The call resolves with the name of the provider that launched. It rejects when any
 * coordinate is invalid or when every launch fails.
 */
package ru.teldarel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "RouteNavigator")
public class RouteNavigatorPlugin extends Plugin {
    private static final String YANDEX = "ru.yandex.yandexmaps";
    private static final String DGIS = "ru.dublgis.dgismobile";

    /**
     * Rejects null, NaN, infinities and values beyond plus or minus max; e.g. latitude 91 fails
     * against max 90.
     */
    private static boolean validCoordinate(Double value, double max) {
        return value != null && Double.isFinite(value) && Math.abs(value) <= max;
    }

    /**
     * A missing package or a refused package query both count as not installed.
     */
    private boolean installed(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | SecurityException exception) {
            return false;
        }
    }

    /**
     * Returns false instead of throwing when no activity handles the URI or the launch is refused.
     * NEW_TASK lets the start work from a non-activity context.
     */
    private boolean tryLaunch(Uri uri, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (packageName != null) intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }

    private void resolve(PluginCall call, String provider) {
        JSObject result = new JSObject();
        result.put("provider", provider);
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        Double fromLatitude = call.getDouble("fromLat");
        Double fromLongitude = call.getDouble("fromLon");
        Double toLatitude = call.getDouble("toLat");
        Double toLongitude = call.getDouble("toLon");
        if (!validCoordinate(fromLatitude, 90) || !validCoordinate(fromLongitude, 180)
            || !validCoordinate(toLatitude, 90) || !validCoordinate(toLongitude, 180)) {
            call.reject("Invalid route coordinates");
            return;
        }

        // Locale.US keeps a dot as the decimal separator; 55.75, 37.6 becomes
        // "55.750000,37.600000".
        String fromText = String.format(Locale.US, "%.6f,%.6f", fromLatitude, fromLongitude);
        String toText = String.format(Locale.US, "%.6f,%.6f", toLatitude, toLongitude);

        if (installed(YANDEX) && tryLaunch(Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + fromText + "~" + toText + "&rtt=mt"), YANDEX)) {
            resolve(call, "yandex");
            return;
        }
        // 2GIS expects longitude before latitude
        Uri uri = Uri.parse(String.format(
            Locale.US,
            "https://2gis.ru/directions/tab/pedestrian/points/%.6f,%.6f%%7C%.6f,%.6f",
            fromLongitude,
            fromLatitude,
            toLongitude,
            toLatitude
        ));
        // In the format above, %%7C prints as %7C, the URL-encoded bar that separates the two
        // points.
        if (installed(DGIS) && tryLaunch(uri, DGIS)) {
            resolve(call, "2gis");
            return;
        }
        // The geo URI carries only the destination, so the start point is dropped in this
        // fallback.
        if (tryLaunch(Uri.parse("geo:" + toText + "?q=" + toText), null)) {
            resolve(call, "system");
            return;
        }
        if (tryLaunch(Uri.parse("https://yandex.ru/maps/?rtext=" + fromText + "~" + toText + "&rtt=mt"), null)) {
            resolve(call, "web");
            return;
        }
        // Reached only when all four launch attempts fail.
        call.reject("No navigator available");
    }
}
