/*
 * JSON-built custom value holding an id and a value string; setValue ignores every other key.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomContentValue extends ActiveJSON implements Serializable {
	private static final long serialVersionUID = 1L;

	public CustomContentValue(JSONObject json) throws JSONException {
		super(json);
	}
	
	/**
	 * Assigned during super(json); an initializer on these fields would reset the parsed values
	 * after parsing.
	 */
	private long id;
	
	private String value;
	
	public long getId() {
		return id;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	protected void setValue(String key, JSONObject json) throws JSONException {
        if (key.equals("id")) {
            // The id becomes 0 when it cannot be read as a long.
            id = nullSafeGetId(key, json);
            return;
        }
		
		if (key.equals("value")) {
			value = json.getString(key);
		} 
	}

}
