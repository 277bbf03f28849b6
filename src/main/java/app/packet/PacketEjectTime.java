/*
 * Received packet whose two body ints become the minimum and maximum delay in the shared
 * GlobalRepository singleton. Parsing therefore changes global state rather than fields of this
 * object.
 */
package app.packet;

import app.log.DebugLog;
import com.cyvazo.gumione.GlobalRepository;

public class PacketEjectTime extends Packet {
	//////////////////////////////////////////////////////////
	public PacketEjectTime(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		int nPos = 0;
		GlobalRepository glp = GlobalRepository.getInstance();
		try {
			// This log line and the minimum delay both read the int at offset 0; the maximum comes
			// from offset 4.
			DebugLog.logError("EjectTime:" +readInt(buffer, nPos)); 
			glp.setMinDelay(readInt(buffer, nPos)); 
			nPos += 4;
			glp.setMaxDelay(readInt(buffer, nPos)); 
			DebugLog.logError("EjectTime:" + GlobalRepository.getInstance().getMinDelay());
			DebugLog.logError("EjectTimeReSend:" + GlobalRepository.getInstance().getMaxDelay());	
		}catch (Exception e) {
			// If any exception is thrown while parsing, both delays fall back to 180.
			DebugLog.logError(e.toString());
			glp.setMinDelay(180); 
			glp.setMaxDelay(180); 
		}
	}
	
}
