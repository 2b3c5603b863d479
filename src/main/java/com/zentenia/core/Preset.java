/*
 * Holds an ordered array of filters and writes or reads it as a JSON object whose filters array
 * keeps that order.
 */
package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A preset is a list of filters, applied in order.
 */
public class Preset
{
	private static final String FILTERS = "filters";
	
	/**
	 * Starts empty, so a new preset serialises to an empty array and changes no pixel.
	 */
	private Filter[] filters = new Filter[0];
	
	public void setFilters(Filter[] filters)
	{
		this.filters = filters;
	}
	
	public Filter[] getFilters()
	{
		return filters;
	}
	
	public JSONObject toJSON() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Filter filter : filters)
		{
			array.put(filter.toJSON());
		}
		return new JSONObject().put(FILTERS, array);
	}
	
	public static Preset fromJSON(JSONObject json) throws Exception
	{
		// A missing filters key throws, and one bad filter entry fails the whole preset.
		JSONArray array = json.getJSONArray(FILTERS);
		Filter[] filters = new Filter[array.length()];
		for (int i = 0; i < filters.length; i++)
		{
			filters[i] = Filter.fromJSON(array.getJSONObject(i));
		}
		Preset preset = new Preset();
		preset.setFilters(filters);
		return preset;
	}
}
