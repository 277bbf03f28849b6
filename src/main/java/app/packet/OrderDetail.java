package app.packet;

import android.text.Html;
import android.text.TextUtils;

import app.log.CommonUtils;
import app.log.DebugLog;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.LocationTracker;

import java.text.NumberFormat;

public class OrderDetail extends Packet {

    protected int orderId = 0;
    protected int orderType = 0;
    protected int remarkLimit = 0;
    protected boolean hybridMode = false;
    protected int amount = 0;
    protected int coin = 0;
    protected String importantNote = "";
    protected int pendingCount = 0;
    protected int latitude = 0;
    protected int longitude = 0;
    protected String dispatchMemo = "";
    protected String rawBody = "";
    protected String subInfo = "";
    String tag = "0";
    protected String address = "";
    protected String company = "";
    protected String phoneNumber = "";
    protected String timeText = "";
    protected String guestPhone = "";
    protected String customerMemo = "";
    protected String departure = "";
    protected String destination = "";
    protected String remark = "";
    private String dispatchStatus = "배 차 성 공";
    // 오더 상태 (statusName 참고: 1 접수, 2 배차, 3 진행, 4 종료 ...), 이력(tbhistorys.state)에 저장된다.
    protected int state = 0;
    // 픽업(카바) 오더 여부 (tbhistorys.cabaflag)
    protected boolean cabaFlag = false;
    // 고객번호 (tbhistorys.tel4)
    protected String tel4 = "";
    // 이력 저장 시각 (tbhistorys.rdate)
    protected String regDate = "";

    public OrderDetail() {
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public String getRawBody() {
        return rawBody;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getAddress() {
        return address;
    }

    public String getDeparture() {
        return departure;
    }

    public String getDestination() {
        return destination;
    }

    public int getCoin() {
        return coin;
    }

    public String getRemark() {
        return remark;
    }

    public int getRemarkLimit() {
        return remarkLimit;
    }

    public String getDispatchMemo() {
        return dispatchMemo;
    }

    public void setRemark(String remark) {
        this.remark = remark.replace("\n", "");
        this.remark = this.remark.replace("\u000B", "");
    }

    public void setHybridMode(boolean hybridMode) {
        this.hybridMode = hybridMode;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText.replace("\n", "");
    }

    public void setImportantNote(String importantNote) {
        this.importantNote = importantNote;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCompany(String company) {
        this.company = company.replace("\n", "");
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCustomerMemo(String customerMemo) {
        this.customerMemo = customerMemo.replace("\n", "");
    }

    public void setRemarkRaw(String remark) {
        this.remark = remark;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLatitude(int latitude) {
        DebugLog.logError("Lat:" + latitude);
        this.latitude = latitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    @Override
    public void parse(byte[] packet) {

        int off = 0;

        setOrderId(readInt(packet, off));
        off += 4;

        setOrderType(readInt(packet, off));
        off += 4;

        setRemarkLimit(readShort(packet, off));
        off += 2;

        setHybridMode(readShort(packet, off) != 0);
        off += 2;

        setAmount(readInt(packet, off));
        off += 4;

        setCoin(readInt(packet, off));
        off += 4;

        switch (readShort(packet, off)) {
            case 0:
                setImportantNote("전화안함");
                break;

            case 1:
                setImportantNote("전화후 출발");
                break;

            default:
                setImportantNote("도착후 전화");
                break;
        }

        off += 2;

        // read but unused
        readShort(packet, off);
        off += 2;

        int lt = readInt(packet, off);
        setLatitude(lt);
        off += 4;

        int lg = readInt(packet, off);
        setLongitude(lg);
        off += 4;

        String strRawBody = readString(packet, off);

        rawBody = strRawBody;
        String[] arr = strRawBody.split(String.valueOf((char) 4));
        for (int i = 0; i < arr.length; ++i) {
            switch (i) {
                case 0: // 콜센터
                    setCompany(arr[i]);
                    break;
                case 1: // 콜센터전화
                    setPhoneNumber(arr[i]);
                    break;
                case 2: // 시간
                    setTimeText(arr[i]);
                    break;
                case 3: // 고객전화
                    setGuestPhone(arr[i]);
                    break;
                case 4: // 고객메모
                    setCustomerMemo(arr[i]);
                    break;
                case 5: // 출발지
                    setDeparture(arr[i]);
                    break;
                case 6: // 도착지
                    setDestination(arr[i]);
                    break;
                case 7: // 적요
                    setRemarkText("<font color='#FFFFFF'>" + TextUtils.htmlEncode(arr[i]) + "</font>");
                    break;
                case 8:
                    setDispatchMemo(arr[i]);
                    break;
                case 9: // 적요 -- 기존 적요 뒤에 배차시간 붙임
                    setRemark(getRemark() + "" + "<br/><br/><font color='#FFFFFF'>배차: " + TextUtils.htmlEncode(arr[i].substring(0, Math.min(5, arr[i].length())).replace(":", "시 ")) + "분</font>");
                    break;
                case 10: // 주소
                    setAddress(arr[i]);
                    break;
                case 11: // 태그
                    String sa = arr[i].trim();
                    setTag(sa);
                    break;
            }
        }

    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }


    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }


    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setGuestPhone(String guestPhone) {
        this.guestPhone = guestPhone.replace("\n", "");
    }

    public void setDeparture(String departure) {
        this.departure = departure.replace("\n", "");
    }

    public void setDestination(String destination) {
        this.destination = destination.replace("\n", "");
    }

    public void setSubInfo(String subInfo) {
        this.subInfo = subInfo;
    }


    public void setCoin(int coin) {
        this.coin = coin;

        if (this.hybridMode) {
            this.amount = this.coin;
        }
    }

    public void setRemarkText(String remark) {


        if (remarkLimit < GlobalRepository.getInstance().getRemarkEOrderView()) {
            this.remark = remark.replace("\n", "");

            this.remark = this.remark.replace("\u000B", "");

        } else {
            this.remark = "";
        }
    }


    public void setRemarkLimit(int remarkLimit) {
        this.remarkLimit = remarkLimit;
    }

    public void setDispatchMemo(String dispatchMemo) {
        this.dispatchMemo = dispatchMemo;
    }

    public String buildListHtml(int nClass) {

        NumberFormat f = NumberFormat.getInstance();
        StringBuffer text = new StringBuffer();

        DebugLog.logError("m_strRemark:" + this.remark);

        text.append("<br/>");
        text.append("<font color='#FFFFFF'>출발: " + TextUtils.htmlEncode(departure) + "</font>");

        text.append("<br/>");
        text.append("<font color='#FFFFFF'>도착: " + TextUtils.htmlEncode(destination) + "</font>");

        text.append("<br/>");
        text.append("<font color='#FFFFFF'>거리: " + getDistanceText() + "</font>");

        if (nClass < 4) {
            text.append("<br/><font color='#FFFFFF'>적요: </font>" + this.remark);
        } else {
            text.append("<br/>" + this.remark);
        }

        text.append("<br/><font color='#FFFFFF'>금액: " + f.format(this.amount) + "원(" + TextUtils.htmlEncode(this.address) + ")");


        text.append("<br/><font color='#FFFFFF'>코인: " + f.format(this.coin) + "원");

        return text.toString();
    }


    public String buildFullText(int nClass) {
        NumberFormat f = NumberFormat.getInstance();
        StringBuffer s = new StringBuffer();

        s.append("OID: " + this.orderId);
        s.append("회사: " + this.company);
        s.append("\n전화: " + FormatUtils.formatPhoneNumber(this.phoneNumber));

        s.append("\n\n고객: " + this.customerMemo);

        if (nClass == 3) {

            s.append("\n전화: " + FormatUtils.formatPhoneNumber(this.guestPhone));
        } else {
            s.append("\n전화: ***-****-****");
        }

        s.append("\n\n중요: " + this.importantNote);
        s.append("\n\n코인: " + f.format(this.coin) + "원");
        s.append("\n시간: " + this.timeText);
        s.append("\n\n출발: " + this.departure);
        s.append("\n도착: " + this.destination);
        s.append("\n\n적요: " + Html.fromHtml(this.remark).toString());

        return s.toString();
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getImportantNote() {
        return importantNote;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCompany() {
        return company;
    }

    public String getTag() {
        return tag;
    }

    public int getAmount() {
        return amount;
    }

    public String getCustomerMemo() {
        return customerMemo;
    }

    public String getGuestPhone() {
        return guestPhone;
    }


    public String getDistanceText() {
        String distanceText = "";


        try {

            float dist = CommonUtils.distanceMeters(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude(), ((double) this.latitude) / 1000000.0d, ((double) this.longitude) / 1000000.0d);
            if (dist < 1000.0f) {
                distanceText = String.format("%dm", new Object[]{Integer.valueOf((int) dist)});
            } else {
                distanceText = String.format("%.1fKm", new Object[]{Float.valueOf(dist / 1000.0f)});
            }
        } catch (Exception e) {
            DebugLog.logError(e.toString());
        }

        return distanceText;
    }

    public static String statusName(int state) {
        String statusName;
        switch (state) {
            case 0:
                statusName = "예약";
                break;
            case 1:
                statusName = "접수";
                break;
            case 2:
                statusName = "배차";
                break;
            case 3:
                statusName = "진행";
                break;
            case 4:
                statusName = "종료";
                break;
            case 5:
                statusName = "취소";
                break;
            case 6:
                statusName = "대기";
                break;
            case 7:
                statusName = "재접";
                break;
            case 8:
                statusName = "부과";
                break;
            default:
                statusName = "알 수 없음";
                break;
        }
        return statusName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean getCabaFlag() {
        return cabaFlag;
    }

    public void setCabaFlag(boolean cabaFlag) {
        this.cabaFlag = cabaFlag;
    }

    public String getTel4() {
        return tel4;
    }

    public void setTel4(String tel4) {
        this.tel4 = tel4;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /**
     * 종료 이후(상태 4 이상)의 오더만 이력에서 지울 수 있다. 진행 중인 오더는 남겨 둔다.
     */
    public boolean isDeletable() {
        return state > 3;
    }

    public OrderDetail(Packet packet) {
        copyHeader(packet);
    }

}
