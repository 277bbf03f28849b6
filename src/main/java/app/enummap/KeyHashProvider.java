package app.enummap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

public class KeyHashProvider {

    /**
     * The key hash that Kakao's developer console asks for.
     */
    public static class Signer {

        /**
         * Base64 (no line breaks) of the SHA-1 digest of the app's first signing certificate, or
         * "" when the package has no signature or the digest is unavailable.
         */
        @SuppressWarnings("deprecation")
        public static String getKeyHash(Context context) {
            try {
                // Only the first certificate is hashed, so a package with several signers still
                // yields one hash.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (info == null || info.signatures == null || info.signatures.length == 0)
                    return "";

                Signature signature = info.signatures[0];
                // "SHA" names SHA-1 in the Java security providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("KeyHashProvider", e.toString());
            }
            return "";
        }
    }
}
