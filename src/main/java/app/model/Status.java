package app.model;

/**
 * A mutable holder with public fields that start as 0 and false.
 */
public class Status {
	
	public int value = 0;
	public boolean active = false;
	
	public Status() {
		value = 0;
		active = false;
	}
}
