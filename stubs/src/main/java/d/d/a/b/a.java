// Stand-in for the Kakao SDK's NaviClient (com.kakao.sdk.navi, not served; Kakao Navi is another
// app), under the minified names its callers use: c() = NaviClient.instance, d(Context) =
// isKakaoNaviInstalled (a package-manager lookup of the Kakao Navi app), e(Location, NaviOption) =
// navigateIntent, an ACTION_VIEW intent for the Kakao Navi app whose URI carries the app key, the
// destination's name, x, y and the coordinate type.
package d.d.a.b;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kakao.sdk.navi.model.Location;
import com.kakao.sdk.navi.model.NaviOption;

public final class a {
    /** The Kakao Navi app's package name. */
    public static final String NAVI_PACKAGE = "com.locnall.KimGiSa";
    public static final String NAVI_SCHEME = "kakaonavi-sdk";

    private static final a instance = new a();

    /** NaviClient.instance */
    public static a c() {
        return instance;
    }

    /** isKakaoNaviInstalled(Context) */
    public boolean d(Context context) {
        try {
            context.getPackageManager().getPackageInfo(NAVI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** navigateIntent(Location destination, NaviOption option) */
    public Intent e(Location destination, NaviOption option) {
        Uri.Builder uri = new Uri.Builder()
                .scheme(NAVI_SCHEME)
                .authority("navigate");
        String appKey = d.d.a.a.a.getAppKey();
        // With no init the key is simply left out here, whereas the Kakao SDK throws when it was
        // never initialized.
        if (appKey != null) {
            uri.appendQueryParameter("appkey", appKey);
        }
        uri.appendQueryParameter("name", destination.getName())
                .appendQueryParameter("x", destination.getX())
                .appendQueryParameter("y", destination.getY())
                .appendQueryParameter("coord_type", option.getCoordType().name().toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage(NAVI_PACKAGE);
        return intent;
    }
}
