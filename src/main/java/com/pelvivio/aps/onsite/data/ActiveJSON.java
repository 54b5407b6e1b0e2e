/*
 * Base for model objects built from JSON. The JSON constructor runs init, checks the required
 * keys, then hands each top-level key to the subclass's setValue. Keys inside a "meta" object are
 * flattened and passed with the meta object in place of the outer one. A JSONException from
 * setValue is printed and dropped unless its message contains "Missing key value", as
 * throwMissingKeyValueException produces.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActiveJSON implements Serializable {
	private static final long serialVersionUID = -4302322091928722972L;

	public ActiveJSON() {
	}

	/**
	 * Returns the value, or "" when it is null or the text "null".
	 */
	public static String nullSafeGet(String value) {
		if (value == null) {
			return "";
		}
		if (value.equalsIgnoreCase("null")) {
			return "";
		}
		else {
			return value;
		}
	}
	
	/**
	 * A key counts as missing when it is absent or mapped to JSON null. The default list is empty,
	 * so a subclass must override getMustHaveKeys to require any key.
	 */
	void checkMustHaveKeys(JSONObject json) throws JSONException {
		for (String key : getMustHaveKeys()) {
			if (json.isNull(key)) {
				throw new JSONException("Missing key value : " + key);
			}
			Object value = json.opt(key);
			if (value == null) {
				throw new JSONException("Missing key value : " + key);
			}
		}
	}
	
	List<String> getMustHaveKeys() {
		return new ArrayList<>();
	}
	
	/**
	 * Returns 0 when the key is absent or its value cannot be read as a long.
	 */
	public long nullSafeGetId(String key, JSONObject json) {
		long result = 0;
		try {
			result = json.getLong(key);
		} catch (JSONException e) {
			return result;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	void parseJson(final JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		
		checkMustHaveKeys(json);
		
		Iterator<String> iter = json.keys();
		try {
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.equalsIgnoreCase("meta")) {
					JSONObject metaJson = json.getJSONObject("meta");
					Iterator<String> i = metaJson.keys();
					while (i.hasNext()) {
						key = i.next();
						setValue(key, metaJson);
					}
				} else {
					setValue(key, json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (e.getMessage().contains("Missing key value")) {
				throw e;
			}
		}
	}
	
	void throwMissingKeyValueException(final String field) throws JSONException {
		throw new JSONException("Missing key value : " + field);
	}
	
	/**
	 * init runs before parsing. Subclass field initializers run only after this constructor
	 * returns, so they would overwrite parsed values.
	 */
	public ActiveJSON(JSONObject json) throws JSONException {     
		this.init();
		parseJson(json);
	}

	protected void init() {
		
	}

	protected abstract void setValue(String key, JSONObject json) throws JSONException;
}
