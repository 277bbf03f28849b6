package app.dispatch.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvazo.gumione.AppSingleton;
import com.cyvazo.gumione.MainTabSingleton;
import com.cyvazo.gumione.Constants;
import com.cyvazo.gumione.FlagStore;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.MainTabActivity;
import com.cyvazo.gumione.OrderInfoDialog;
import com.cyvazo.gumione.OrderManager;
import com.cyvazo.gumione.RequestInfo;
import com.cyvazo.tools.DeviceInfo;

import app.db.DatabaseManager;
import app.log.CommonUtils;
import app.log.DebugLog;

import app.packet.ByteReader;
import app.packet.OrderDetail;
import app.packet.OrderList;
import app.packet.OrderSummary;
import app.packet.Packet;
import app.packet.PacketCodeText;
import app.packet.PacketDonationInfo;
import app.packet.PacketEjectTime;
import app.packet.PacketLogin;
import app.packet.PacketLoginResult;
import app.packet.PacketNoticeMessage;
import app.packet.PacketMessageRead;
import app.packet.PacketMultiHeader;
import app.packet.PacketMultiOrderItem;
import app.packet.PacketOrderResult;
import app.packet.PacketRequestOrder;
import app.packet.PacketResetAssignedOrder;
import app.packet.PacketSelectPointGroup;
import app.packet.PacketStatus;
import app.packet.PacketStringReply;
import app.packet.PacketTripInfo;
import app.packet.PointItemList;

import java.io.UnsupportedEncodingException;

/**
 * 주 배차 채널 (primary dispatch socket of SocketClient).
 *
 * Type codes of the primary channel. Frames as in app.packet.Packet: [prefix u8][type u8][len u16 LE][body],
 * client frames prefix 'B', server frames prefix 0x02; ints 32-bit LE, strings EUC-KR, NUL-terminated where
 * marked "NUL", composite text fields separated by 0x04 (␄). The stand-in dispatch server uses these values.
 *
 * Requests (client -> server)
 *   REQ_LOGIN         'M' 0x4D  PacketLogin: version int, phone, ␄, md5(phone), ␄, model (no NUL)
 *   REQ_ORDER_LIST    'L' 0x4C  filter text NUL (requestOrderList, fetchOrders, sendOrderTimeRequest/Check)
 *   REQ_MANUAL_ORDER  'J' 0x4A  PacketRequestOrder: orderId int
 *   REQ_AUTO_ORDER    'P' 0x50  orderId int (setDispatchState(id, 'P'); the state char is the type)
 *   REQ_CONFIRM       'K' 0x4B  step int (1 = accept offer, 2 = confirm dispatch)
 *   REQ_REPROCESS     'Q' 0x51  kind int (1 = normal, 2 = detail re-queue)
 *   REQ_PROGRESS      'S' 0x53  none
 *   REQ_CANCEL_ORDER  ' ' 0x20  PacketResetAssignedOrder: code int
 *   REQ_REPORT_DONE   'F' 0x46  orderId int, "total␄after␄dest" NUL
 *   REQ_HISTORY       'N' 0x4E  none
 *   REQ_NOTICE_READ   'n' 0x6E  act int
 *   REQ_RIDER_INFO    'O' 0x4F  none
 *   REQ_RIDER_CONFIRM '7' 0x37  none
 *   REQ_ACCOUNT       'A' 0x41  PacketDonationInfo: count int
 *   REQ_POINT_GROUPS  'G' 0x47  none
 *   REQ_POINT_QUERY   0x15      PacketQueryPoint: page int, textLen int (incl NUL), text NUL
 *   REQ_POINT_GROUP   '@' 0x40  PacketSelectPointGroup: group int, level int (1)
 *   REQ_PICKUP        0x17      PacketRegisterCabaOrder: lat µdeg int, lon µdeg int, textLen int (incl NUL), text NUL
 *   REQ_PICKUP_CANCEL 0x08      none
 *   REQ_ATTEND        'V' 0x56  PacketResult: value int (0)
 *   REQ_APP_INFO      0x1B      OrderSummary: none
 *   (OrderFilterPacket 'T' 0x54: value int — sent by OrderListActivity through getPrimarySocket())
 *
 * Replies and pushes (server -> client)
 *   RES_LOGIN         'M' 0x4D  PacketLoginResult: result int, requiredVersion int, flag int [, message NUL]
 *   RES_RIDER_INFO    'O' 0x4F  PacketTripInfo: fare, deposit, -coin, count, riderId, minDelay, version ints,
 *                               "name␄session␄enabled␄hybridSec␄cabaOrder␄normalType␄sex␄fakeGps␄remarkLimit␄
 *                               hideCaba␄hideCabaAlt␄cabaRider␄-␄attendRider␄cancelSec␄x␄y" NUL
 *   RES_ORDER_LIST    'L' 0x4C  count int, then count x (PacketMultiOrderItem 20 bytes, its u16 the call group as
 *                               OrderList.setExtraCount takes it, + textLen bytes memo
 *                               "smemo␄dmemo␄cost␄memoVal␄coid␄state␄autoState␄autoOrderState␄autoOrderMemo")
 *   RES_ORDER         'U' 0x55  OrderList: orderId int, state u16, enabled u16, poid, lat, lon ints,
 *                               "smemo\ndmemo\ncost[\nrank]\ncoid[\nextra]" NUL
 *   RES_ORDER_REMOVED 'r' 0x72  orderId int
 *   RES_ORDER_DETAIL  'D' 0x44  OrderDetail (reply to 'J', 'P', 'K' step 2): orderId, orderType ints, remarkLimit u16,
 *                               hybrid u16, amount, coin ints, important u16, u16, lat, lon ints,
 *                               "company␄centerTel␄time␄guestTel␄guestMemo␄from␄to␄remark␄dispatchMemo␄HH:MM␄address␄tag" NUL
 *   RES_ORDER_OFFER   'I' 0x49  OrderDetail (server-assigned order to accept)
 *   RES_ORDER_FAIL    'E' 0x45  PacketStatus: code, waitSeconds, value ints [, text NUL]
 *   RES_CONFIRM       'K' 0x4B  step int
 *   RES_REPROCESS     'Q' 0x51  kind int
 *   RES_PROGRESS      'S' 0x53  count int, then count x (value int, name as ByteReader string: size int incl NUL, bytes, NUL)
 *   RES_ORDER_RESULT  'R' 0x52  PacketOrderResult: orderId, coin ints, flag u16, msgLen u16, message (reply to 'F')
 *   RES_ORDER_CANCEL  'c' 0x63  PacketOrderResult (reply to ' ', or a cancel from the center)
 *   RES_HISTORY       'H' 0x48  state int, then an OrderDetail body (one frame per row, reply to 'N')
 *   RES_MESSAGE       'm' 0x6D  PacketNoticeMessage: msgId int, text NUL
 *   RES_NOTICE_INFO   'i' 0x69  PacketMessageRead: noticeId int, act int
 *   RES_NOTICE        'w' 0x77  PacketStringReply: "a,b,..." NUL
 *   RES_DELAY         'e' 0x65  PacketEjectTime: minDelay int, maxDelay int (seconds)
 *   RES_ACCOUNT       'A' 0x41  PacketDonationInfo: "code;title;amount;date;note" NUL
 *   RES_CODE_TEXT     0x13      PacketCodeText: code int [, text NUL]
 *   RES_POINT_GROUPS  'G' 0x47  "id/name|id/name..." NUL
 *   RES_POINT_LIST    0x15      count int, then count x (rownum, lat µdeg, lon µdeg, nameLen, name, addrLen, addr)
 *   RES_PICKUP        0x17      none (pickup registered)
 *   RES_PICKUP_CANCEL 0x08      none (pickup cancelled)
 *   RES_ATTEND        'V' 0x56  none (attendance taken)
 *   RES_APP_INFO      0x1B      OrderSummary: count, total, pending ints
 *   RES_ALIVE         'Z' 0x5A  none (keep-alive, at least every 50 s: the socket times out after 60 s)
 *
 * Sign-in: the client sends REQ_LOGIN right after connecting; the server answers RES_LOGIN and, for
 * result 0 (ok) or >= 1000 (coin shortage), then RES_RIDER_INFO. Result 0 posts 2070, >= 1000 posts 415
 * once the rider info is in, any other result (4 미가입, 8 사용제한, ...) posts 410.
 * A server skips bytes until the next 'B', as the client skips bytes until the next 0x02.
 */
public class DispatchClient implements Runnable {

	/** 주 채널 포트 (not final, so a test can point it at its own server) */
	public static int PRIMARY_PORT = 8797;
	/** 보조 채널 포트 (NetworkWorker) */
	public static final int SECONDARY_PORT = 8798;

	// requests
	public static final char REQ_LOGIN = 'M';
	public static final char REQ_ORDER_LIST = 'L';
	public static final char REQ_MANUAL_ORDER = 'J';
	public static final char REQ_AUTO_ORDER = 'P';
	public static final char REQ_CONFIRM = 'K';
	public static final char REQ_REPROCESS = 'Q';
	public static final char REQ_PROGRESS = 'S';
	public static final char REQ_CANCEL_ORDER = ' ';
	public static final char REQ_REPORT_DONE = 'F';
	public static final char REQ_HISTORY = 'N';
	public static final char REQ_NOTICE_READ = 'n';
	public static final char REQ_RIDER_INFO = 'O';
	public static final char REQ_RIDER_CONFIRM = '7';
	public static final char REQ_ACCOUNT = 'A';
	public static final char REQ_POINT_GROUPS = 'G';
	/**
	 * Control-range codes are cast from int. Several request and reply codes share a value ('M',
	 * 'L', 'A', 'G', 0x15, 0x17); only the direction tells them apart.
	 */
	public static final char REQ_POINT_QUERY = (char) 0x15;
	public static final char REQ_POINT_GROUP = '@';
	public static final char REQ_PICKUP = (char) 0x17;
	public static final char REQ_PICKUP_CANCEL = (char) 0x08;
	public static final char REQ_ATTEND = 'V';
	public static final char REQ_APP_INFO = (char) 0x1B;

	// replies and pushes
	public static final char RES_LOGIN = 'M';
	public static final char RES_RIDER_INFO = 'O';
	public static final char RES_ORDER_LIST = 'L';
	public static final char RES_ORDER = 'U';
	public static final char RES_ORDER_REMOVED = 'r';
	public static final char RES_ORDER_DETAIL = 'D';
	public static final char RES_ORDER_OFFER = 'I';
	public static final char RES_ORDER_FAIL = 'E';
	public static final char RES_CONFIRM = 'K';
	public static final char RES_REPROCESS = 'Q';
	public static final char RES_PROGRESS = 'S';
	public static final char RES_ORDER_RESULT = 'R';
	public static final char RES_ORDER_CANCEL = 'c';
	public static final char RES_HISTORY = 'H';
	public static final char RES_MESSAGE = 'm';
	public static final char RES_NOTICE_INFO = 'i';
	public static final char RES_NOTICE = 'w';
	public static final char RES_DELAY = 'e';
	public static final char RES_ACCOUNT = 'A';
	public static final char RES_CODE_TEXT = (char) 0x13;
	public static final char RES_POINT_GROUPS = 'G';
	public static final char RES_POINT_LIST = (char) 0x15;
	public static final char RES_PICKUP = (char) 0x17;
	public static final char RES_PICKUP_CANCEL = (char) 0x08;
	public static final char RES_ATTEND = 'V';
	public static final char RES_APP_INFO = (char) 0x1B;
	public static final char RES_ALIVE = 'Z';

	/** 로그인 응답을 기다리는 최대 시간 */
	protected static final long LOGIN_WAIT_MILLIS = 5000L;

	/**
	 * Called on the main thread when the reply to a confirm, reprocess or order request arrives.
	 */
	public abstract static class Refresher {
		public abstract void refresh();
	}

	/** 차단 내역 (0x13) */
	public abstract static class BlockHistoryListener {
		public abstract void onBlockHistoryReceived(PacketCodeText packet);
	}

	/** 기사 정보 (reply to requestRiderInfo) */
	public abstract static class RiderInfoListener {
		public abstract void onRiderInfoReceived(PacketTripInfo packet);
	}

	/** 계좌 정보 (reply to requestAccountInfo) */
	public abstract static class AccountInfoListener {
		public abstract void onAccountInfoReceived(PacketDonationInfo packet);
	}

	private static String TAG = "DispatchClient";
	protected Thread readThread = null;
	/**
	 * Volatile because connect and close write it on the caller's thread, while the reader reads
	 * it on every pass of its loop.
	 */
	protected volatile boolean running = false;
	protected SocketClient connection = null;
	protected DeviceInfo deviceInfo = null;
	protected GlobalRepository mainHub = null;
	protected Handler mainHandler = null;

	/**
	 * Guards loginReplied and loginStatus. getLoginStatus waits on it; finishLogin, handleError
	 * and close notify it.
	 */
	protected final Object loginLock = new Object();
	protected boolean loginReplied = false;
	protected int loginStatus = SocketClient.STATUS_NOT_CONNECTED;
	/**
	 * Holds a RES_LOGIN of 0 or >= 1000 until the following RES_RIDER_INFO, so the result is
	 * posted only once both are in.
	 */
	protected PacketLoginResult pendingLogin = null;
	/**
	 * Set by sendManualOrder and cleared by the next RES_ORDER_DETAIL or RES_ORDER_FAIL. A detail
	 * reply that arrives while it is set turns on the person-order sound.
	 */
	protected boolean manualRequest = false;

	private Refresher refresher = null;
	private BlockHistoryListener blockHistoryListener = null;
	private RiderInfoListener riderInfoListener = null;
	private AccountInfoListener accountInfoListener = null;

	public DispatchClient(DeviceInfo devinfo, Context ctx) {
		deviceInfo = devinfo;
		mainHub = GlobalRepository.getInstance();
		mainHandler = new Handler(Looper.getMainLooper());
		// One SocketClient serves every session of this client and is registered with
		// GlobalRepository, so other code sends through the same socket.
		connection = new SocketClient(ctx);
		mainHub.setPrimarySocket(connection);
	}

	/**
	 * Connects the primary socket and signs in; a live session is kept as it is.
	 * @return SocketClient.STATUS_*
	 */
	public int connect(MainTabActivity surface) {
		// A running reader counts as a live session: this returns OK without reconnecting or
		// signing in again, even if the login reply has not come yet.
		if (running && readThread != null)
			return SocketClient.STATUS_OK;

		// Reset before connecting so getLoginStatus waits for this session's reply instead of
		// returning the previous one.
		synchronized (loginLock) {
			loginReplied = false;
			loginStatus = SocketClient.STATUS_NOT_CONNECTED;
			pendingLogin = null;
		}

		connection.connectPrimary(Constants.serverHost, PRIMARY_PORT);
		int status = connection.getLastError();

		if (status == SocketClient.STATUS_OK) {
			// readThread and running are both set before start, so the new thread passes its first
			// isCurrentReader check.
			readThread = new Thread(this);
			running = true;
			readThread.start();
			// login() only sends the request. The status returned here is the send result; the
			// sign-in outcome comes from getLoginStatus.
			status = login();
		}
		return status;
	}

	/**
	 * 로그인 결과: waits up to LOGIN_WAIT_MILLIS for the server's answer to the sign-in.
	 * @return SocketClient.STATUS_OK once signed in, STATUS_NOT_CONNECTED otherwise
	 */
	public int getLoginStatus() {
		synchronized (loginLock) {
			// The deadline is fixed once, so early or spurious wakeups loop without stretching the
			// 5 s wait.
			long end = System.currentTimeMillis() + LOGIN_WAIT_MILLIS;
			// Stops waiting once running is false, since no reply can arrive after the reader has
			// ended.
			while (!loginReplied && running) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				try {
					loginLock.wait(left);
				} catch (InterruptedException e) {
					// An interrupt ends the wait and returns whatever status is set at that
					// moment.
					break;
				}
			}
			return loginStatus;
		}
	}

	public int login() {
		DebugLog.logError("로그인>>>>>>>>>>>>>>>>>>>>>");
		String phone = deviceInfo.getPhoneNumber();
		Constants.name = phone;
		// md5 also keeps the number in Constants.title
		PacketLogin packet = new PacketLogin(Constants.version, phone, CommonUtils.md5(phone), deviceInfo.getModel());
		// Sent after the reader has started, so the reply cannot arrive before someone is reading.
		connection.send(packet.serialize());
		return connection.getLastError();
	}

	public void close() {
		// running goes false before the disconnect, so the reader wakes from its read, fails
		// isCurrentReader and exits without going through handleError.
		running = false;
		connection.disconnect();
		// the old reader must be gone before a new connect: its read error would land on the
		// shared SocketClient status of the next session
		Thread reader = readThread;
		// close may run on the reader itself, and joining that thread would just wait out the
		// timeout.
		if (reader != null && reader != Thread.currentThread()) {
			try {
				// Waits at most 1 s; a reader still blocked after that is left to finish on its
				// own.
				reader.join(1000);
			} catch (InterruptedException e) {
			}
		}
		synchronized (loginLock) {
			loginStatus = SocketClient.STATUS_NOT_CONNECTED;
			// Wakes a getLoginStatus waiter, which then sees running false and returns
			// NOT_CONNECTED.
			loginLock.notifyAll();
		}
	}

	public void setRefresher(Refresher refresher) {
		this.refresher = refresher;
	}

	public void attachCallback(Refresher callback) {
		setRefresher(callback);
	}

	public void setBlockHistoryListener(BlockHistoryListener listener) {
		this.blockHistoryListener = listener;
	}

	public void setRiderInfoListener(RiderInfoListener listener) {
		this.riderInfoListener = listener;
	}

	public void setAccountInfoListener(AccountInfoListener listener) {
		this.accountInfoListener = listener;
	}

	// ---------------------------------------------------------------- requests

	public void sendPacket(Packet packet) {
		packet.send(connection);
	}

	public void sendRaw(Packet packet) {
		connection.send(packet.serialize());
	}

	/** 본문 없는 명령 */
	public void sendSimpleCommand(char command) {
		Packet packet = new Packet();
		// Header-only frame: length 0, and no body bytes follow.
		packet.setHeader(command, 0);
		connection.send(packet.serialize());
	}

	/** 계좌 정보 요청 */
	public void requestAccountInfo() {
		sendRaw(new PacketDonationInfo());
	}

	/** 기사 정보 요청 */
	public void requestRiderInfo() {
		sendSimpleCommand(REQ_RIDER_INFO);
	}

	/** 기사 정보 확인 */
	public void sendRiderConfirm() {
		sendSimpleCommand(REQ_RIDER_CONFIRM);
	}

	/** 픽업 요청 취소 */
	public void cancelPickup() {
		sendSimpleCommand(REQ_PICKUP_CANCEL);
	}

	public void confirmRiderInfo() {
		sendRiderConfirm();
	}

	/** 픽업/수동 거점 그룹 조회 (reply 7711) */
	public void requestPointGroups() {
		sendSimpleCommand(REQ_POINT_GROUPS);
	}

	/** 거점 그룹 선택 */
	public void selectPointGroup(int group) {
		PacketSelectPointGroup packet = new PacketSelectPointGroup();
		packet.setChannel(group);
		packet.setLevel(1);
		sendRaw(packet);
	}

	/** 위치 보고는 보조 채널 (NetworkWorker) 로 보낸다 */
	public void sendLocationUpdate() {
		NetworkWorker worker = mainHub.getNetworkWorker();
		// Without a worker the report is dropped; nothing is queued.
		if (worker != null)
			worker.sendLocation();
	}

	public void requestOrderList(String filter) {
		// Text only, with no leading int. An empty filter still sends a 1-byte body holding just
		// the NUL.
		sendText(REQ_ORDER_LIST, 0, false, filter);
	}

	public void fetchOrders() {
		requestOrderList("");
	}

	public void sendOrderTimeRequest(String filter) {
		requestOrderList(filter);
	}

	public void sendOrderTimeCheck() {
		requestOrderList("");
	}

	/** 수동 배차 요청 */
	public void sendManualOrder(OrderList order) {
		// Set before sending, so an immediate RES_ORDER_DETAIL already sees it.
		manualRequest = true;
		PacketRequestOrder packet = new PacketRequestOrder();
		packet.setOrderCode(order.getOrderId());
		packet.send(connection);
	}

	/** 오더 상태 요청: the state character is the frame type ('P' = 자동 배차) */
	public void setDispatchState(int orderId, char state) {
		PacketRequestOrder packet = new PacketRequestOrder();
		// Replaces the frame type of PacketRequestOrder, so the same orderId body goes out under
		// the state character.
		packet.setType(state);
		packet.setOrderCode(orderId);
		packet.send(connection);
	}

	/** 배차 확인 (1 = 수락, 2 = 확정) */
	public void requestConfirm(int step) {
		sendInt(REQ_CONFIRM, step);
	}

	/** 재접 (1 = 일반, 2 = 상세) */
	public void requestReprocess(int kind) {
		sendInt(REQ_REPROCESS, kind);
	}

	/** 잔여 오더 현황 */
	public void requestProgress() {
		sendSimpleCommand(REQ_PROGRESS);
	}

	/** 배차 취소 */
	public void cancelOrder(int code) {
		PacketResetAssignedOrder packet = new PacketResetAssignedOrder();
		packet.setAssignedOrder(code);
		packet.send(connection);
	}

	/** 완료 보고 */
	public void sendReport(int orderId, String total, String after, String destination) {
		// E.g. total "12000", after "3000", destination "X" gives the body orderId, 12000␄3000␄X,
		// NUL.
		String sep = String.valueOf((char) 4);
		sendText(REQ_REPORT_DONE, orderId, true, total + sep + after + sep + destination);
	}

	/** 공지 확인 */
	public void confirmNotice(int act) {
		sendInt(REQ_NOTICE_READ, act);
	}

	protected void sendInt(char type, int value) {
		byte[] body = new byte[4];
		Packet.writeInt(body, 0, value);
		sendFrame(type, body);
	}

	/** [int] + EUC-KR text + NUL */
	protected void sendText(char type, int value, boolean withInt, String text) {
		byte[] textBytes;
		try {
			textBytes = text.getBytes("euc-kr");
		} catch (UnsupportedEncodingException e) {
			// If the charset is unavailable the text is dropped, and the frame still carries the
			// int and the NUL.
			textBytes = new byte[0];
		}
		int pos = withInt ? 4 : 0;
		// One extra byte for the NUL, which a new zero-filled array already holds. E.g. withInt
		// and 5 text bytes: 4 + 5 + 1 = 10.
		byte[] body = new byte[pos + textBytes.length + 1];
		if (withInt)
			Packet.writeInt(body, 0, value);
		System.arraycopy(textBytes, 0, body, pos, textBytes.length);
		sendFrame(type, body);
	}

	protected void sendFrame(char type, byte[] body) {
		Packet header = new Packet();
		header.setHeader(type, body.length);
		// Only the first 4 bytes of the serialized header are used, and header and body go out in
		// a single send.
		byte[] frame = new byte[4 + body.length];
		System.arraycopy(header.serialize(), 0, frame, 0, 4);
		System.arraycopy(body, 0, frame, 4, body.length);
		connection.send(frame);
	}

	// ---------------------------------------------------------------- replies

	protected void handlePacket(Packet packet, byte[] data) {
		// Keep-alives arrive at least every 50 s, so they are not logged.
		if (packet.type != RES_ALIVE)
			DebugLog.logError(packet.toString());

		switch (packet.type) {
			case RES_ALIVE:
				break;

			case RES_LOGIN: {
				PacketLoginResult result = new PacketLoginResult(packet);
				result.parse(data);
				mainHub.setLoginResult(result);
				// 0 and coin shortage are posted once the rider info is in
				if (result.getResult() == 0 || result.getResult() >= 1000)
					pendingLogin = result;
				else
					finishLogin(result);
				break;
			}

			case RES_RIDER_INFO: {
				PacketTripInfo trip = new PacketTripInfo(packet);
				// A reply that completes a pending login goes only to finishLogin; later ones,
				// such as replies to requestRiderInfo, reach riderInfoListener.
				trip.parse(data);
				mainHub.setUserInfo(trip);
				mainHub.setOrderMode(trip.getCoin());
				MainTabSingleton.getInstance().postEmpty(8888);
				if (pendingLogin != null) {
					PacketLoginResult result = pendingLogin;
					pendingLogin = null;
					finishLogin(result);
				} else if (riderInfoListener != null) {
					riderInfoListener.onRiderInfoReceived(trip);
				}
				break;
			}

			case RES_ORDER_LIST: {
				PacketMultiHeader multi = new PacketMultiHeader(packet);
				multi.parse(data);
				OrderManager orders = OrderManager.getInstance();
				// Items start after the 4-byte count. parseItem returns the end of the fixed part,
				// and textLength memo bytes follow it. E.g. item 0 spans 4..24 plus memo, and item
				// 1 starts at 24 + textLength.
				int pos = 4;
				for (int i = 0; i < multi.getDataCount(); i++) {
					PacketMultiOrderItem item = new PacketMultiOrderItem();
					pos = item.parseItem(data, pos);
					int textLength = item.getTextLength();
					item.parseMemo(Packet.readString(data, pos, textLength));
					pos += textLength;
					// If the body is short, an exception is thrown and caught in run. Records
					// added before the throw stay, and 2000 is not posted.
					orders.addOrderRecord(item);
				}
				AppSingleton.getInstance().postEmpty(2000);
				break;
			}

			case RES_ORDER: {
				OrderList order = new OrderList(packet);
				order.parse(data);
				OrderManager.getInstance().addOrder(order);
				AppSingleton.getInstance().postEmpty(2000);
				break;
			}

			case RES_ORDER_REMOVED: {
				OrderManager.getInstance().removeOrder(Packet.readInt(data, 0));
				AppSingleton.getInstance().postEmpty(2040);
				break;
			}

			case RES_ORDER_DETAIL: {
				// Reply to 'J', 'P' and confirm step 2: it ends the pending request, which an
				// offer does not.
				OrderDetail order = new OrderDetail(packet);
				order.parse(data);
				RequestInfo request = RequestInfo.getInstance();
				request.setAssignedOrder(order);
				request.endRequest();
				if (manualRequest) {
					manualRequest = false;
					Constants.playPersonOrderSound = true;
				}
				refresh();
				MainTabSingleton.getInstance().postEmpty(15);
				break;
			}

			case RES_ORDER_OFFER: {
				OrderDetail order = new OrderDetail(packet);
				order.parse(data);
				// An offer neither ends the request nor refreshes; the rider accepts it with
				// REQ_CONFIRM step 1.
				RequestInfo.getInstance().setAssignedOrder(order);
				MainTabSingleton.getInstance().postEmpty(7);
				break;
			}

			case RES_ORDER_FAIL: {
				PacketStatus status = new PacketStatus(packet);
				status.parse(data);
				mainHub.setOrderInfo(status);
				RequestInfo.getInstance().endRequest();
				// Cleared here so a later detail that sendManualOrder did not start does not play
				// the sound.
				manualRequest = false;
				refresh();
				MainTabSingleton.getInstance().postEmpty(14);
				break;
			}

			case RES_CONFIRM: {
				refresh();
				// Both steps refresh; only step 1 posts 22.
				if (Packet.readInt(data, 0) == 1)
					MainTabSingleton.getInstance().postEmpty(22);
				break;
			}

			case RES_REPROCESS: {
				refresh();
				AppSingleton.getInstance().postEmpty(2040);
				break;
			}

			case RES_PROGRESS: {
				ByteReader reader = new ByteReader(data);
				int count = reader.readInt();
				// Cleared before reading, so a zero count leaves the lists empty. A short body
				// throws mid-loop, leaving a partial list with no post of 18.
				mainHub.clearLists();
				for (int i = 0; i < count; i++) {
					int value = reader.readInt();
					mainHub.addName(reader.readString(), value);
				}
				MainTabSingleton.getInstance().postEmpty(18);
				break;
			}

			case RES_ORDER_RESULT: {
				PacketOrderResult result = new PacketOrderResult(packet);
				result.parse(data);
				OrderInfoDialog.reportSent = true;
				DatabaseManager history = mainHub.getDatabaseManager();
				if (history != null)
					history.updateHistoryState(result.getOrderId(), 4, false);
				MainTabSingleton.getInstance().postObject(23, result);
				AppSingleton.getInstance().postEmpty(2020);
				break;
			}

			case RES_ORDER_CANCEL: {
				PacketOrderResult result = new PacketOrderResult(packet);
				result.parse(data);
				DatabaseManager history = mainHub.getDatabaseManager();
				if (history != null)
					history.updateHistoryState(result.getOrderId(), 5, false);
				MainTabSingleton.getInstance().postObject(100, result);
				AppSingleton.getInstance().postEmpty(2020);
				break;
			}

			case RES_HISTORY: {
				// The state int comes first, so the detail is copied out from offset 4. The state
				// is set after parse so it takes precedence over whatever parse sets. A body under
				// 4 bytes throws, and run catches it.
				byte[] detail = new byte[data.length - 4];
				System.arraycopy(data, 4, detail, 0, detail.length);
				OrderDetail order = new OrderDetail(packet);
				order.parse(detail);
				order.setState(Packet.readInt(data, 0));
				DatabaseManager history = mainHub.getDatabaseManager();
				if (history != null)
					history.saveHistory(order);
				AppSingleton.getInstance().postEmpty(2020);
				break;
			}

			case RES_MESSAGE: {
				PacketNoticeMessage message = new PacketNoticeMessage(packet);
				message.parse(data);
				MainTabSingleton.getInstance().postObject(6, message);
				break;
			}

			case RES_NOTICE_INFO: {
				PacketMessageRead notice = new PacketMessageRead(packet);
				notice.parse(data);
				MainTabSingleton.getInstance().postObject(21, notice);
				break;
			}

			case RES_NOTICE: {
				PacketStringReply notice = new PacketStringReply(packet);
				notice.parse(data);
				MainTabSingleton.getInstance().postObject(32, notice);
				break;
			}

			case RES_DELAY: {
				new PacketEjectTime(packet).parse(data);
				break;
			}

			case RES_ACCOUNT: {
				PacketDonationInfo info = new PacketDonationInfo(packet);
				info.parse(data);
				if (accountInfoListener != null)
					accountInfoListener.onAccountInfoReceived(info);
				break;
			}

			case RES_CODE_TEXT: {
				PacketCodeText text = new PacketCodeText(packet);
				text.parse(data);
				if (blockHistoryListener != null)
					blockHistoryListener.onBlockHistoryReceived(text);
				break;
			}

			case RES_POINT_GROUPS: {
				MainTabSingleton.getInstance().postObject(7711, Packet.readString(data, 0));
				break;
			}

			case RES_POINT_LIST: {
				PointItemList points = new PointItemList();
				points.copyHeader(packet);
				// The count comes from the first int, and the items are parsed from the remaining
				// bytes.
				points.setCount(Packet.readInt(data, 0));
				byte[] items = new byte[data.length - 4];
				System.arraycopy(data, 4, items, 0, items.length);
				points.parse(items);
				AppSingleton.getInstance().postEmpty(2050);
				break;
			}

			case RES_PICKUP:
			case RES_PICKUP_CANCEL:
				AppSingleton.getInstance().postEmpty(2190);
				break;

			case RES_ATTEND:
				AppSingleton.getInstance().showDialog(1210);
				break;

			case RES_APP_INFO: {
				OrderSummary summary = new OrderSummary(packet);
				summary.parse(data);
				MainTabSingleton.getInstance().postObject(27, String.format("진행건:%d 전체:%d 대기:%d",
						summary.getCount(), summary.getTotal(), summary.getPending()));
				break;
			}

			default:
				DebugLog.logError("알수없는 커맨드 :: " + packet.toString());
				break;
		}
	}

	/** 로그인 결과: 0 -> 2070, coin shortage (>= 1000) -> 415, any other refusal -> 410 */
	protected void finishLogin(PacketLoginResult result) {
		int code = result.getResult();
		// Waiters are woken before any post. Only 0 counts as signed in, so a coin shortage
		// returns NOT_CONNECTED there even though its rider info arrived.
		synchronized (loginLock) {
			loginStatus = (code == 0) ? SocketClient.STATUS_OK : SocketClient.STATUS_NOT_CONNECTED;
			loginReplied = true;
			loginLock.notifyAll();
		}

		if (code == 0) {
			// Only a successful sign-in marks the app ready and connected.
			Constants.isReady = true;
			mainHub.connected = true;
			AppSingleton.getInstance().postEmpty(2070);
		} else if (code >= 1000) {
			AppSingleton.getInstance().postEmpty(415);
		} else {
			AppSingleton.getInstance().postEmpty(410);
		}
	}

	protected void refresh() {
		// Read once, so a setRefresher(null) between the check and the call cannot null it. The
		// callback runs on the main thread.
		final Refresher callback = refresher;
		if (callback == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.refresh();
			}
		});
	}

	protected void handleError(int result) {
		boolean replied;
		boolean signedIn;
		// Always leaves loginStatus NOT_CONNECTED and wakes any waiter, whatever stage the session
		// had reached.
		synchronized (loginLock) {
			replied = loginReplied;
			signedIn = loginStatus == SocketClient.STATUS_OK;
			loginStatus = SocketClient.STATUS_NOT_CONNECTED;
			loginLock.notifyAll();
		}

		if (!replied) {
			// 로그인 응답 전에 끊기면 로딩 화면이 알리고 종료한다
			AppSingleton.getInstance().postObject(2110, "서버와 연결할 수 없습니다.\n네트워크 상태를 확인하십시오.");
			return;
		}
		// A session refused at login ends quietly, because its refusal was already posted.
		if (!signedIn)
			return;

		MainTabSingleton bus = MainTabSingleton.getInstance();
		// With nothing queued on MainTabSingleton only FlagStore is marked; otherwise the error
		// code is posted as 16.
		if (bus.peekMessage() == null)
			FlagStore.getInstance().markDirty();
		else
			bus.postObject(16, result);
	}

	/** true while the calling thread is the reader of the current session */
	protected boolean isCurrentReader() {
		// Both checks matter: running stops the loop after close, and the identity check stops an
		// old reader once a new connect has replaced readThread.
		return running && readThread == Thread.currentThread();
	}

	@Override
	public void run() {

		byte[] data = null;
		int result;

		while (isCurrentReader()) {
			// Reads one byte at a time until a 0x02 prefix, dropping anything in front of it to
			// regain the frame boundary.
			data = connection.receive(1);
			// Rechecked after every blocking read, so a reader that close woke or a new connect
			// replaced leaves without touching the shared status.
			if (!isCurrentReader())
				break;

			result = connection.getLastError();
			if (data == null || result != SocketClient.STATUS_OK) {
				// running goes false before handleError; the continue leads straight to the loop
				// check, which then ends the loop.
				running = false;
				handleError(result);
				continue;
			}

			if (data[0] != 2)
				continue;

			data = connection.receive(3);
			if (!isCurrentReader())
				break;

			result = connection.getLastError();
			if (data == null || result != SocketClient.STATUS_OK) {
				running = false;
				handleError(result);
				continue;
			}

			// Rebuilds the full header around the prefix already consumed. E.g. 02 'L' 10 00 gives
			// type 'L' and length 16 (u16 LE).
			byte[] parsed = new byte[4];
			parsed[0] = 2;
			parsed[1] = data[0];
			parsed[2] = data[1];
			parsed[3] = data[2];

			Packet pending = new Packet();
			pending.parse(parsed);

			// Zero-length frames get an empty body, never null.
			byte[] body = new byte[0];
			if (pending.getLength() > 0) {
				body = connection.receive(pending.getLength());
				if (!isCurrentReader())
					break;
				result = connection.getLastError();
				if (body == null || result != SocketClient.STATUS_OK) {
					running = false;
					handleError(result);
					continue;
				}
			}

			try {
				// A handler exception is logged and the frame dropped; the reader keeps going.
				handlePacket(pending, body);
			} catch (Exception e) {
				DebugLog.logError(TAG + " " + pending.toString() + " " + e.toString());
			}
		}

		// Cleared only if no newer connect has replaced this thread.
		if (readThread == Thread.currentThread())
			readThread = null;
	}
}
