package com.cyvazo.gumione;

import app.packet.PacketLocation;

/**
 * Mutable playback settings and flags with two point queues; nothing here is synchronized, so
 * callers must avoid concurrent updates.
 */
public class PlaybackState {
	public String label = "";
	// 직접 보고한 출발 거점의 좌표(마이크로도), label 은 그 거점명이다.
	public int latitude = 0;
	public int longitude = 0;
	public int currentIndex = 0;
	public int totalCount = 0; 
	protected int orderDing = 2;
	protected boolean loading = false;
	protected boolean toastAlive = false;
	protected boolean serverAssignment = false;
	protected int assignDistance = 0;
	protected int orderOkDing = 0;
	private boolean enabled = true;
	protected int viewDistance = 0;
	/**
	 * Defaults to mode 2, so the secondary queue is active until setMode(1).
	 */
	protected int mode = 2;
	protected PointInfo primaryQueue = new PointInfo(1);
	protected PointInfo secondaryQueue = new PointInfo(2);
	protected PacketLocation currentTrack = null;
	protected int orderFilter = 0;
	protected int listType = 0;
	protected int callGroup = 0;
	protected boolean outsideCall = false;
	protected int offset = 0;
	protected boolean muted = false;
	// 기사정보(PacketTripInfo) 두 번째 항목으로 받은 세션 값
	protected int sessionValue = 0;
	private boolean memoMarquee = false;
	private boolean locked = false;
	private boolean orderOkVibrate = true;
	private int interval = 500;
	private boolean assignBroadcasting = true;
	private boolean cabaCancelView = true;
	
	/**
	 * 항상 true를 리턴한다.
	 * @return
	 */
	public boolean isAvailable() {
		return true;
	}
	
	public boolean isCabaCancelView() {
		return cabaCancelView;
	}
	
	/**
	 * 오더 종류 필터(0..5)를 리턴한다.
	 * @return
	 */
	public int getOrderFilter() {
		return this.orderFilter;
	}
	
	/**
	 * @return the call group
	 */
	public int getCallGroup() {
		return callGroup;
	}
	
	public int getInterval() {
		return this.interval;
	}

	public int getOrderDing() {
		return this.orderDing;
	}
	
	public int getOrderOkDing() {
		return orderOkDing;
	}
	
	public boolean isOrderOkVibrate() {
		return orderOkVibrate;
	}
	
	public int getListType() {
		return listType;
	}
	
	/**
	 * @return the viewDistance
	 */
	public int getViewDistance() {
		return viewDistance;
	}
	
	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * 현재 모드에 해당하는 큐를 리턴한다.
	 * @return
	 */
	public PointInfo getActiveQueue() {
		// Any mode other than 1, including unknown values, selects the secondary queue.
		if (this.mode == 1) {
			return this.primaryQueue;
		}
		return this.secondaryQueue;
	}
	
	/**
	 * group 값이 1이면 주 큐, 아니면 보조 큐를 리턴한다.
	 * @param group
	 * @return
	 */
	public PointInfo getQueue(int group) {
		if (1 == group) {
			return primaryQueue;
		}
		return secondaryQueue;
	}
	
	/**
	 * @return the memoMarquee
	 */
	public boolean isMemoMarquee() {
		return memoMarquee;
	}
	
	/**
	 * @return the assignBroadcasting
	 */
	public boolean isAssignBroadcasting() {
		return assignBroadcasting;
	}

	public int getAssignDistance() {
		return assignDistance;
	}

	public boolean isServerAssignment() {
		return serverAssignment;
	}
	
	public int getOffset() {
		return offset;
	}

	public boolean isMuted() {
		return this.muted;
	}
	
	/**
	 * 접속 상태 알림(pref_key_toastalive) 여부를 리턴한다.
	 * @return
	 */
	public boolean isToastAlive() {
		return toastAlive;
	}
	
	public void setCabaCancelView(boolean cabaCancelView) {
		this.cabaCancelView = cabaCancelView;
	}
	
	/**
	 * 오더 종류 필터를 설정한다. 5를 초과하면 0으로 설정한다.
	 * @param orderFilter
	 */
	public void setOrderFilter(int orderFilter) {
		// Values above 5 wrap to 0, for example 6 becomes 0; negatives are stored unchanged.
		if (orderFilter > 5) {
			this.orderFilter = 0;
		} else {
			this.orderFilter = orderFilter;
		}
	}
	
	/**
	 * @param callGroup the call group to set
	 */
	public void setCallGroup(int callGroup) {
		this.callGroup = callGroup;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setOrderDing(int ding) {
		this.orderDing = ding;
	}
	
	public void setOrderOkDing(int ding) {
		this.orderOkDing = ding;
	}
	
	public void setOutsideCall(boolean outsideCall) {
		this.outsideCall = outsideCall;
	}

	public void setOrderOkVibrate(boolean vibrate) {
		this.orderOkVibrate = vibrate;
	}
	
	public void setListType(int listType) {
		// Values above 2 reset to 0, for example 3 becomes 0; negatives are kept.
		if (listType > 2) {
			this.listType = 0;
		} else {
			this.listType = listType;
		}
	}
	
	/**
	 * @param viewDistance the viewDistance to set
	 */
	public void setViewDistance(int viewDistance) {
		this.viewDistance = viewDistance;
	}
	
	/**
	 * 트랙 위치를 설정하고, 주 큐의 좌표가 양수이면 장소를 메모로 설정한다. 
	 * @param location
	 */
	public void setCurrentTrack(PacketLocation location) {
		// The track is stored before the checks, so null or a missing location still replaces the
		// previous track.
		this.currentTrack = location;
		if (location == null) {
			return;
		} else if (location.getLocation() == null) {
			return;
		}
		PointInfo queue = getQueue(1);
		// The memo is updated only when both coordinates of the primary queue are positive,
		// whatever the current mode.
		if (queue.getLatitude() > 0 && queue.getLongitude() > 0) {
			// Concatenating with "" turns a null place into the text "null" instead of throwing.
			queue.setMemo(location.getPlace() + "");
		}
	}
	
	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setMemoMarquee(boolean marquee) {
		this.memoMarquee = marquee;
	}
	
	public void setAssignBroadcasting(boolean assignBroadcasting) {
		this.assignBroadcasting = assignBroadcasting;
	}

	/**
	 * @param assignDistance the assignDistance to set
	 */
	public void setAssignDistance(int assignDistance) {
		this.assignDistance = assignDistance;
	}

	/**
	 * @param serverAssignment the serverAssignment to set
	 */
	public void setServerAssignment(boolean serverAssignment) {
		this.serverAssignment = serverAssignment;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * 오프셋 값이 홀수일 경우 음소거하고 1을 뺀 값으로 설정한다. 
	 * @param offset
	 */
	public void setAlignedOffset(int offset) {
		// Java's % keeps the sign, so a negative odd offset such as -3 gives -1 and takes the else
		// branch unchanged; 7 becomes 6 and muted.
		if ((offset % 2) == 1) {
			setMuted(true);		
			setOffset(offset - 1);
		} else {
			setMuted(false);
			setOffset(offset);
		}
	}
	
	public void setSessionValue(int sessionValue) {
		this.sessionValue = sessionValue;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setToastAlive(boolean toastAlive) {
		this.toastAlive = toastAlive;
	}
	
	/**
	 * Flips the serverAssignment flag and returns the new value.
	 */
	public boolean toggleServerAssignment() {
		if (serverAssignment) {
			serverAssignment = false;
		} else {
			serverAssignment = true;
		}
		return this.serverAssignment;
	}
}
