/*
 * Creates a single shared instance on the first getInstance call and returns that same instance on
 * every later call.
 */
package com.cyvazo.gumione;

import com.cyvazo.tools.HandlerHolder;

public class AppSingleton extends HandlerHolder 
{
	protected static AppSingleton instance = null;
	
	public static AppSingleton getInstance()
	{
		if(instance == null)
			instance = new AppSingleton();
		return instance;
	}
}
