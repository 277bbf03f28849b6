package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.packet.OrderList;
import app.packet.PacketMultiOrderItem;

/**
 * Order list frames (OrderList body and a multi-order record) built byte by byte end up as the
 * rows the order list screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListRowsTest {

	@Before
	public void setUp() {
		GlobalRepository.createInstance();
		OrderManager.instance = null;
		// Rider's reported position (mode 2 = manual queue), in microdegrees.
		GlobalRepository.getInstance().getController().getActiveQueue().setMicroCoords(35800000, 127100000);
	}

	@Test
	public void orderFramesBecomeListRows() throws Exception {
		// OrderList: orderId, u16 state, u16 pickup flag, poid, lat, lon, "smemo\ndmemo\ncost\ncoid" NUL
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeInt(body, 501); writeShort(body, 1); writeShort(body, 0);
		writeInt(body, 9001); writeInt(body, 35820000); writeInt(body, 127140000);
		body.write("전주역\n효자동\n15000\n77".getBytes("EUC-KR")); body.write(0);
		OrderList order = new OrderList();
		order.parse(body.toByteArray());
		// The same frame without coordinates (0, 0): no location is known for it.
		byte[] unplaced = body.toByteArray();
		unplaced[0] = (byte) 503;
		java.util.Arrays.fill(unplaced, 12, 20, (byte) 0);
		OrderList noLocation = new OrderList();
		noLocation.parse(unplaced);

		// Multi-order record: u8 textLen, u8 pickup, u16 state, orderId, poid, pla, plo, then the memo.
		byte[] memo = "익산역-B\u0004모현동\u000412000\u00040\u000455\u00041\u00040\u00040\u0004-".getBytes("EUC-KR");
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		rec.write(memo.length); rec.write(1); writeShort(rec, 1);
		writeInt(rec, 502); writeInt(rec, 9002); writeInt(rec, 35900000); writeInt(rec, 126950000);
		PacketMultiOrderItem item = new PacketMultiOrderItem();
		item.parseItem(rec.toByteArray(), 0);
		item.parseMemo(new String(memo, "EUC-KR"));

		OrderManager manager = OrderManager.getInstance();
		manager.addOrder(noLocation);
		manager.addOrder(order);
		manager.addOrderRecord(item);
		manager.refreshList(0, 0);

		Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : manager.getResultRows())
			rows.put(row.get("_id"), row);
		assertEquals(3, rows.size());
		// An order without a location shows "--" and sorts after the measured one.
		assertEquals("--", rows.get("503").get("KM"));
		assertEquals("501", manager.getResultRows().get(0).get("_id"));
		assertEquals("503", manager.getResultRows().get(1).get("_id"));

		Map<String, String> plain = rows.get("501");
		assertEquals("전주역", plain.get("SMemo"));
		assertEquals("효자동", plain.get("DMemo"));
		assertEquals("15", plain.get("Cost"));
		assertEquals("9001", plain.get("poid"));
		assertEquals("false", plain.get("OrderType"));
		assertTrue(Integer.parseInt(plain.get("distance")) > 3000);

		// The pickup record keeps its cost and both coordinates, so it is measured from the rider.
		Map<String, String> pickup = rows.get("502");
		assertEquals("12", pickup.get("Cost"));
		assertEquals("true", pickup.get("OrderType"));
		assertTrue(pickup.get("KM").startsWith("(\ud53d)"));
		assertTrue(Integer.parseInt(pickup.get("distance")) > 10000);

		// The next order skips those whose poid was handled recently (queue A is keyed by poid):
		// 501 and 503 share poid 9001, and the pickup record is not a standard order.
		GlobalRepository.getInstance().setNormalOrderType(1);
		assertEquals(501, manager.findNextOrder(Integer.MAX_VALUE).getOrderId());
		GlobalRepository.getInstance().getQueueA().markTime(9001);
		assertNull(manager.findNextOrder(Integer.MAX_VALUE));
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff); out.write((v >> 16) & 0xff); out.write((v >> 24) & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff);
	}
}
