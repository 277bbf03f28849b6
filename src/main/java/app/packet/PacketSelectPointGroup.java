/*
 * Point group selection request: 12 bytes with type REQ_POINT_GROUP and length 8, then the channel
 * and level ints. Channel defaults to 0 and level to 1.
 */
package app.packet;

import app.dispatch.socket.DispatchClient;

// 0x40
public class PacketSelectPointGroup extends Packet {

    protected int channel = 0 ;
    protected int level = 1 ;

    public PacketSelectPointGroup() {
        setHeader(DispatchClient.REQ_POINT_GROUP, 8) ;
    }

    @Override
    public byte[] serialize() {
        int size = getSize() ;
        byte[] buffer = new byte[size] ;

        for (int i=0; i<size; i++)
        	buffer[i] = 0 ;

        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        int pos = super.getSize() ;
        // Channel is at offset 4 and level at offset 8.
        writeInt(buffer, pos, getChannel()) ; pos += 4 ;
        writeInt(buffer, pos, getLevel()) ; pos += 4 ;

        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 + 4 ;
    }

	public int getChannel() {
		return channel;
	}	
	
	public int getLevel(){
		return level;
	}
	
	public void setChannel(int channel){
		this.channel = channel;
	}
	
	public void setLevel(int level){
		this.level = level ;
	}

}
