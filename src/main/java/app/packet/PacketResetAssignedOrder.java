/*
 * Outgoing request that carries one order id under the REQ_CANCEL_ORDER code. serialize lays out
 * the header followed by the id, and send hands those bytes to a SocketClient.
 */
package app.packet;

import android.util.Log;
import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.SocketClient;

public class PacketResetAssignedOrder extends Packet {
	int	assignedOrder	=	0;

	//////////////////////////////////////////////////////////
	public PacketResetAssignedOrder(){
		super();
		// Declares a 4-byte body, matching the single int written after the header.
		setHeader(DispatchClient.REQ_CANCEL_ORDER,(short)4);
	}

	public byte[] serialize(){
    	byte[] buffer = new byte[getSize()];
    	
    	for(int i=0;i<buffer.length;i++)
    		buffer[i] = 0;
    	
    	byte[] data = super.serialize();
    	int pos = 0;
    	// The header bytes come first, and the order id is written right after them.
    	System.arraycopy(data, pos, buffer, pos, super.getSize()); pos += super.getSize();
    	writeInt(buffer, pos, getAssignedOrder());
    	
    	return buffer;
	}

	/**
	 * Header size plus 4 bytes for the id, so the size follows whatever the header reports.
	 */
	public int getSize(){
		int result = 0;
		result += super.getSize();
		result += 4; //assignedOrder
		
		return result;
	}
	
	@Override
	public void send(SocketClient client)
	{
		// With a null client, the request is logged and dropped rather than sent.
		if(client==null)
		{
			Log.e("PacketResetAssignedOrder", "null socket assigned.");
			return;
		}
		
		try{
			// Send failures are only logged, so the caller cannot tell whether the request went
			// out.
			client.send(serialize());
		}
		catch(Exception e){
			Log.e("PacketResetAssignedOrder", e.getMessage());
		}		
	}
	
	//////////////////////////////////////////////////////////
	public int getAssignedOrder(){
		return assignedOrder;
	}
	
	public void setAssignedOrder(int nOrderID){
		this.assignedOrder = nOrderID;
	}
}
