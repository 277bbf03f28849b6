// Stand-in for the Naver map SDK's NMapError (com.nhn.android.maps.nmapmodel, not served): an
// error code and its message.
package com.nhn.android.maps.nmapmodel;

public class NMapError {
    public final int code;
    public final String message;

    public NMapError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "NMapError(" + code + ", " + message + ")";
    }
}
