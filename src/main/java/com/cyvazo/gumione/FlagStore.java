/*
 * Lazily creates one shared instance holding an enabled flag, read and written through accessors,
 * and a dirty flag that markDirty raises.
 */
package com.cyvazo.gumione;

public class FlagStore {
	protected static FlagStore	instance;
	
	protected boolean	enabled = false;
	protected boolean dirty = false;
	
	public static FlagStore getInstance() {
		if (instance == null) 
			instance = new FlagStore();
		
		return instance;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void markDirty() {
		dirty = true;
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
