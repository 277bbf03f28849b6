/*
 * Holds one process-wide list of order rows as string maps, created lazily by getInstance.
 * addOrder formats the numeric fields with the default locale's number format before storing them.
 * getOrders returns the live list, so an adapter built on it sees later additions after
 * notifyDataSetChanged.
 */
package com.cyvazo.gumione;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EndOrderStore 
{
	protected static EndOrderStore instance = null;
	protected ArrayList<HashMap<String, String>> orders = null;
	
	protected EndOrderStore()	
	{orders = new ArrayList<HashMap<String, String>>();}
	
	public static EndOrderStore getInstance()
	{
		if(instance == null)
			instance = new EndOrderStore();
		return instance;
	}
	
	public void  clearOrders()
	{
		orders.clear();
	}
	
	public  ArrayList<HashMap<String, String>>  getOrders()
	{
		return orders;
	}
	
	public void  addOrder(int nIdx, String sState, String sTime, int nCost, int nReceipts, String sPayType, String sSMemo, String sDMemo, String sTaxPay)
	{
		HashMap<String, String> m = new HashMap<String, String>();
		NumberFormat fmt = NumberFormat.getInstance();
		
		m.put("_id", String.valueOf(nIdx));
		m.put("State",sState);
		m.put("Time",sTime);
		// NumberFormat.getInstance() follows the default locale, so 12000 becomes "12,000" where
		// commas group thousands.
		m.put("Cost",fmt.format(nCost));
		m.put("Receipts",fmt.format(nReceipts));
		m.put("PayType",sPayType);
		m.put("SMemo",sSMemo);
		m.put("DMemo",sDMemo);
		m.put("TaxPay",sTaxPay);
		
		orders.add(m);
	}
}
