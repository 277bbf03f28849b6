package app.dispatch.socket;

import android.content.Context;
import android.util.Log;

import com.cyvazo.gumione.AppSingleton;
import com.cyvazo.gumione.MainTabSingleton;
import com.cyvazo.gumione.Constants;
import com.cyvazo.gumione.ExpiringIntCache;
import com.cyvazo.gumione.FlagStore;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.MainTabActivity;
import com.cyvazo.gumione.OrderManager;
import com.cyvazo.gumione.PlaybackState;
import com.cyvazo.gumione.PointInfo;
import com.cyvazo.tools.DeviceInfo;
import com.cyvazo.tools.ProgressDialogHelper;

import app.log.DebugLog;

import app.packet.Packet;
import app.packet.PacketAliveEx;
import app.packet.PacketFlags;
import app.packet.PacketLocation;
import app.packet.PacketPosition;
import app.packet.PacketSettings;
import app.packet.PacketStringInfo;
import app.packet.PacketStringReply;

import app.prefs.PrefsStore;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the read loop for the secondary connection of a SocketClient on its own thread. A frame
 * starts with byte 2 followed by three header bytes, and handlePacket then reads the payload
 * length given in the header.
 */
public class NetworkWorker implements Runnable  {
	
	public abstract static class ResultListener {
		public abstract void onSettingsReceived(PacketSettings pack);
		public abstract void onFlagsReceived(PacketFlags pack);
	}
	
	private static String TAG = "NetworkThread";
	protected Thread readThread = null;
	protected Thread connectThread = null;
	protected volatile boolean running = false;
	protected SocketClient connection = null;
	protected DeviceInfo deviceInfo = null;
	protected GlobalRepository mainHub = null;
	protected PlaybackState gpsState = null;
	ProgressDialogHelper progressDialog = null;
	protected ExpiringIntCache primaryState = null;
	protected ExpiringIntCache secondaryState = null;
	protected ExpiringIntCache timeState = null;
	protected OrderManager scheduler = null;
	private ResultListener listener = null;
	private Timer dispatchTimer = null;
	
	public NetworkWorker(DeviceInfo devinfo, Context ctx) {
		deviceInfo = devinfo;
		Constants.isReady = false;
		initialize();
		connection = new SocketClient(ctx);
		mainHub.setSecondarySocket(connection);
		primaryState = mainHub.getQueueA();
		secondaryState = mainHub.getQueueC();
		timeState = mainHub.getQueueB();
		scheduler = OrderManager.getInstance();
	}
	
	public int connect( MainTabActivity surface) {
		// A second call while a reader is running leaves the current connection and thread
		// untouched.
		if (running && readThread != null)
			return SocketClient.STATUS_OK;	// 접속 중이면 그대로 둔다

		connection.connectSecondary(Constants.serverHost,DispatchClient.SECONDARY_PORT);
		PrefsStore.putInt("serverip", 2);
		int status = connection.getLastError();
		
		if( status == SocketClient.STATUS_OK ) {
			readThread = new Thread( this );
			
			if(readThread!=null)
			{
				// running must be true before start(), or run() sees its loop condition false and
				// exits at once.
				running = true;
				readThread.start();
			}
			// The reader is already blocked on the socket when the login reply arrives.
			connection.openSecondaryStreams();
			status = login();
		}	
		return status;
	}
	
	protected void handleActivity(String name){
		
		AppSingleton ams = null;
		
		if(mainHub.getContext() == null){
			Log.e(TAG, "Null context assigned.");
			return;
		}

		if(name.contains("DownloadActivity")){
			ams = AppSingleton.getInstance();
			ams.postEmpty(2170);
		}
		
	}

	public void initialize(){
		mainHub = GlobalRepository.getInstance();
		gpsState = mainHub.getController();
		progressDialog = new ProgressDialogHelper();
	}
	
	/**
	 * Every payload the header announces must be read here, or its bytes are later scanned as
	 * frame starts and the stream falls out of step. 'Z', 'C' and 'X' carry no payload read.
	 */
	protected void handlePacket(Packet packet) {
		byte[] data = null;
		if( packet.type != 'd' &&
				packet.type != 'z' &&
				packet.type != '\u0016')
			DebugLog.logError(String.format("%c, cFlag:%c, 0x%02X(%d), %d", packet.prefix, packet.type, (int)packet.type, (int)packet.type, packet.length ));

		if(connection == null){
			DebugLog.logError("Null socket assigned.");
			return;
		}

		MainTabSingleton.getInstance().postObject(27, null);
		Constants.countQ=0;
		switch (packet.type){
			case 'Z':
				DebugLog.logError("Alive");
				break;

			case 'C': {
				break;
			}
			case '%': {
				data = connection.receiveSecondary (packet.getLength());
				PacketSettings settings = new PacketSettings(packet);
				settings.parse(data);
				gpsState.setServerAssignment(settings.isEnabled());
				gpsState.setAssignDistance(settings.getRetryCount());
				gpsState.setMuted(settings.isVibrate());
				gpsState.setOffset(settings.getTimeoutMs());
                MainTabSingleton.getInstance().postEmptyDelayed(31, 1000L);
				if(listener != null) listener.onSettingsReceived(settings);
				// 이전 자동 배차 타이머는 항상 멈춘다
				if(dispatchTimer != null){
					dispatchTimer.cancel();
					dispatchTimer = null;
				}
				if( settings.isEnabled() ){
					dispatchTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							OrderManager.getInstance().autoDispatch();
						}
					};
					// The first autoDispatch runs immediately, then every 20000 ms (20 s), on the
					// Timer's own thread.
					dispatchTimer.schedule(task, 0L, 20000L); // delay in milli sec
				}
				break;
			}
			case 'X': {
				// The result is carried in the header's length field itself, so nothing further is
				// read.
				Integer res = (int) packet.getLength();
				AppSingleton.getInstance().postObject(2160, res);
				break;
			}

			case '\u0014': {
				data=connection.receiveSecondary(packet.getLength());
				PacketFlags flags = new PacketFlags(packet);
				flags.parse(data);
				gpsState.setServerAssignment(flags.isEnabled());
				gpsState.setAssignDistance(flags.getCount());
				if( listener != null ){
					listener.onFlagsReceived(flags);
				}
				break;
			}   
			
			case 'z': {
				// A latitude of 0 or below counts as no position fix.
				if(gpsState.getQueue(1).getLatitude() <= 0) {
					AppSingleton.getInstance().postObject(200, "GPS위치값이 없어서 전체 거리가 적용 됩니다!");
				}
				
				// A parse failure is only logged. The payload has already been read, so the stream
				// stays aligned.
				try{
					data = connection.receiveSecondary(packet.getLength());
					PacketAliveEx alive = new PacketAliveEx(packet);
					alive.parse(data);
					
	                AppSingleton.getInstance().postEmpty(2000);
					DebugLog.logError("포인트:"+alive.getValue() +" "+timeState.describe() + " OrderCount:"+ scheduler.getOrderCount());
					mainHub.setOrderMode(alive.getValue());
                    MainTabSingleton.getInstance().postEmpty(8888);
					}catch( Exception e){
						DebugLog.logError(e.toString());
					}
				break;
			}
			
			case '\u0016':
			{
				data = connection.receiveSecondary (packet.getLength());
				PacketLocation coord = new PacketLocation(packet);
				coord.parse(data);
				gpsState.setCurrentTrack(coord);
				DebugLog.logError("위치정보::"+ coord.getPlace());
				AppSingleton.getInstance().postEmpty(2040);
				break;
			}
			
			default: {
				DebugLog.logError("Unknown Header. " + packet.toString());
				DebugLog.logError("------------------------------------------------------------------");
				DebugLog.logError("알수없는 커맨드 :: " + packet.toString());
				DebugLog.logError("------------------------------------------------------------------");
					// 데이터 수신
					try {
						// Drains an unknown payload so the next frame is found. Read errors are
						// ignored here and surface through the read loop's status check.
						if(packet.getLength() > 0) {
							connection.receiveSecondary(packet.getLength());
						}
					} catch(Exception e) {

					}
				}
			} // End of switch
	}
    
	public void sendGpsRequest(){
			DebugLog.logError("페이크 GPS리스트 수신");
			Packet request = new PacketStringReply();
			byte[] datbuf = request.serialize();
			mainHub.getNetworkWorker().connection.sendSecondary(datbuf);
	}
	
	/**
	 * Closing the socket unblocks the reader's pending read. The join waits up to 1 s and is
	 * skipped on the reader thread itself, which cannot wait for its own end.
	 */
	public void stop(){
		
		running = false;
		connection.disconnectSecondary();
		// 이전 읽기 스레드가 끝난 뒤에 다시 접속한다
		Thread reader = readThread;
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}
	
    public int login()
    {
    	DebugLog.logError("로그인>>>>>>>>>>>>>>>>>>>>>");
        PacketStringInfo packet = new PacketStringInfo();
        
        packet.setName(deviceInfo.getPhoneNumber());
        packet.setMemo(deviceInfo.getModel());
        packet.setCount(100);
        
        byte[] data = packet.serialize();
        connection.sendSecondary(data);
        
        return connection.getLastError();
    }

	public void sendLogout(){
		Packet packet = new Packet();
		packet.setHeader('Y', 0);
        
		byte[] data = packet.serialize();
		connection.sendSecondary(data);
	}
	
	protected void handleError(int result){
		Constants.flagS = false;

		MainTabSingleton bus = MainTabSingleton.getInstance();
		if(bus.peekMessage() == null) {
			FlagStore.getInstance().markDirty();
			handleActivity("MainTabActivity");
		} else
			bus.postObject(16, result);
	}

	public void setListener(ResultListener listener){
		this.listener = listener;
	}
	
	/**
	 * Returns -1 if an exception occurs before the status is read. Unlike connect(), this does not
	 * log in.
	 */
	public int reconnect(Context context){
		
		int result = -1;
		
		try{
			// Clears running so that a reader still blocked on the old socket exits.
			stopReading();
			connection.connectSecondary(Constants.serverHost,DispatchClient.SECONDARY_PORT);
			result = connection.getLastError();
			
			if( result == SocketClient.STATUS_OK ) {
				// Replacing readThread makes any older reader leave at its identity check.
				readThread = connectThread = new Thread( this );
				
				if( connectThread != null ) {
					running = true;
					connectThread.start();
					mainHub.connected = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Does nothing unless a reader exists and is running. The 'Y' header with length 0 is sent
	 * before the socket is closed.
	 */
	public void logoutAndStop(){
		
		if(readThread == null){
			return;
		}
		
		if(running == false)
			return;
		
		sendLogout();
		running = false;
		connection.disconnectSecondary();				    
		
		return;
	}
	
	public void stopReading(){
		
		if(readThread == null){
			return;
		}
		
		if(running == false)
			return;
		
		running = false;
		connection.disconnectSecondary();				    
		
		return;
	}
    
    public void sendLocation(){
    	// Nothing is sent until Constants.isReady is set; the constructor clears it.
    	if(Constants.isReady == false) return;
    	
    	Packet pending = new PacketPosition();

		PointInfo pt = gpsState.getActiveQueue();
		if(Constants.flagK == false)
			((PacketPosition) pending).setSource(pt.getType());
		else
			((PacketPosition) pending).setSource(3);

		((PacketPosition) pending).setPosition(pt.getLatitude(), pt.getLongitude());
		DebugLog.logError("위치정보전송..."+pt.getLatitude()+", "+pt.getLongitude());
		byte[] sData = pending.serialize();
		mainHub.getNetworkWorker().connection.sendSecondary(sData);

    }

    public void sendStatus(){

		Packet pending = new PacketSettings();

		// 데이터
		((PacketSettings) pending).setEnabled(gpsState.isServerAssignment());
		((PacketSettings) pending).setRetryCount(gpsState.getAssignDistance());
		((PacketSettings) pending).setVibrate(gpsState.isMuted());
		((PacketSettings) pending).setTimeoutMs(gpsState.getOffset());
		// This replaces the timeout set just above. Constants.counter must be 0 or a valid index
		// into Constants.priceTable.
		if(Constants.counter==0)
			((PacketSettings) pending).setTimeoutMs(0);
		else
			((PacketSettings) pending).setTimeoutMs(Constants.priceTable[Constants.counter]);


		byte[] sData = pending.serialize();
		mainHub.getNetworkWorker().connection.sendSecondary(sData);

    }
    
	/**
	 * Reads one byte at a time until byte 2 marks a frame start; all other bytes are dropped. The
	 * loop ends on error, when running is cleared, or when another thread becomes readThread.
	 */
	@Override
	public void run() {
		
		byte[] data = null;
		int result;
		
		while(running && readThread == Thread.currentThread()) {	
			Thread.yield();
			data = connection.receiveSecondary(1);
			// Checked after every blocking read, because stop() or reconnect() may have acted
			// while this thread was waiting.
			if(!running || readThread != Thread.currentThread()) {
				break;
			}
			
			result = connection.getLastError();
			
			if( data == null || result != SocketClient.STATUS_OK )
			{
				running = false;
				handleError(result);
				// running is now false, so continue ends the loop.
				continue;
			}
			
			if( data[0] == 2 )
			{
				// Read remaining 3 bytes
				data = connection.receiveSecondary(3);
				
				if(!running || readThread != Thread.currentThread()) {
					break;
				}
				
				result = connection.getLastError();
				
				// A header cut short by end of stream still returns an array, so the status is
				// checked as well as null.
				if( data == null || result != SocketClient.STATUS_OK )
				{
					running = false;
					handleError(result);
					continue;
				}
				// Handle packet
				byte[] parsed = new byte[4];
				// The marker byte is put back so that parse receives the full 4-byte header.
				parsed[0] = 2;
				parsed[1] = data[0];
				parsed[2] = data[1];
				parsed[3] = data[2];
				
				Packet pending = new Packet();
				pending.parse( parsed );
				handlePacket( pending );
				continue;
			} // packetID
		} // while
    	
		// A newer reader stored by reconnect() is left in place.
		if (readThread == Thread.currentThread())
			readThread = null;
    }

}// EndOfClass
