/*
 * Pairs a bitmap with a text label; both are set in the constructor and read back through getters.
 */
package com.cyvazo.gumione;

import android.graphics.Bitmap;

public class ImageItem {
	Bitmap bitmap;
    String label;
      
    public ImageItem(Bitmap bitmap, String label) {
        this.bitmap = bitmap;
        this.label = label;
    }
 
    public Bitmap getBitmap() {
        return bitmap;
    }
 
    public String getLabel() {
        return label;
    }
}
