/*
 * Shifts red, green and blue by one stored brightness value and stores that value in the filter's
 * JSON.
 */
package com.zentenia.core.filters;

import android.graphics.Color;

import com.zentenia.core.Filter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the brightness to each colour channel, kept within 0..255. Alpha is left as it is.
 */
public class ContrastBrightnessFilter extends Filter
{
	private static final String BRIGHTNESS = "brightness";
	
	private int brightness = 0;
	
	public void setBrightness(int brightness)
	{
		this.brightness = brightness;
	}
	
	@Override
	public int apply(int color)
	{
		return Color.argb(Color.alpha(color), 
				channel(Color.red(color)), 
				channel(Color.green(color)), 
				channel(Color.blue(color)));
	}
	
	private int channel(int value)
	{
		// Clamp example: brightness 40 turns 230 into 255 and 10 into 50; brightness -40 turns 10
		// into 0.
		return Math.max(0, Math.min(255, value + brightness));
	}
	
	@Override
	protected void writeJSON(JSONObject json) throws JSONException
	{
		json.put(BRIGHTNESS, brightness);
	}
	
	@Override
	protected void readJSON(JSONObject json) throws JSONException
	{
		// getInt throws when the key is missing, so such a preset fails to load.
		brightness = json.getInt(BRIGHTNESS);
	}
}
