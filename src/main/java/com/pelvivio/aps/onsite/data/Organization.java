/*
 * Holds an organization's id, name and description read from JSON, with equals and hashCode both
 * built on these three fields. setValue takes "id", "name" and "description" and ignores any other
 * key.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends ActiveJSON  implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private String description;

	public Organization(JSONObject json) throws JSONException{
		super(json);

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Organization other = (Organization) obj;
		if (id != other.id)
			return false;
		// Two null names count as equal, and a null name never equals a non-null one; the
		// description is compared the same way below.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	public String getDescription() {
		return nullSafeGet(description);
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
		return nullSafeGet(name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long id into an int by XOR-ing its high and low halves. For example, id 5 with
		// a null name and description gives 31+5=36, then 36*31=1116, then 1116*31=34596.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		return result;
	}
	@Override
	protected void setValue(String tag, JSONObject jSonObject)
			throws JSONException {
		if (tag.equals("id")){
			id = nullSafeGetId(tag,jSonObject);
		}else if (tag.equals("name")){
			name = jSonObject.getString("name");
		}
		else if (tag.equals("description")){
			description = jSonObject.getString("description");
		}
	}



}
