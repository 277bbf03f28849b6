// Stand-in for the Naver map SDK's DataError (com.nhn.android.maps.nmapdata, not served): a
// failed data request, by code and message (the message may be null).
package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.nmapmodel.ResultModel;

public class DataError {
    public int mErrCode;
    public String mErrMsg;

    public DataError(int errCode, String errMsg) {
        mErrCode = errCode;
        mErrMsg = errMsg;
    }

    /** The error a parsed reply carries in its errInfo. */
    public DataError(ResultModel result) {
        this(result.errInfo.code, result.errInfo.message);
    }
}
