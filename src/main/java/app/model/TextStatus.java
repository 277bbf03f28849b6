package app.model;

/**
 * A mutable holder with public fields that start as empty text and false.
 */
public class TextStatus {

	public String text = "";
	public boolean enabled = false;
	
	public TextStatus() {
		text = "";
		enabled = false;
	}
}
