/*
 * Decodes the rider's trip summary and pushes most of it into shared global state. parse reads
 * seven little-endian ints from the body, keeping fare, deposit, coin and count locally. It sends
 * the rider id, delay and version to MainTabActivity, GlobalRepository and Constants. The trailing
 * NUL-terminated text goes to parseBody, where each positional field separated by byte 4 updates a
 * global setting. toString formats the stored amounts and the repository's sex flag for display.
 */
package app.packet;

import app.log.DebugLog;

import com.cyvazo.gumione.Constants;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.MainTabActivity;

import java.text.NumberFormat;

public class PacketTripInfo extends Packet {

    protected int fare = 0 ;
    protected int deposit = 0 ;
    protected int coin = 0 ;
    protected int count = 0 ;
    protected int riderId = 0 ;
    protected int extraFirst = 0 ;
    protected int extraSecond = 0 ;
    protected String driverName = "" ;
    protected GlobalRepository repository = null ;

    public PacketTripInfo(Packet parent) {
        copyHeader(parent);
        repository = GlobalRepository.getInstance() ;
    }

    @Override
    public void parse(byte[] data) {
        setFare(readInt(data, 0)) ;
        setDeposit(readInt(data, 4)) ;
        // Coin is stored as the negated wire value; for example 1500 becomes -1500.
        setCoin(-readInt(data, 8)) ;
        setCount(readInt(data, 12)) ;
        setRiderId(readInt(data, 16));
        // The int at offset 20 becomes the repository's minimum delay and is then logged.
        GlobalRepository.getInstance().setMinDelay(readInt(data, 20));

        DebugLog.logError("EjectTime:"+GlobalRepository.getInstance().getMinDelay());
        // The int at offset 24 overwrites the global Constants.version.
        Constants.version = readInt(data, 24);

        // The text starts at offset 28, after the seven ints.
        String message = readString(data, 28);
        parseBody(message) ;
    }

    @Override
    public int getSize() {
        // Fixed at 20 regardless of the header length.
        return 20 ;
    }

    public String getDriverName() {
        return driverName;
    }

    public int getCoin() {
        return coin;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    public void parseBody(String body){
        DebugLog.logError(body);
        // Byte 4 is escaped for the regex. For example, fields 'Kim', '1' and '0' separated by
        // byte 4 give driver name 'Kim', session value 1 and isEnabled false.
        String [] splitBody = body.split("\\"+(char)4);
        // Carriage returns are stripped from the name.
        driverName = splitBody[0].replace("\r","");
        // Fields are applied by position, and indices 12 and above 16 are ignored. A non-numeric
        // value in an int position throws NumberFormatException out of parse, so the fields after
        // it are not applied.
        for(int i=0; i<splitBody.length; i++){
            if(i == 1){
               GlobalRepository.getInstance().getController().setSessionValue(Integer.parseInt(splitBody[i]));
            }else if(i == 2){
                Constants.isEnabled = splitBody[i].equals("1");
            }else if(i == 3){
                GlobalRepository.getInstance().setHybridOrderTime(Integer.parseInt(splitBody[i]));
            }else if(i == 4){
                GlobalRepository.getInstance().setCabaOrder(Integer.parseInt(splitBody[i]));
            }else if(i == 5){
                GlobalRepository.getInstance().setNormalOrderType(Integer.parseInt(splitBody[i]));
            }else if(i == 6){
                GlobalRepository.getInstance().setSex(Integer.parseInt(splitBody[i]));
            }else if(i==7){
                GlobalRepository.getInstance().setFakeGps(Integer.parseInt(splitBody[i]));
            }else if(i==8){
                GlobalRepository.getInstance().setRemarkEOrderView(Integer.parseInt(splitBody[i]));
            }else if(i==9){
                GlobalRepository.getInstance().setOrderHideCaba(Integer.parseInt(splitBody[i]));
            }else if(i==10){
                GlobalRepository.getInstance().setOrderHideCabaAlt(Integer.parseInt(splitBody[i]));
            }else if(i==11){
                GlobalRepository.getInstance().setCabaRider(Integer.parseInt(splitBody[i]));
            }else if(i==13){
                GlobalRepository.getInstance().setAttendRider(Integer.parseInt(splitBody[i]));
            }else if(i==14){
                GlobalRepository.getInstance().setOrderCancelTime(Integer.parseInt(splitBody[i]));
            }else if(i==15){
                extraFirst = Integer.parseInt(splitBody[i]);
            }else if(i==16){
                extraSecond = Integer.parseInt(splitBody[i]);
            }
        }
    }


    @Override
    public String toString() {
        // The default-locale NumberFormat groups digits in the amounts.
        NumberFormat f = NumberFormat.getInstance();
        StringBuffer display = new StringBuffer();
        display.append("[기   사] "+this.getDriverName()+"\n\n");
        display.append("[건   수] "+this.count+"건\n");
        display.append("[금   액] "+f.format(this.fare)+"원\n");
        display.append("[입   금] "+f.format(this.deposit)+"원\n");
        display.append("[코   인] "+f.format(this.coin)+"원\n\n");
        // A sex value of 1 shows as male and any other value as female.
        display.append("[성   별] "+(GlobalRepository.getInstance().getSex() == 1 ? "남자" : "여자"));
        return display.toString();
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setDeposit(int deposit) {
        this.deposit = deposit;
    }

    public void setRiderId(int riderId) {
        this.riderId = riderId;
        // Also published as the global rider id.
        MainTabActivity.riderId = riderId;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
