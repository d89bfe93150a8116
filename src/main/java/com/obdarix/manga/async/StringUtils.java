package com.obdarix.manga.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class StringUtils {
    /**
     * Converts string to system independent upper case.
     * @param str String to convert.
     * @return String in upper case.
     */
	public static String toUpperCaseUs(String str) {
		// Null input gives the literal "NONE", not null.
		String upperCase = "NONE";
		
		if (str != null) {
			Locale loc = new Locale("US");
			upperCase = str.toUpperCase(loc);
		}
		
		return upperCase;
	}
	
	public static boolean isFileUrl(String url) {
        return url != null && (url.startsWith("file:/"));
    }
	
	public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http:/") || url.startsWith("https:/"));
    }

	/**
	 * Dismiss dialog without worrying about exceptions.
	 * @param progDialog Dialog instance.
	 */
    public static void dismissQuietly(ProgressDialog progDialog) {
        try
        {
            progDialog.dismiss();
        }
        catch (Exception ex) {}
    }

	
	/**
     * Converts string to system independent lower case.
     * @param str String to convert.
     * @return String in low case.
     */
	public static String toLowerCaseUs(final String str) {		
		Locale loc = new Locale("US");
        // Unlike toUpperCaseUs, null input throws.
        return str.toLowerCase(loc);
	}
	
	public static void noOp(Context ctx) {
    }
  
    /**
     * Select from a string list a set of strings representing list indexes.
     * @param fullList Source list to select from.
     * @param listIndex Indexes.
     * @return Composition of the original list containing only the selected indexes.
     */
    public static String selectFromList(String fullList, String listIndex) {
    	String result = "";
		if (TextUtils.isEmpty(fullList) || TextUtils.isEmpty(listIndex)) {
			return result; 
		}
		
		// Indexes are zero-based and may repeat. Those past the list end are skipped, while
		// negative or non-numeric ones throw. For example, "a,b,c" with "2,0" gives "c, a".
		String[] desiredIndexes = listIndex.split(","); 
		String[] listOfItems = fullList.split(",");
		int pos;
		for (String item : desiredIndexes) {
			if (item.equals("")) {
				continue;
			}
			
			pos = Integer.parseInt(item);
			if (pos < listOfItems.length) {
				result += listOfItems[pos] + ", ";
			}
		}
		
		if (TextUtils.isEmpty(result)) {
			return "";
		}
			
		// Strips the trailing ", " added after the last item.
		return result.substring(0, result.length() - 2);
	}
    
    /**
	 * Gets the MD5 hash hex value of a string. 
	 * @param text Text to hash.
	 * @return Hex representation. 
	 */
	public static String md5Hex(String text) {
		String digest = null;
		try {
			MessageDigest digester;
			digester = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text may hash differently
			// across devices.
			digester.update(text.getBytes());

			byte[] hash = digester.digest();
			StringBuffer hex = new StringBuffer();

			// Convert byte array into hex string
			for (int i = 0; i < hash.length; i++) {
				String hexSingle = Integer.toHexString(0xFF & hash[i]);
				// Pads single-digit bytes to two characters, so 0x0A appends "0a" and the result
				// is always 32 hex chars.
				while (hexSingle.length() < 2)
					hexSingle = "0" + hexSingle;
				hex.append(hexSingle);
			}

			digest = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 

		// Null only if MD5 is unavailable; callers concatenate it into paths.
		return digest;
	}
}
