package app.dispatch.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvazo.gumione.AppSingleton;
import com.cyvazo.gumione.MainTabSingleton;
import com.cyvazo.gumione.Constants;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.OrderInfoDialog;
import com.cyvazo.gumione.OrderManager;
import com.cyvazo.gumione.RequestInfo;
import com.cyvazo.tools.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.db.DatabaseHelper;
import app.db.DatabaseManager;
import app.log.CommonUtils;
import app.packet.MemoSend;
import app.packet.OrderList;
import app.packet.PacketCodeText;
import app.packet.PacketDonationInfo;
import app.packet.PacketNoticeMessage;
import app.packet.PacketOrderResult;
import app.packet.PacketTripInfo;

/**
 * DispatchClient against a server socket on 127.0.0.1 that the test drives byte by byte.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchClientTest {
	static final String PHONE = "01012345678";
	static final String SEP = "\u0004";

	Context context;
	ServerSocket server;
	Socket peer;
	DataInputStream in;
	OutputStream out;
	DispatchClient client;
	final List<Message> bus1 = new ArrayList<Message>();	// AppSingleton
	final List<Message> bus2 = new ArrayList<Message>();	// MainTabSingleton
	Handler recorder1;
	Handler recorder2;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		if (GlobalRepository.getInstance() == null)
			GlobalRepository.createInstance();
		GlobalRepository.getInstance().setDatabaseManager(new DatabaseManager(context));
		Constants.serverHost = "127.0.0.1";
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		DispatchClient.PRIMARY_PORT = server.getLocalPort();

		recorder1 = recorder(bus1);
		recorder2 = recorder(bus2);
		AppSingleton.getInstance().registerHandler(recorder1, "test");
		MainTabSingleton.getInstance().registerHandler(recorder2, "test");

		client = new DispatchClient(new DeviceInfo(context) {
			@Override
			public String getPhoneNumber() {
				return PHONE;
			}
		}, context);
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		if (peer != null)
			peer.close();
		server.close();
		AppSingleton.getInstance().unregisterHandler(recorder1);
		MainTabSingleton.getInstance().unregisterHandler(recorder2);
		DispatchClient.PRIMARY_PORT = 8797;
	}

	@Test
	public void signInSendsThePhoneAndPostsTheResult() throws Exception {
		int version = Constants.version;
		assertEquals(SocketClient.STATUS_OK, client.connect(null));
		accept();

		byte[] login = readFrame('M');
		assertArrayEquals(concat(le(version),
				euckr(PHONE + SEP + CommonUtils.md5(PHONE) + SEP + Build.MODEL)), login);

		send('M', le(0), le(version), le(0));
		send('O', tripInfo());
		assertEquals(SocketClient.STATUS_OK, client.getLoginStatus());

		await(bus1, 2070);
		GlobalRepository repository = GlobalRepository.getInstance();
		assertEquals(0, repository.getLoginResult().getResult());
		assertEquals("홍길동", repository.takeUserInfo().getDriverName());
		assertEquals(3000, repository.getOrderMode());
		assertTrue(Constants.isReady);
	}

	@Test
	public void refusedAndCoinShortSignIns() throws Exception {
		client.connect(null);
		accept();
		readFrame('M');
		send('M', le(4), le(0), le(0));
		assertNotEquals(SocketClient.STATUS_OK, client.getLoginStatus());
		await(bus1, 410);

		client.close();
		peer.close();
		client.connect(null);
		accept();
		readFrame('M');
		send('M', le(1000), le(0), le(0));
		send('O', tripInfo());
		assertNotEquals(SocketClient.STATUS_OK, client.getLoginStatus());
		await(bus1, 415);
		assertEquals(1000, GlobalRepository.getInstance().getLoginResult().getResult());
		assertNotNull(GlobalRepository.getInstance().takeUserInfo());
	}

	@Test
	public void requestsAreEncoded() throws Exception {
		signIn();

		client.requestOrderList("");
		assertArrayEquals(new byte[] {0}, readFrame('L'));
		OrderList order = new OrderList();
		order.setOrderId(77);
		client.sendManualOrder(order);
		assertArrayEquals(le(77), readFrame('J'));
		client.setDispatchState(78, 'P');
		assertArrayEquals(le(78), readFrame('P'));
		client.requestConfirm(2);
		assertArrayEquals(le(2), readFrame('K'));
		client.requestReprocess(1);
		assertArrayEquals(le(1), readFrame('Q'));
		client.requestProgress();
		assertArrayEquals(new byte[0], readFrame('S'));
		client.cancelOrder(2);
		assertArrayEquals(le(2), readFrame(' '));
		client.sendReport(79, "12000", "3000", "시청");
		assertArrayEquals(concat(le(79), euckr("12000" + SEP + "3000" + SEP + "시청"), new byte[] {0}), readFrame('F'));
		client.sendSimpleCommand('N');
		assertArrayEquals(new byte[0], readFrame('N'));
		client.confirmNotice(5);
		assertArrayEquals(le(5), readFrame('n'));
		client.requestRiderInfo();
		readFrame('O');
		client.confirmRiderInfo();
		readFrame('7');
		client.cancelPickup();
		readFrame((char) 0x08);
		client.requestPointGroups();
		readFrame('G');
		client.selectPointGroup(3);
		assertArrayEquals(concat(le(3), le(1)), readFrame('@'));
		client.requestAccountInfo();
		assertArrayEquals(le(PacketDonationInfo.donationCount), readFrame('A'));

		MemoSend memo = new MemoSend();	// the memo in EUC-KR, as the other texts
		memo.setMemo("메모");
		assertArrayEquals(concat(euckr("메모"), new byte[32]), Arrays.copyOfRange(memo.serialize(), 4, 40));
	}

	@Test
	public void orderRepliesReachTheStateAndTheScreens() throws Exception {
		signIn();
		final boolean[] refreshed = {false};
		client.setRefresher(new DispatchClient.Refresher() {
			@Override
			public void refresh() {
				refreshed[0] = true;
			}
		});

		byte[] memo = euckr("시청" + SEP + "역" + SEP + "15000" + SEP + "0" + SEP + "1" + SEP + "1" + SEP + "0" + SEP + "0" + SEP + "메모");
		send('L', le(1), new byte[] {(byte) memo.length, 0, 1, 0}, le(501), le(9), le(35800000), le(127100000), memo);
		await(bus1, 2000);
		assertNotNull(OrderManager.getInstance().getOrderById(501));

		send('r', le(501));
		await(bus1, 2040);
		assertNull(OrderManager.getInstance().getOrderById(501));

		send('D', orderDetail(502, "12:30"));
		await(bus2, 15);
		assertEquals(502, RequestInfo.getInstance().getAssignedOrder().getOrderId());

		send('E', le(0x20), le(30), le(0));
		await(bus2, 14);
		assertEquals(30, GlobalRepository.getInstance().getOrderInfo().getSecondValue());

		send('K', le(1));
		await(bus2, 22);

		OrderInfoDialog.reportSent = false;
		byte[] text = euckr("완료 처리");
		send('R', le(502), le(4000), new byte[] {0, 0, (byte) text.length, 0}, text);
		PacketOrderResult result = (PacketOrderResult) await(bus2, 23).obj;
		assertEquals(502, result.getOrderId());
		assertEquals("완료 처리", result.getMessage());
		assertTrue(OrderInfoDialog.reportSent);

		send('c', le(502), le(4000), new byte[] {0, 0, (byte) text.length, 0}, text);
		assertEquals(502, ((PacketOrderResult) await(bus2, 100).obj).getOrderId());

		bus1.clear();
		send('H', le(4), orderDetail(503, ""));	// no dispatch time
		await(bus1, 2020);
		Cursor cursor = new DatabaseHelper(context).getReadableDatabase()
				.rawQuery("select state, remark from tbhistorys where _id = ?", new String[] {"503"});
		assertTrue(cursor.moveToFirst());
		assertEquals(4, cursor.getInt(0));
		assertTrue(cursor.getString(1).endsWith("배차: 분</font>"));
		cursor.close();

		bus1.clear();
		send('Q', le(1));
		await(bus1, 2040);
		assertTrue(refreshed[0]);
	}

	@Test
	public void noticePointAndMenuRepliesReachTheScreens() throws Exception {
		signIn();
		final BlockingQueue<Object> heard = new ArrayBlockingQueue<Object>(3);
		client.setBlockHistoryListener(new DispatchClient.BlockHistoryListener() {
			@Override
			public void onBlockHistoryReceived(PacketCodeText packet) {
				heard.add(packet);
			}
		});
		client.setAccountInfoListener(new DispatchClient.AccountInfoListener() {
			@Override
			public void onAccountInfoReceived(PacketDonationInfo packet) {
				heard.add(packet);
			}
		});
		client.setRiderInfoListener(new DispatchClient.RiderInfoListener() {
			@Override
			public void onRiderInfoReceived(PacketTripInfo packet) {
				heard.add(packet);
			}
		});

		send('m', le(0), euckr("진행건이 있습니다"), new byte[] {0});
		assertEquals("진행건이 있습니다", ((PacketNoticeMessage) await(bus2, 6).obj).getText());

		send('G', euckr("1/북부|2/남부"), new byte[] {0});
		assertEquals("1/북부|2/남부", await(bus2, 7711).obj);

		byte[] name = euckr("시청");
		byte[] addr = euckr("중앙로 1");
		GlobalRepository.getInstance().getItemList().clear();
		send('\u0015', le(1), le(7), le(35800000), le(127100000), le(name.length), name, le(addr.length), addr);
		await(bus1, 2050);
		assertEquals("시청", GlobalRepository.getInstance().getItemList().get(0).getPointName());

		send('S', le(3), le(5), le(euckr("전주").length + 1), euckr("전주"), new byte[] {0}, le(7), le(1), new byte[] {0},
				le(2), le(euckr("익산").length + 1), euckr("익산"), new byte[] {0});
		await(bus2, 18);
		assertArrayEquals(new String[] {"전주", "", "익산"}, GlobalRepository.getInstance().getSelectedNames());
		assertArrayEquals(new Integer[] {5, 7, 2}, GlobalRepository.getInstance().getSelectedCodes());

		send('V');
		await(bus1, 1210);
		send('\u001b', le(1), le(20), le(4));
		assertTrue(((String) await(bus2, 27).obj).contains("진행건"));

		send('\u0013', le(1), euckr("차단 1건"), new byte[] {0});
		assertEquals("차단 1건", ((PacketCodeText) heard.poll(5, TimeUnit.SECONDS)).getText());
		send('A', euckr("1;후원;5000;20240101;메모"), new byte[] {0});
		assertTrue(heard.poll(5, TimeUnit.SECONDS) instanceof PacketDonationInfo);
		assertEquals("후원", PacketDonationInfo.donationTitle);
		send('O', tripInfo());
		assertEquals("홍길동", ((PacketTripInfo) heard.poll(5, TimeUnit.SECONDS)).getDriverName());
	}

	@Test
	public void lostConnectionAfterSignInAsksForReconnect() throws Exception {
		signIn();
		peer.close();
		await(bus2, 16);
		assertNotEquals(SocketClient.STATUS_OK, client.getLoginStatus());
	}

	// ------------------------------------------------------------ helpers

	void signIn() throws Exception {
		client.connect(null);
		accept();
		readFrame('M');
		send('M', le(0), le(Constants.version), le(0));
		send('O', tripInfo());
		assertEquals(SocketClient.STATUS_OK, client.getLoginStatus());
	}

	void accept() throws Exception {
		peer = server.accept();
		peer.setSoTimeout(5000);
		in = new DataInputStream(peer.getInputStream());
		out = peer.getOutputStream();
	}

	/** Reads one client frame, checks its prefix and type, and returns its body. */
	byte[] readFrame(char type) throws Exception {
		byte[] header = new byte[4];
		in.readFully(header);
		assertEquals('B', header[0]);
		assertEquals(type, (char) header[1]);
		byte[] body = new byte[(header[2] & 0xff) | ((header[3] & 0xff) << 8)];
		in.readFully(body);
		return body;
	}

	void send(char type, byte[]... parts) throws Exception {
		byte[] body = concat(parts);
		out.write(concat(new byte[] {2, (byte) type, (byte) body.length, (byte) (body.length >> 8)}, body));
		out.flush();
	}

	Message await(List<Message> bus, int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : bus) {
				if (m.what == what)
					return m;
			}
			Thread.sleep(10);
		}
		fail("message " + what + " was not posted");
		return null;
	}

	static Handler recorder(final List<Message> bus) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				bus.add(Message.obtain(msg));
			}
		};
	}

	byte[] tripInfo() throws Exception {
		String body = "홍길동" + SEP + "1" + SEP + "1" + SEP + "30" + SEP + "0" + SEP + "1" + SEP + "1" + SEP + "0" + SEP
				+ "10" + SEP + "0" + SEP + "0" + SEP + "0" + SEP + "0" + SEP + "1" + SEP + "60" + SEP + "0" + SEP + "0";
		return concat(le(50000), le(10000), le(-3000), le(12), le(345), le(30), le(Constants.version),
				euckr(body), new byte[] {0});
	}

	byte[] orderDetail(int orderId, String dispatchTime) throws Exception {
		String text = "콜센터" + SEP + "0631234567" + SEP + "12:00" + SEP + "01099998888" + SEP + "고객" + SEP + "시청"
				+ SEP + "역" + SEP + "적요" + SEP + "배차메모" + SEP + dispatchTime + SEP + "주소" + SEP + "1";
		return concat(le(orderId), le(1), new byte[] {0, 0, 0, 0}, le(15000), le(3000), new byte[] {1, 0, 0, 0},
				le(35800000), le(127100000), euckr(text), new byte[] {0});
	}

	static byte[] le(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static byte[] euckr(String s) throws Exception {
		return s.getBytes("euc-kr");
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (byte[] p : parts)
			buf.write(p, 0, p.length);
		return buf.toByteArray();
	}
}
