// Stand-in for the Naver map SDK's MapInfo (com.nhn.android.maps.nmapmodel, not served): the tile
// version URLs of each map type, as the map API server gives them.
package com.nhn.android.maps.nmapmodel;

public class MapInfo {

    public static class Info {
        public String mapVersionUrl;
        public String satelliteVersionUrl;
        public String mapVersionUrlHD;
        public String satelliteVersionUrlHD;
        public String hybridVersionUrlHD;
        public String hybridVersionUrl;
        public String mapVersionMerged;
        public String mapVersionMergedHD;
    }

    public final Info info = new Info();

    /** Reads one field of the server reply: trimmed, and null when it is missing or blank. */
    public static String parse(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
