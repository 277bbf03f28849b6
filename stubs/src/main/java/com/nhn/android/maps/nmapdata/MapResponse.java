// Stand-in for the Naver map SDK's MapResponse (com.nhn.android.maps.nmapdata, not served): the
// raw fields of a map info reply; code 0 means success.
package com.nhn.android.maps.nmapdata;

public class MapResponse {
    public int code;
    public String mapVersionUrl;
    public String satelliteVersionUrl;
    public String mapVersionUrlHD;
    public String satelliteVersionUrlHD;
    public String hybridVersionUrlHD;
    public String hybridVersionUrl;
    public String mapVersionMerged;
    public String mapVersionMergedHD;

    public boolean isSuccess() {
        return code == 0;
    }
}
