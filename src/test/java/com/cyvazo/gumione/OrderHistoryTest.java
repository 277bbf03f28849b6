package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import app.db.DatabaseManager;
import app.packet.OrderDetail;

/**
 * An order detail frame built byte by byte is saved to the local history and read back by the
 * history screen with the same fields the order dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

	@Test
	public void savedOrderComesBackFromTheHistory() throws Exception {
		GlobalRepository.createInstance().setRemarkEOrderView(5);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeInt(body, 503); writeInt(body, 1); writeShort(body, 0); writeShort(body, 0);
		writeInt(body, 25000); writeInt(body, 3000); writeShort(body, 1); writeShort(body, 0);
		writeInt(body, 35820000); writeInt(body, 127140000);
		String text = "중앙대리\u000406312345678\u000414:25\u000401099998888\u0004김고객\u0004전주역\u0004익산역"
				+ "\u0004짐 있음\u0004-\u000414:30:00\u0004카드\u00041";
		body.write(text.getBytes("EUC-KR")); body.write(0);
		OrderDetail order = new OrderDetail();
		order.parse(body.toByteArray());
		order.setState(4);
		order.setCabaFlag(true);
		order.setTel4("8888");

		DatabaseManager history = new DatabaseManager(RuntimeEnvironment.getApplication());
		history.saveHistory(order);
		history.close();

		OrderHistoryListActivity screen = Robolectric.buildActivity(OrderHistoryListActivity.class).create().get();
		screen.refreshHistoryList();
		assertEquals("종료: 전주역", screen.historyItems.get(0).get("text1"));

		OrderDetail saved = screen.loadOrder(503);
		assertEquals(503, saved.getOrderId());
		assertEquals(4, saved.getState());
		assertTrue(saved.isDeletable());
		assertEquals("중앙대리", saved.getCompany());
		assertEquals("06312345678", saved.getPhoneNumber());
		assertEquals("14:25", saved.getTimeText());
		assertEquals("01099998888", saved.getDriverPhone());
		assertEquals("김고객", saved.getCustomerMemo());
		assertEquals("전주역", saved.getDeparture());
		assertEquals("익산역", saved.getDestination());
		assertEquals("전화후 출발", saved.getImportantNote());
		assertEquals(25000, saved.getAmount());
		assertEquals(3000, saved.getCoin());
		assertEquals("카드", saved.getAddress());
		assertEquals("1", saved.getTag());
		assertTrue(saved.getCabaFlag());
		assertEquals("8888", saved.getTel4());
		assertEquals(35820000, saved.getLatitude());
		assertEquals(127140000, saved.getLongitude());
		assertEquals(order.getRemark(), saved.getRemark());
		assertTrue(saved.getRemark().contains("배차: 14시 30분"));
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff); out.write((v >> 16) & 0xff); out.write((v >> 24) & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff);
	}
}
