// Stand-in for the Naver map SDK's ResultModel (com.nhn.android.maps.nmapmodel, not served): the
// base of a parsed server reply; errInfo is set when the server reported an error.
package com.nhn.android.maps.nmapmodel;

public class ResultModel {
    public NMapError errInfo = null;
}
