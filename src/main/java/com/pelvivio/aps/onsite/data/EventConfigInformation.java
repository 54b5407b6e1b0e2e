/*
 * Ties an id, a name and an event id to an EventConfig, either read from JSON keys or, with the
 * no-arg constructor, starting from a default EventConfig. setValue handles the keys "config",
 * "name", "eventId" and "id" and ignores all others.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EventConfigInformation extends ActiveJSON implements Serializable {

	long id;
	String name;
	long eventId;
	EventConfig config;
	
	public EventConfigInformation(){
		super();
		config = new EventConfig();
	}
	
	/**
	 * No config is created here; it stays null unless the JSON has a "config" key.
	 */
	public EventConfigInformation(JSONObject json) throws JSONException{
		super(json);
	}
	/**
	 * @return the config
	 */
	public EventConfig getConfig() {
		return config;
	}
	/**
	 * @return the eventId
	 */
	public long getEventId() {
		return eventId;
	}
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return nullSafeGet(this.name);
	}
	/**
	 * @param config the config to set
	 */
	public void setConfig(EventConfig config) {
		this.config = config;
	}



	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	@Override
	protected void setValue(String tag, JSONObject jSonObject)
			throws JSONException {
		if (tag.equals("config")){
			// The config value is read as text and parsed into a new JSONObject, so it must hold
			// JSON; text that isn't valid JSON throws JSONException.
			String strConfig = jSonObject.getString(tag);
			JSONObject jsonObject = new JSONObject(strConfig);
			this.config = new EventConfig(jsonObject);
		}else if (tag.equals("name")){
			this.name = jSonObject.getString(tag);
		}else if (tag.equals("eventId")){
			this.eventId = jSonObject.getLong(tag);
		}else if (tag.equals("id")){
			this.id = jSonObject.getLong(tag);
		}
		
	}
	
	
}
