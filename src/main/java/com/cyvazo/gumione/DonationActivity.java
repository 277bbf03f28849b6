/*
 * Builds a read-only screen from the static donation fields of PacketDonationInfo. onCreate joins
 * the code, title, amount, date and note into labelled lines, puts them in a padded TextView and
 * wraps that in a ScrollView so a long note can scroll.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.packet.PacketDonationInfo;

/**
 * Shows the donation details of the last 'A' reply (PacketDonationInfo's fields).
 */
public class DonationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuffer sb = new StringBuffer();
		sb.append("코드: ").append(text(PacketDonationInfo.donationCode)).append("\n");
		sb.append("제목: ").append(text(PacketDonationInfo.donationTitle)).append("\n");
		sb.append("금액: ").append(text(PacketDonationInfo.donationAmount)).append("\n");
		sb.append("일자: ").append(text(PacketDonationInfo.donationDate)).append("\n");
		sb.append("비고: ").append(text(PacketDonationInfo.donationNote));

		TextView tv = new TextView(this);
		tv.setPadding(20, 20, 20, 20);
		tv.setTextSize(18);
		tv.setText(sb.toString());

		ScrollView scroll = new ScrollView(this);
		scroll.addView(tv);
		setContentView(scroll);
		setTitle("후원 내역");
	}

	/**
	 * StringBuffer.append(null) would print the word null, so a field not yet filled shows as a
	 * blank after its label instead.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
