/*
 * Holds a package group name, read from the "packageGroupName" key or set directly; setValue
 * ignores every other key.
 */
package com.pelvivio.aps.onsite.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageGroupRegistration extends ActiveJSON {
	String packageGroupName;

	public PackageGroupRegistration() {
		super();
	}

	public PackageGroupRegistration(JSONObject json) throws JSONException {
		super(json);
	}

	public String getPackageGroupName() {
		return packageGroupName;
	}

	public void setPackageGroupName(String packageGroupName) {
		this.packageGroupName = packageGroupName;
	}

	@Override
	protected void setValue(String tag, JSONObject jSonObject)
			throws JSONException {
		if (tag.equals("packageGroupName"))
			packageGroupName = jSonObject.getString(tag);
	}
}
