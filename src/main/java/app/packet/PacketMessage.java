/*
 * Message reply built from a parsed header. The body holds source id, target id and status ints at
 * offsets 0, 4 and 8, followed by optional NUL-terminated text.
 */
package app.packet;

public class PacketMessage extends Packet {

    protected int sourceId = 0 ;
    protected int targetId = 0 ;
    protected int msgStatus = 0 ;
    protected String messageBody = "" ;

    public PacketMessage(Packet parent) {
        copyHeader(parent) ;
    }

    @Override
    public void parse(byte[] msg) {
        setSourceId(readInt(msg, 0)) ;
        setTargetId(readInt(msg, 4)) ;
        setStatus(readInt(msg, 8)) ;
        // Text is read only when the header length exceeds the 12 bytes taken by the ints.
        if (getLength() > 12)
            setMessageBody(readString(msg, 12)) ;
    }

    @Override
    public int getSize() {
        // Size follows the header length; for example a length of 20 gives 24.
        return length + 4 ;
    }

    public String getMessageBody() {
        return messageBody ;
    }

    public int getTargetId() {
        return targetId ;
    }

    public void setMessageBody(String text) {
        messageBody = text ;
    }

    public void setSourceId(int value){
        sourceId = value ;
    }

    public void setStatus(int value){
        msgStatus = value ;
    }

    public void setTargetId(int value) {
        targetId = value ;
    }

}
