package com.selritia.speedcheck;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one private preferences file. Each instance holds its own editor, and every
 * setter commits right away.
 */
public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref file name
    private static final String PREF_NAME = "speedCheckSessionPref";

    // All Shared Preferences Keys
    public static final String TEXTS = "predefined_messages_texts";
    public static final String INDEXES = "predefined_messages_indexes";
    public static final String IMEI = "device_imei";
	public static final String WS_KEY = "credentials_key";

    // Login status key
    private static final String IS_LOGGED_IN = "IsLoggedIn";

    // Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

    // Create login session
	public void createLoginSession(String credentialsKey, String deviceIMEI) {
		// Storing credentials key and IMEI in pref
		editor.putString(WS_KEY, credentialsKey);
        editor.putString(IMEI, deviceIMEI);
		// Mark as logged in and commit changes
		editor.putBoolean(IS_LOGGED_IN, true);
		// commit() writes synchronously, so isLoggedIn() returns true as soon as this method
		// returns.
		editor.commit();
	}

	 // Return IMEI
    public String getDeviceIMEI(){
        // Returns "" when no session has stored an IMEI.
        return pref.getString(IMEI, "");
    }

	// Return credentials key
	public String getCredentialsKey(){
		return pref.getString(WS_KEY, "");
	}

    // Clear session details
    public void logoutSession() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // clear() removes every key in the file, including predefined messages and indexes.
        editor.commit();
    }

    // Get login status
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGGED_IN, false);
    }
    
	// Set login status
	public void setIsLoggedIn(boolean state) {
		// Changes only the flag. The credentials key and IMEI stay stored.
		editor.putBoolean(IS_LOGGED_IN, state);
		editor.commit();
	}
	
	 /**
	 * Store predefined messages
	 * @param predefinedMessages
	 */
	public void setPredefinedMessages(String predefinedMessages){
		// Storing predefined messages in pref
		editor.putString(TEXTS, predefinedMessages);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Store predefined messages indexes
	 * @param predefinedMessagesIndexes
	 */
	public void setPredefinedMessagesIndexes(String predefinedMessagesIndexes){
		// Storing predefined messages indexes in pref
		editor.putString(INDEXES, predefinedMessagesIndexes);
		// commit changes
		editor.commit();		
	}
	
	// Return predefined messages
	public String getPredefinedMessages(){
		return pref.getString(TEXTS, "");
	}
	
	// Return predefined messages indexes
	public String getPredefinedMessagesIndexes(){
		return pref.getString(INDEXES, "");
	}
}
