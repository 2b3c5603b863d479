/*
 * Converts an ordered array of presets to a JSON string with a presets array and parses it back,
 * handing each element to Preset.
 */
package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presets that one processing run applies, in order, and their JSON form, which ImageProcessing reads back.
 */
public class Presets
{
	private static final String PRESETS = "presets";
	
	private Preset[] presets;
	
	/**
	 * The name and the icon label a set where sets are listed; processing reads only the presets.
	 */
	public Presets(String name, Preset[] presets, String icon)
	{
		this.presets = presets;
	}
	
	public Preset[] getPresets()
	{
		return presets;
	}
	
	public String convertToJSON()
	{
		try
		{
			JSONArray array = new JSONArray();
			for (Preset preset : presets)
			{
				array.put(preset.toJSON());
			}
			return new JSONObject().put(PRESETS, array).toString();
		}
		catch (JSONException e)
		{
			// JSON errors become unchecked, so callers of convertToJSON need no try.
			throw new IllegalStateException(e);
		}
	}
	
	public static Presets parseJSON(String json) throws Exception
	{
		JSONArray array = new JSONObject(json).getJSONArray(PRESETS);
		Preset[] presets = new Preset[array.length()];
		for (int i = 0; i < presets.length; i++)
		{
			presets[i] = Preset.fromJSON(array.getJSONObject(i));
		}
		// The constructor keeps neither name nor icon, so passing null loses nothing.
		return new Presets(null, presets, null);
	}
}
