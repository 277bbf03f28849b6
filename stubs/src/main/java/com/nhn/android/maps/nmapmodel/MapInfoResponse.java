// Stand-in for the Naver map SDK's MapInfoResponse (com.nhn.android.maps.nmapmodel, not served):
// the parsed reply to a map info request.
package com.nhn.android.maps.nmapmodel;

import com.nhn.android.maps.nmapdata.MapResponse;

public class MapInfoResponse extends ResultModel {
    public MapResponse mapResponse;
}
