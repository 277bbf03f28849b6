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
    
	public static boolean isSynced=false;
    public static boolean isUpdated=false;
    /**
     * playTabEffect only plays while this is "tab1".
     */
    public static String currentTabName="tab1";

}
