/*
 * Loads key-value properties from a raw resource, an asset file or a file path, and returns
 * lookups as strings or ints. Absent keys fall back to an empty string or 0.
 */
package org.cocos2dx.ext;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class IniReader {
    public Properties properties = null;
    
    /**
     * The raw resource is opened outside the try, so a bad id throws from the constructor rather
     * than being printed.
     */
    public IniReader(Activity activity, int resId)
    {
    	InputStream inputStream = activity.getResources().openRawResource(resId);
        try {
            properties = new Properties(); 
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public IniReader(Activity activity, String filename)
    {
        try {
        	InputStream inputStream = activity.getResources().getAssets().open(filename);
            properties = new Properties(); 
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The Properties object is created before the file is opened, so a missing file leaves an
     * empty set and every lookup returns its default.
     */
    public IniReader(String filename) {
    	File file = new File(filename);
        try {
            properties = new Properties(); 
            FileInputStream inputStream = new FileInputStream(file);
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    public String getValueStr(String key) {
    	String retVal = "";
    	
    	if( properties.containsKey(key) ) {
    		Object obj = properties.get(key);
    		retVal = String.valueOf(obj);
    	}
    		
    	return retVal;
    }
    
    /**
     * A value such as "ChannelType=9" yields 9. A value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getValueInt(String key) {
    	int retVal = 0;
    	
    	if( properties.containsKey(key) ) {
    		Object obj = properties.get(key);
    		String str = String.valueOf(obj);

    		retVal = Integer.parseInt(str);
    	}

    	return retVal;
    }
}
