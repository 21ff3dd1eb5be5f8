/*
 * Keeps string sets for each (id, tag) pair, plus single string settings, in memory and backs them
 * with SharedPreferences. Each set is cached in prefMaps under the key built by getKey and written
 * as one comma-joined string to a preferences file of that same name. exist only sees what put or
 * load has placed in the map, so load should run for a pair before it is checked. Settings share
 * one file named by TAG_SETTING and are cached in settingMaps after their first read or write.
 */
package com.bravifen.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravifen.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BravifenPreferenceManager {
	
	
	
	public static final String TAG_FAVORITE = "favorite";
	
	public static final String TAG_FOLLOW = "follow";
	
	public static final String TAG_SETTING = "setting";
	
	public static final String TAG_COUNTER = "counter";
	
	public static final String TAG_GUIDE = "guide";
	
	private static final String VALUE_SEP = ",";
	
	private Context context = null;
	
	/**
	 * Value sets keyed by the lowercased getKey result; each entry mirrors one preferences file.
	 */
	private Map<String, Set<String>> prefMaps = new HashMap<String, Set<String>>(); 

	private Map<String, String> settingMaps = new HashMap<String, String>();
	
	public BravifenPreferenceManager(Context context) {
		this.context = context;
	}
	
	public boolean exist(String keyId, String tag, String key) {
		String mapkey = getKey(keyId, tag);
		boolean ret = false;
		Set<String> vset = prefMaps.get(mapkey);
		if(vset != null) {
			ret = vset.contains(key);
		} 
		return ret;
	}
	
	/**
	 * Adds to the cached set, creating it if absent, then rewrites the whole set. If load was not
	 * called first, the stored values for that pair are replaced by the cached ones only.
	 */
	public void put(String keyId, String tag, String value) {
		String mapKey = getKey(keyId, tag);
		Set<String> vset = prefMaps.get(mapKey);
		if (vset != null) {
			vset.add(value);
		} else {
			vset = new HashSet<String>();
			vset.add(value);
			prefMaps.put(mapKey, vset);
		}
		// save
		save(mapKey, vset);
	}
	
	public void remove(String keyId, String tag, String key) {
		String mapKey = getKey(keyId, tag);
		Set<String> vset = prefMaps.get(mapKey);
		if(vset != null) {
			vset.remove(key);
			
			// save
			save(mapKey, vset);
		}
	}
	
	/**
	 * Values must not contain a comma, since load splits on it. An empty set is written as an
	 * empty string, which load skips.
	 */
	private void save(String key, Set<String> value) {
		SharedPreferences sp = context.getSharedPreferences(
				key,
				Context.MODE_PRIVATE);
		StringBuffer buff = new StringBuffer();
		int count = 0;
		for (String vs : value) {
			if(count++ > 0) {
				buff.append(VALUE_SEP);
			}
			buff.append(vs);
		}
		sp.edit().putString(key, buff.toString()).commit();
	}
	
	public void load(String keyId, String tag) {
		String key = getKey(keyId, tag);
		SharedPreferences sp = context.getSharedPreferences(
				key,
				Context.MODE_PRIVATE);
		String valueString = sp.getString(key, null);
		if(StringUtils.isNotEmpty(valueString)) {
			String[] valueArray = valueString.split(VALUE_SEP);
			if(valueArray.length > 0) {
				Set<String> vset = new HashSet<String>();
				for (String vs : valueArray) {
					vset.add(vs);
				}
				prefMaps.put(key, vset);
			}
		}
	}
	
	
	/**
	 * The first result is cached, even when it is the default, so a later call with a different
	 * default returns the earlier value.
	 */
	public String getSetting(String key, String defaultValue) {
		String rtn = null;
		if(settingMaps.containsKey(key)) {
			rtn = settingMaps.get(key);
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					TAG_SETTING,
					Context.MODE_PRIVATE);
			rtn = sp.getString(key, defaultValue);
			settingMaps.put(key, rtn);
		}
		return rtn;
	}
	
	public void setSetting(String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(
				TAG_SETTING,
				Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
		settingMaps.put(key, value);
	}
	
	private String getKey(String keyId, String tag) {
		// For example, keyId "User7" and tag "favorite" give "user7_favorite"; a null keyId
		// becomes "null".
		String mapKey = new StringBuilder(String.valueOf(keyId)).append("_").append(tag).toString().toLowerCase();
		return mapKey;
	}
	
}
