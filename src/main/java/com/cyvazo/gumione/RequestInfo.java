/*
 * Process-wide singleton that holds the current order request, the assigned order and their
 * timestamps. tryBeginRequest and endRequest share a pending flag: the first call returns true and
 * sets the flag, and later calls return false until endRequest clears it.
 */
package com.cyvazo.gumione;

import app.packet.OrderDetail;
import app.packet.OrderList;

public class RequestInfo 
{
	protected static RequestInfo instance = null;
	protected OrderList request = null;
	protected OrderDetail assignedOrder = null;
	protected long lastRequestTime = 0;
	protected long lastAssignTime = 0;
	protected boolean requestPending = false;
	
	public static RequestInfo getInstance()
	{
		if(instance==null)
			instance = new RequestInfo();
		
		return instance;
	}
	
	public OrderDetail getAssignedOrder( ) 
	{
		return assignedOrder;
	}

	public boolean tryBeginRequest() 
	{
		if(requestPending)
			return false;
		else
		{
			requestPending = true;
			return true;
		}
	}

	public void setAssignedOrder(OrderDetail p) 
	{
		// The assignment time is stamped on every call, including when p is null.
		assignedOrder = p;
		lastAssignTime = System.currentTimeMillis();
	}
	
	public void setRequest(OrderList olist)
	{
		lastRequestTime = System.currentTimeMillis();
		request = olist;
	}
	
	public void endRequest()
	{
		requestPending = false;
	}
	
	@Override
	public String toString() 
	{
		return "RequestInfo [m_assignedOrder=" + assignedOrder + ", m_nLastRequest=" + lastRequestTime + "]";
	}
}
