package app.dispatch.socket;

import android.content.Context;

import app.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Holds two independent connections, primary and secondary, which share one lastError.
 */
public class SocketClient {
	
	/**
	 * Only the connect methods reset lastError to STATUS_OK. Reads and sends set it only on
	 * failure, so a failure stays visible until the next connect.
	 */
	public static int STATUS_OK = 0;
	public static int STATUS_CONNECT_FAILED = 1;
	public static int STATUS_CLOSE_FAILED = 2;
	public static int STATUS_RECV_FAILED = 3;
	public static int STATUS_SEND_FAILED = 4;
	public static int STATUS_NOT_CONNECTED = 5;
	
    protected Socket primarySocket = null;
    protected Socket secondarySocket = null;
    protected InputStream primaryInput = null;
    protected OutputStream primaryOutput = null;
 
    protected InputStream secondaryInput = null;
    protected OutputStream secondaryOutput = null;
    
    protected int lastError ;

    public SocketClient(Context context) {
    	lastError = STATUS_OK;
    }
    
    // 주 연결만 닫는다
    protected void disconnect(){
    	try {
        	
			if(primaryInput != null )
			{
				primaryInput.close();
				primaryInput = null;
			}
			if(primaryOutput != null )
			{
				primaryOutput.close();
				primaryOutput = null;
			}
			if(primarySocket != null )
			{
				primarySocket.close();
				primarySocket=null;
			}

		} catch (IOException e) {
			DebugLog.logError("close:"+e.getMessage());
			setLastError(STATUS_CLOSE_FAILED);
		}
    	
    }
    
    // 보조 연결만 닫는다
    protected void disconnectSecondary(){
    	try {
			if(secondaryInput != null )
			{
				secondaryInput.close();
				secondaryInput = null;
			}
			if(secondaryOutput != null )
			{
				secondaryOutput.close();
				secondaryOutput = null;
			}
			if(secondarySocket != null )
			{
				secondarySocket.close();
				secondarySocket=null;
			}
		} catch (IOException e) {
			DebugLog.logError("close:"+e.getMessage());
			setLastError(STATUS_CLOSE_FAILED);
		}
    }

    /**
     * An existing socket is closed first. Connecting times out after 5 s. The 60 s read timeout
     * makes a silent server end a blocked receive with STATUS_RECV_FAILED.
     */
    protected void connectPrimary(String sServerIP, int nPort) {
 
    	setLastError(STATUS_OK);
    	try{
    		// The address is resolved first, so a failed lookup happens before the old socket is
    		// closed.
    		InetSocketAddress address = new InetSocketAddress(sServerIP, nPort);
    		DebugLog.logError("서버IP:" + sServerIP);
         // 소켓 객체 생성  
    		if(primarySocket!=null)
    			disconnect();
    		primarySocket = new Socket();
            primarySocket.setSoTimeout(60000); // 60초
            primarySocket.setTcpNoDelay(true);
            primarySocket.connect(address, 5000);// 5초
            primaryInput = primarySocket.getInputStream();
            primaryOutput= primarySocket.getOutputStream();
    	} catch (IOException e) {
    		DebugLog.logError("connect:"+e.getMessage());
			setLastError( STATUS_CONNECT_FAILED );
		}
		
    	DebugLog.logDebug("socket=" + primarySocket.isConnected() + ", r=" + getLastError());
    }

    protected void connectSecondary(String sServerIP, int nPort) {
    	 
    	setLastError(STATUS_OK);
    	try{
    		InetSocketAddress address = new InetSocketAddress(sServerIP, nPort);

    		DebugLog.logError("서버IP:" + sServerIP);
         // 소켓 객체 생성  
    		if(secondarySocket!=null)
    			disconnectSecondary();
    		secondarySocket = new Socket();
    		secondarySocket.setSoTimeout(60000); // 60초
    		secondarySocket.setTcpNoDelay(true);
    		secondarySocket.connect(address, 5000);// 5초
    		secondaryInput = secondarySocket.getInputStream();
    		secondaryOutput= secondarySocket.getOutputStream();
    	} catch (IOException e) {
    		DebugLog.logError("connect:"+e.getMessage());
			setLastError( STATUS_CONNECT_FAILED );
		}
		
    	DebugLog.logDebug("socket=" + secondarySocket.isConnected() + ", r=" + getLastError());
    }
    
    protected int getLastError(){
	  	  return lastError;
    }
    
    /**
     * Blocks until nBytes bytes are read. Returns null for nBytes <= 0, for no stream, or on an
     * exception. At end of stream it returns a partly filled array with STATUS_RECV_FAILED set, so
     * callers must check the status.
     */
    public byte[] receive(int nBytes) { // nBytes 수만큼 데이터를 수신

        if(nBytes <= 0) return null;
        if(primaryInput == null) return null;

        try {
            byte[] inBytes = new byte[nBytes];
            int nCount = 0;
            for(int i = 0; i < nBytes; i += nCount) {
                nCount = primaryInput.read(inBytes, i, nBytes - i);
                if(nCount == -1) {
        			setLastError(STATUS_RECV_FAILED);
                    return inBytes;
                }
            }
            return inBytes;
        } catch(Exception e) {
        	DebugLog.logError("recv:"+e.getMessage());
			setLastError ( STATUS_RECV_FAILED);
            return null;
        }
    }
    
    /**
     * Behaves the same as receive(), on the secondary stream.
     */
    public byte[] receiveSecondary(int nBytes) { // nBytes 수만큼 데이터를 수신

        if(nBytes <= 0) return null;
        if(secondaryInput == null) return null;

        try {
            byte[] inBytes = new byte[nBytes];
            int nCount = 0;
            for(int i = 0; i < nBytes; i += nCount) {
                nCount = secondaryInput.read(inBytes, i, nBytes - i);
                if(nCount == -1) {
        			setLastError(STATUS_RECV_FAILED);
                    return inBytes;
                }
            }
            return inBytes;
        } catch(Exception e) {
        	DebugLog.logError("recv:"+e.getMessage());
			setLastError ( STATUS_RECV_FAILED);
            return null;
        }
    }

    /**
     * Writes the whole array and flushes it. Failures are reported only through lastError.
     */
    public void send(byte[] bytes) { // 서버로 데이터 전송
    	if(primarySocket == null || !primarySocket.isConnected()){
    		setLastError(STATUS_NOT_CONNECTED);
    		return;
    	}
        if(primaryOutput == null)
        {
        	setLastError(STATUS_NOT_CONNECTED);
        	return;
        }        	
        try {
            primaryOutput.write(bytes);
            primaryOutput.flush();
        } catch(IOException e) {
        	DebugLog.logError("소켓전송오류:"+e.getMessage());
			setLastError(STATUS_SEND_FAILED);
        }
    }
    public void sendSecondary(byte[] bytes) { // 서버로 데이터 전송
    	if(secondarySocket == null || !secondarySocket.isConnected()){
    		setLastError(STATUS_NOT_CONNECTED);
    		return;
    	}
        if(secondaryOutput == null)
        {
        	setLastError(STATUS_NOT_CONNECTED);
        	return;
        }        	
        try {
        	secondaryOutput.write(bytes);
        	secondaryOutput.flush();
        } catch(IOException e) {
        	DebugLog.logError("소켓전송오류:"+e.getMessage());
			setLastError(STATUS_SEND_FAILED);
        }
    }
    
    /**
     * An IOException is ignored and leaves the previous streams in place.
     */
    public void openPrimaryStreams() {
        try {
            primaryInput = primarySocket.getInputStream();
            primaryOutput = primarySocket.getOutputStream();
        } catch(IOException e) {
        }
    }
    
    public void openSecondaryStreams() {
        try {
        	secondaryInput = secondarySocket.getInputStream();
        	secondaryOutput = secondarySocket.getOutputStream();
        } catch(IOException e) {
        }
    }
    
    public void setLastError( int nStatus )
    {
    	this.lastError =   nStatus;
    }
}
