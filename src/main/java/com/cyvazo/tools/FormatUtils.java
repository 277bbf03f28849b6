/*
 * Static helpers that turn distances, integers, digit strings and the current time into display
 * text, and decode EUC-KR byte buffers. Each method builds its own NumberFormat or
 * SimpleDateFormat on every call, so no formatter is shared between callers. All output follows
 * the default locale and time zone.
 */
package com.cyvazo.tools;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class FormatUtils {

	/**
	 * Values under 1000 print in metres, and all others in kilometres rounded to fractionDigits.
	 * The unit is chosen before rounding, so 999.6 with 0 digits prints "1,000 m" in an English
	 * locale, while 1500 with 1 digit gives "1.5 km".
	 */
	public static String formatDistance(double meter, int fractionDigits) {
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(fractionDigits);
		StringBuffer buffer = new StringBuffer();
		if (meter < 1000) {
			buffer.append(formatter.format(meter));
			buffer.append(" m");
		}
		else {
			double kilometer = meter / 1000;
			buffer.append(formatter.format(kilometer));
			buffer.append(" km");
		}
		return buffer.toString();
	}
	
	public static String formatNumber(int value) {
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(3);
		
		// An int has no fraction, so only grouping shows: 1234567 becomes "1,234,567" in an
		// English locale.
		return formatter.format(value);
	}
	
	public static String formatPhoneNumber(String number) {
		String phone_s1 = number;
		String phone_s2 = "";
		String phone_s3 = "";
		
		// Ten digits split 3-3-4, so "0212345678" becomes "021-234-5678". Other lengths fall
		// through with phone_s1 holding the whole input, so "12345" returns "12345--". A null
		// number throws here.
		switch(number.length()) {
		case 10:
			phone_s1 = number.substring(0,3);
			phone_s2 = number.substring(3,6);
			phone_s3 = number.substring(6,10);
			break;
		// Eleven digits split 3-4-4, except 050 numbers, which split 4-3-4 ("0505-123-4567").
		case 11:
			if (number.substring(0, 3).equals("050")) {
				phone_s1 = number.substring(0,4);
				phone_s2 = number.substring(4,7);
				phone_s3 = number.substring(7,11);
			} else {
				phone_s1 = number.substring(0,3);
				phone_s2 = number.substring(3,7);
				phone_s3 = number.substring(7,11);
			}
			break;
		}
		
		return String.format("%s-%s-%s", phone_s1, phone_s2, phone_s3);
	}
	
	public static String getCurrentDateKorean() {
	    // Only ASCII letters are pattern letters, so the Korean characters are copied as literal
	    // text between the fields.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년MM월dd일");
	    Date date = new Date(System.currentTimeMillis());

	    return dateFormat.format(date);
	}
	
	public static String getCurrentDateCompact() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	    Date date = new Date(System.currentTimeMillis());

	    return dateFormat.format(date);
	}

	public static String getCurrentYearMonth() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
	    Date date = new Date(System.currentTimeMillis());

	    return dateFormat.format(date);
	}

	public static String getCurrentDateDashed() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    Date date = new Date(System.currentTimeMillis());

	    return dateFormat.format(date);
	}

	public static String getCurrentDateIso() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    Date date = new Date(System.currentTimeMillis());

	    return dateFormat.format(date);
	}
	
	public static String decodeEucKr(byte[] buffer) {
	    if (buffer == null)
	    	return "";
	    
	    try {
			// trim strips leading and trailing characters up to U+0020, which includes NUL padding
			// left in fixed-size buffers. An unsupported charset logs the error and returns the
			// empty string.
			return new String(buffer, "euc-kr").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    return "";
	}
}
