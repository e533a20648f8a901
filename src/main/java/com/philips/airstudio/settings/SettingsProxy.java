package com.philips.airstudio.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * this class save all the settings.
 */
public class SettingsProxy extends HashMap<String, Object> {
	
	public final static String PROPERTY_KEY_LOCAL_SOURCE_SWITCH_FLAG = "LocalSourceSwitch";
	
	public final static String PROPERTY_KEY_LOCAL_SOURCE_PHOTO_FLAG = "LocalSourcePhoto";
	
	public final static String PROPERTY_KEY_LOCAL_SOURCE_VIDEO_FLAG = "LocalSourceVideo";
	
	public final static String PROPERTY_KEY_LOCAL_SOURCE_MUSIC_FLAG = "LocalSourceMusic";

	/**
	 * serial version unique id.
	 */
	private static final long serialVersionUID = -7111009952596853525L;
	
	/**
	 * prefs file name of airstudio.
	 */
    private final String PREFERENCE_FILE_NAME = "systemConfig1"; 
    
	private static SettingsProxy settingsProxy;
	
	/**
	 * android context.
	 */
	private Context mContext;
	
	private SharedPreferences sharedPreferences;
	
	private SettingsProxy(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(this.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * get is instance.
	 * 
	 * @return
	 */
	public static SettingsProxy getInstance(Context context)
	{
		// Lazily created and not synchronized, so call from the main thread. Only the first
		// context passed is kept.
		if (settingsProxy == null)
		{
			settingsProxy = new SettingsProxy(context);
		}
		
		return settingsProxy;
	}

	/**
	 * add a system property.
	 * @param key the property key string.
	 * @param value the property value.
	 * @return boolean the return result.
	 */
	public boolean addProperty(String key, Object value)
	{
		boolean returnFlag = false;
		try
		{
			// Null or blank keys are rejected and the method returns false.
			if (key != null && !"".equals(key.trim()))
			{
				if (this.containsKey(key))
				{
					this.remove(key);
				}
				this.put(key, value);
				returnFlag = true;
			}
		}
		catch (Exception e)
		{
			returnFlag = false;
		}
		
		return returnFlag;
	}
	
	/**
	 * reload the configs and get a property, or the given default if it is missing.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Object getProperty(String key, Object value)
	{
		// Every read reloads from preferences first, which throws away any value added but not yet
		// saved.
		Object returnValue = null;
		try {
			this.loadConfig();
			if (key != null && !"".equals(key.trim()))
			{
				returnValue = this.get(key);
			}
		} catch (Exception e) {
			returnValue = null;
		}
		// A missing key, a stored null, or a failed load all yield the default value.
		returnValue = returnValue == null ? value : returnValue;
		return returnValue;
	}
	
	/**
	 * load system configs from files.
	 */
	public void loadConfig()
	{
        if (sharedPreferences != null)
        {
        	Map<String, ?> configsProperties = sharedPreferences.getAll();
        	if (configsProperties != null)
        	{
        		// Memory is replaced with the stored values, not merged with them.
        		this.clear();
        		this.putAll(configsProperties);
        	}
        }
	}
	
	/**
	 * save system configs.
	 */
	public void saveConfig()
	{
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for (String key : this.keySet())
			{
				Object value = this.get(key);
				// Only Integer, Long, Float, Boolean and String can be stored in
				// SharedPreferences.
				if (value instanceof Integer)
				{
					editor.putInt(key, (Integer)value);
					continue;
				}
				else if (value instanceof Long)
				{
					editor.putLong(key, (Long)value);
					continue;
				}
				else if (value instanceof Float)
				{
					editor.putFloat(key, (Float)value);
					continue;
				}
				else if (value instanceof Boolean)
				{
					editor.putBoolean(key, (Boolean)value);
					continue;
				}
				else if (value instanceof String)
				{
					editor.putString(key, (String)value);
					continue;
				}
				else
				{
					// One value of any other type aborts the whole save, so nothing is committed,
					// including valid entries.
					Log.e(getClass().getSimpleName(), "Properties has a unsupport type!");
					editor.clear();
					return;
				}
			}
			editor.commit();
		}
	}
	
}
