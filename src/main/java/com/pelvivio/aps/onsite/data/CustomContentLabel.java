/*
 * JSON-built label holding an id and a name; setValue ignores every other key.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomContentLabel extends ActiveJSON implements Serializable {
	private static final long serialVersionUID = 1L;

	public CustomContentLabel(JSONObject json) throws JSONException {
		super(json);
	}
	
	/**
	 * Assigned during super(json); an initializer on these fields would reset the parsed values
	 * after parsing.
	 */
	private long id;
	
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	protected void setValue(String key, JSONObject json) throws JSONException {
        if (key.equals("id")) {
            // The id becomes 0 when it cannot be read as a long.
            id = nullSafeGetId(key, json);
            return;
        }
		
		if (key.equals("name")) {
			name = json.getString(key);
		} 
	}
}
