/*
 * Wraps one private SharedPreferences file, named Beautiecam_Preference, with typed getters and
 * setters keyed by item name. Getters return a fixed default when the key is missing or the store
 * is null: false, the empty string or -1. Each setter opens its own editor, writes one value and
 * commits it, so the change is on disk before the call returns. Clearing and single-key removal
 * follow the same steps.
 */
package com.brilavik.beautiecam.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class BeautiecamPreference {
	private Context mContext;
	/**
	 * Every method checks this for null and then falls back to its default or returns without
	 * writing.
	 */
	private SharedPreferences mPreferences = null;
	public BeautiecamPreference(Context c){
		mContext = c;
		// MODE_PRIVATE keeps the file readable only by this app.
		mPreferences = c.getSharedPreferences("Beautiecam_Preference", Context.MODE_PRIVATE);
	}
	
	public boolean exist(String item){
		return (mPreferences!=null)?mPreferences.contains(item):false;
	}
	
	public boolean getBoolean(String item){
		return (mPreferences!=null)?mPreferences.getBoolean(item, false):false;
	}
	
	public String getString(String item){
		// A missing key gives "", so callers checking for a stored value should test for the empty
		// string.
		return (mPreferences!=null)?mPreferences.getString(item, ""):"";	
	}
	
	/**
	 * -1 doubles as the missing-key value, so a stored -1 looks the same as no entry; exist tells
	 * the two apart.
	 */
	public int getInt(String item){
		return (mPreferences!=null)?mPreferences.getInt(item, -1):-1;	
	}
	
	public float getFloat(String item){
		return (mPreferences!=null)?mPreferences.getFloat(item, -1):-1;	
	}
	
	public long getLong(String item){
		return (mPreferences!=null)?mPreferences.getLong(item, -1):-1;
	}
	
	public void setRemoveAllPreference(){
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		
		if(prefEditor==null) return;
		
		// Removes every key in this file once committed, not just those this class wrote.
		prefEditor.clear();
		
		prefEditor.commit();

	}
	public void setRemoveItem(String item){
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		
		if(prefEditor==null) return;
		
		prefEditor.remove(item);
		prefEditor.commit();

	}
	
	/**
	 * Three setter calls in a row mean three separate commits and disk writes, because nothing is
	 * batched.
	 */
	public void setBoolean(String item,boolean data)
	{
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		
		if(prefEditor==null) return;
		
		prefEditor.putBoolean(item,data);
		prefEditor.commit();
	}
	
	public void setString(String item,String data)
	{
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		if(prefEditor==null) return;
		
		prefEditor.putString(item,data);
		prefEditor.commit();
	}
	
	public void setInt(String item,int data)
	{
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		if(prefEditor==null) return;
		
		prefEditor.putInt(item,data);
		prefEditor.commit();
	}
	
	public void setFloat(String item,float data)
	{
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		if(prefEditor==null) return;
		
		prefEditor.putFloat(item, data);
		prefEditor.commit();
	}
	
	public void setLong(String item,long data)
	{
		if(mPreferences==null) return;
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		if(prefEditor==null) return;
		
		prefEditor.putLong(item, data);
		prefEditor.commit();
	}
}
