/*
 * String-keyed store of Android bitmaps that can list its keys and put, get and remove entries.
 */
package app.cache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache {
	
	Collection<String> keys();
	
	boolean put(String key, Bitmap bmp);
	
	Bitmap get(String key);
	
	Bitmap remove(String key);
	
}
