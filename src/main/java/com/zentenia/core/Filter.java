/*
 * Base of the pixel filters and their JSON round trip. toJSON stores the class name and lets the
 * subclass add its settings; fromJSON rebuilds the filter by that name and reads them back.
 */
package com.zentenia.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter changes the colour of each pixel of a picture. In a preset's JSON it is stored under its class name,
 * beside its own settings.
 */
public abstract class Filter
{
	private static final String CLASS = "class";
	
	public abstract int apply(int color);
	
	protected abstract void writeJSON(JSONObject json) throws JSONException;
	
	protected abstract void readJSON(JSONObject json) throws JSONException;
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(CLASS, getClass().getName());
		writeJSON(json);
		return json;
	}
	
	public static Filter fromJSON(JSONObject json) throws Exception
	{
		// Needs a no-argument constructor on the named class; an unknown name or a class that
		// isn't a Filter throws.
		Filter filter = (Filter)Class.forName(json.getString(CLASS)).getDeclaredConstructor().newInstance();
		filter.readJSON(json);
		return filter;
	}
}
