/*
 * Static helpers used across the app for hashing, overlay-permission checks, placing a call,
 * one-shot sounds, scanning installed packages, posting notices and measuring distance. The
 * methods do not depend on each other. The only state held in this class is the notice counter,
 * which gives each posted notification its own id; isAppInstalled also sets a shared flag in
 * Constants.
 */
package app.log;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.cyvazo.gumione.Constants;
import com.cyvazo.gumione.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class CommonUtils {

    public CommonUtils() {
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or an
     * empty string if the MD5 algorithm is unavailable; a null input throws.
     */
    public static final String md5(final String s) {
        try {
            Constants.title = s;
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "ff".
                // Padding makes 5 become "05", so each byte gives exactly two digits.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 마시멜로 오버레이 권한 체크
    public static boolean canDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context))
                return true;
            else
                return false;
        }

        // Before Android M the overlay permission is granted at install, so no check is needed.
        return true;
    }

    // 전화 연결
    public static void callPhone(String strPhone, Context context) {
        // An empty number does nothing. ACTION_CALL dials at once without showing the dialer, so
        // it needs the call permission.
        if (!strPhone.equals("")) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_CALL);
            it.setData(Uri.parse("tel:" + strPhone));
            context.startActivity(it);
        }
    }

    // 사운드 재생
    public static void playSound(Context context, int soundResourceId) {
        MediaPlayer mpBgm = MediaPlayer.create(context, soundResourceId);
        mpBgm.setLooping(false);
        mpBgm.seekTo(0);
        mpBgm.setVolume(100, 100);
        mpBgm.start();
        // Releasing on completion frees the native player, so each call owns and cleans up its own
        // instance.
        mpBgm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    // 앱 설치여부 체크
    public static boolean isAppInstalled(Context c, String[] apps_List) {
        boolean in_Install = false;
        PackageManager pm = c.getPackageManager();
        List<ApplicationInfo> app_List = pm.getInstalledApplications(0);
        for (int i = 0; apps_List.length > i; i++) {
            for (int j = 0; j < app_List.size(); j++) {
                // Matches by substring of the entry's text, which contains the package name, so a
                // partial name such as a prefix also counts.
                String chkApp = app_List.get(j).toString();
                if (chkApp.contains(apps_List[i])) {
                    // The shared flag is only ever set to true here and is never cleared.
                    Constants.installedAppFound = true;
                    in_Install = true;
                    // Stops at the first match, and the outer check then ends the scan; an empty
                    // list returns false.
                    break;
                }
            }
            if (in_Install) {
                break;

            }
        }
        return in_Install;

    }
    private static int noticeNumber = 0;

    // 공지 알림 표시
    /**
     * Posts a notice as a notification: the first field is the title and the other fields, joined
     * again with commas, the text; a single field is the text under the app name. A tap opens
     * NotiActivity, which brings the app to the front and wakes the screen. Each notice gets its
     * own notification.
     */
    @SuppressWarnings("deprecation")
    public static void sendNotice(Context context, String[] fields) {
        String title = context.getString(R.string.app_name);
        String text = fields[0];
        // For example, {"Sale", "10%", "today"} gives the title "Sale" and the text "10%,today";
        // an empty array throws.
        if (fields.length > 1) {
            title = fields[0];
            StringBuilder body = new StringBuilder(fields[1]);
            for (int i = 2; i < fields.length; i++)
                body.append(",").append(fields[i]);
            text = body.toString();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        // Named like MainReceiver names its targets, so this class needs none of the screens.
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".NotiActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one pending intent,
        // which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required from Android O; creating the same channel id again leaves the existing
            // channel in place.
            manager.createNotificationChannel(new NotificationChannel("notice", "공지사항", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "notice");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Pre-increment makes the first id 1; reusing an id would replace the earlier notice
        // instead of adding another.
        manager.notify(++noticeNumber, builder.build());
    }

    /**
     * Returns the distance in metres as computed by Location.distanceTo, and logs the inputs and
     * the result at error level on each call.
     */
    public static float distanceMeters(double latitude, double longitude, double latitudeB, double longitudeB) {
        Location locationA=new Location("");
        Location locationB=new Location("");

        locationA.setLatitude(latitude);
        locationA.setLongitude(longitude);
        locationB.setLatitude(latitudeB);
        locationB.setLongitude(longitudeB);

        // Distance in metres between the two points.
        float distance = locationA.distanceTo(locationB);
        DebugLog.logError(String.format("거리계산 %f,%f-%f,%f %f",latitude,longitude,latitudeB,longitudeB,distance));
        return distance;
    }
}
