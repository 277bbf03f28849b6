package com.cyvazo.tools;

import org.json.JSONObject;

import android.util.Log;

/**
 * Reads the result code of an HTTP API reply: the top-level integer "result", where 1 means the
 * request succeeded, e.g. {"result":1,"results":[{"upgrade":[...]}]}.
 */
public class ResponseParser {
	/**
	 * Returned for a reply that is not a JSON object or has no integer "result".
	 */
	public static final int RESULT_INVALID = -1;

	public static int getResultCode(String json) {
		if (json == null)
			return RESULT_INVALID;

		try {
			// getInt also takes a numeric string: {"result":"1"} gives 1. A missing key or a
			// non-object throws, which gives RESULT_INVALID.
			return new JSONObject(json).getInt("result");
		} catch (Exception e) {
			Log.e("ResponseParser", e.toString());
			return RESULT_INVALID;
		}
	}
}
