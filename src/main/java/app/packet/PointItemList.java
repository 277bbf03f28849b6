/*
 * Rebuilds the shared point list held by GlobalRepository. parse clears that list and then reads
 * getCount() records, so setCount must be called first; with a count of 0 the list is only
 * emptied. Each record is a fixed PointItem block followed by two length-prefixed strings.
 */
package app.packet;

import android.util.Log;

import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.PointItem;

import java.util.ArrayList;

public class PointItemList extends Packet {
    protected int count = 0;

    @Override
    public void parse(byte[] packetBuff) {
        ArrayList<PointItem> mList = GlobalRepository.getInstance().getItemList();

        mList.clear();

        int off = 0;
        PointItem pItem;
        for (int i = 0; i < getCount(); ++i) {
            pItem = new PointItem();
            pItem.readFromBytes(packetBuff, off);
            off += pItem.getSize();

            // Each string is a 4-byte length followed by that many bytes, so a 6-byte name
            // advances off by 10 in total.
            int nameLen = readInt(packetBuff, off);
            off += 4;
            pItem.setPointName(readString(packetBuff, off, nameLen));
            off += nameLen;

            int descLen = readInt(packetBuff, off);
            off += 4;
            pItem.setPointAddr(readString(packetBuff, off, descLen));
            off += descLen;

            mList.add(pItem);

            Log.e("PacketPointItemList", pItem.toString());
        }
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int n) {
        this.count = n;
    }
}
