/*
 * Read-only lookup of boolean and float values by key, plus a name. Each lookup may fail with an
 * IOException.
 */
package prefs;

import java.io.IOException;

public interface PreferenceStore
{
	public boolean getBoolean( String key ) throws IOException;
	
	public float getFloat( String key ) throws IOException;
	
	public String getName() throws IOException;
}
