/*
 * Keeps one shared cache, keyed by user id, of each user's JSON record and drawable, plus the
 * current user's id; records stored through setUserInfo are read back as names by getUserName.
 */
package com.zensavel.app.fakebook;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static UserInfo instance = new UserInfo();
	private HashMap<String, JSONObject> mUserName;
	private String myId;
	private HashMap<String, Drawable> mUserDrawable;
	
	private UserInfo() {
		mUserName = new HashMap<String, JSONObject>();
		myId = null;
		mUserDrawable = new HashMap<String, Drawable>();
	}
	
	public static UserInfo getInstance() {
		return instance;
	}
	
	/**
	 * Returns null when no record is stored for the id or the record has no "name" string.
	 */
	public String getUserName(String user_id) {
		JSONObject jd = mUserName.get(user_id);
		
		String s = null;
		if(jd != null) {
			try {
				s = jd.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	public void setMyId(String user_id) {
		myId = user_id;
	}
	
	public String getMyId() {
		return myId;
	}
	
	/**
	 * A second call with the same id replaces the earlier record.
	 */
	public void setUserInfo(String user_id, JSONObject _jd) {
		mUserName.put(user_id, _jd);
	}
	
	public Drawable getUserDrawable(String user_id) {
		return mUserDrawable.get(user_id);
	}
	
	public void setUserDrawable(String user_id, Drawable image) {
		mUserDrawable.put(user_id, image);
	}

}
