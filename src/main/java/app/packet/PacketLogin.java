/*
 * Builds the login request and reads its reply. The constructor encodes id, password and name as
 * euc-kr and sets the header length, and serialize then depends on the stored byte arrays. parse
 * reads the user id, the result code and an optional ok flag from the reply body.
 */
package app.packet;

import app.dispatch.socket.DispatchClient;

import java.io.UnsupportedEncodingException;

public class PacketLogin extends Packet {
    int userId = 0 ;
    String name = "" ;
    String id = "" ;
    String password = "";

    boolean ok = false ;
    int resultCode = 0 ;

    /**
     * Byte 4 separates id, password and name in the request body.
     */
    char separatorChar = (char)4 ;

    short bodyLength ;
    byte[] idBytes ;
    byte separator = (byte)4 ;
    byte[] passwordBytes ;
    byte[] nameBytes ;


    public PacketLogin(int uid, String id, String pw,String name) {
        this.userId = uid ;
        this.id = id ;
        this.password = pw;
        this.name = name ;

        bodyLength = computeLength() ;
        setHeader(DispatchClient.REQ_LOGIN, bodyLength) ;
    }

    @Override
    public void parse(byte[] buffer) {
        setUserId(readInt(buffer,0)) ;
        setResultCode(readInt(buffer,4)) ;
        // The ok flag is read only when the body is longer than 8 bytes; a stored value of 1 means
        // true.
        if(buffer.length > 8){
            setOk(readInt(buffer,8)==1);
        }
    }

    @Override
    public byte[] serialize() {
        // Layout is header, user id, id, separator, password, separator, name. For example id
        // 'ab', password 'cd' and name 'e' give a body length of 11 and a 15-byte buffer with the
        // name at offset 14.
        byte[] r = new byte[bodyLength+4] ;
        byte[] h = super.serialize() ;
        System.arraycopy(h, 0, r, 0, 4) ;

        writeInt(r, 4, getUserId()) ;

        System.arraycopy(idBytes, 0, r, 8, idBytes.length) ;
        r[8+idBytes.length] = separator ;

        System.arraycopy(passwordBytes, 0, r, 8+idBytes.length+1, passwordBytes.length) ;
        r[8+idBytes.length+1+passwordBytes.length] = separator ;

        System.arraycopy(nameBytes, 0, r, 8+idBytes.length+1+passwordBytes.length+1, nameBytes.length) ;

        return r ;
    }

    /**
     * Counts the 4-byte user id, the three encoded fields and two separators. It returns -1 if
     * euc-kr is unsupported, leaving the byte arrays unset.
     */
    short computeLength() {
        try {
            idBytes = id.getBytes("euc-kr") ;
            passwordBytes = password.getBytes("euc-kr");
            nameBytes = name.getBytes("euc-kr") ;

            return (short)(4 + idBytes.length+1+passwordBytes.length+1+nameBytes.length) ;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace() ;
        }

        return -1 ;
    }

    public int getUserId() {
        return userId ;
    }

    public void setOk(boolean n) {
        ok = n ;
    }

    public void setResultCode(int n) {
        resultCode = n ;
    }

    public void setUserId(int n) {
        userId = n ;
    }

}
