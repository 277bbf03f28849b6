// Stand-in for the Kakao SDK's KakaoSdk (com.kakao.sdk.common, not served), under the minified
// names its callers use: d.d.a.a.a.c(Context, String) is KakaoSdk.init(context, appKey). It keeps
// the app key for the NaviClient stand-in.
package d.d.a.a;

import android.content.Context;

public final class a {
    private static String appKey = null;

    /** init(Context, String appKey) */
    public static void c(Context context, String key) {
        // The context goes unused here, unlike the Kakao SDK's init, which reads the app's details
        // from it.
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }
}
