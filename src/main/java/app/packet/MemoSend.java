package app.packet;

import java.nio.charset.Charset;

public class MemoSend extends Packet {
    public int count = 0;
    public char[] m_SmallBuff = new char[12];
    public char[] m_LargeBuff = new char[500];
    public String m_Memo = "";
    public String m_strReceiver = "";

    public String getMemo() {
        return this.m_Memo;
    }

    @Override
    public int getSize() {
        return 40;
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        System.arraycopy(super.serialize(), 0, buffer, 0, super.getSize());
        byte[] strBytes = getMemo().getBytes(Charset.forName("euc-kr"));
        // Memo bytes are EUC-KR, as elsewhere in the protocol, and are cut at 36 bytes, which can
        // split a two-byte character; unused bytes stay zero.
        System.arraycopy(strBytes, 0, buffer, 4, Math.min(strBytes.length, 36));
        return buffer;
    }

    public void setMemo(String memo) {
        this.m_Memo = memo;
    }

    public MemoSend() {
        setHeader((char) 4, 36);
    }
}
