package com.cyvazo.gumione;

/**
 * Mutable static state shared by the whole process. It is lost when the process is killed and has
 * no synchronization.
 */
public class Constants {
    public static int version=2;
    public static String name="";
    public static String title="";
	public static int counter = 0;
	/**
	 * Index 0 of both tables holds a large value that sits outside the ascending steps after it.
	 */
	public static int[] priceTable = {9999999,10000,12000,15000,20000};
	public static int index = 0;
	public static int[] distanceTable = {99999999,1000,2000,3000,5000,10000,15000,20000,30000};
	public static String region = "거점";
	/**
	 * Address of the dispatch and HTTP servers: the preference "server_host", read by
	 * PrefsStore.init, which every start runs before any connection.
	 */
	public static String serverHost = app.prefs.PrefsStore.DEFAULT_SERVER_HOST;


    public static String token = "";
    public static boolean isPending=false;
    public static boolean isPaused=false; 
    public static boolean isMuted=false;
    public static String memoText="";
    public static String noteText="";
    public static String remarkText="";
    public static int count=0;
    protected static String key="";
    public static boolean isLocked=false;
    public static boolean isEnabled = true;

	public static boolean isReady = false;

	// 업그레이드 정보 (UPGRADE 응답의 url/uid, 요청에 싣는 단말 uuid)
	public static String downloadUrl = "";
	public static String upgradeUid = "";
	public static String deviceUuid = "";
	// 개인오더 수신음을 한 번 울릴지 여부
	public static boolean playPersonOrderSound = false;
	// 서버 공지에 "진행건이 ... 완료보고"가 있으면 켜진다
	public static boolean hasForwardedOrder = false;
	// 접속 상태 점검(29)을 잠시 멈춘다
	public static boolean statusCheckSuspended = false;
	// 위치 조작(모의 위치) 감지
	public static boolean isFake = false;
	// 픽업(카바) 진행 중이면 자동배차는 픽업오더만 받는다
	public static boolean flagM = false;
	public static boolean flagS = false;
	public static boolean flagK = false;
	public static boolean installedAppFound = false;
	public static int countQ = 0;
    
	public static boolean isSynced=false;
    public static boolean isUpdated=false;
    /**
     * playTabEffect only plays while this is "tab1".
     */
    public static String currentTabName="tab1";

}
