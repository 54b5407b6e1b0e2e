/*
 * Holds a postal address as plain strings, with key-based access for form fields and a deep copy
 * through Java serialization. Getters never return null: null or the text "null" reads as "".
 * equals and hashCode use only address1, address2, city, state and zip, on raw field values. Two
 * addresses that differ only in alternate fields, country, state code or regex are therefore
 * equal, while null and "" in a compared field are not.
 */
package com.pelvivio.aps.onsite.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Writes this object to an in-memory byte stream and reads it back, giving a copy that shares
	 * no field references; it throws if either step fails.
	 */
	public Address cloneMySelf() throws IOException, ClassNotFoundException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(this); 
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		ObjectInputStream ois = new ObjectInputStream(bis);
		Address address = (Address) ois.readObject();

		return address;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each compared field must be null in both objects or equal in both.
		Address other = (Address) obj;
		if (address1 == null) {
			if (other.address1 != null)
				return false;
		} else if (!address1.equals(other.address1))
			return false;
		if (address2 == null) {
			if (other.address2 != null)
				return false;
		} else if (!address2.equals(other.address2))
			return false;
		if (city == null) {
			if (other.city != null)
				return false;
		} else if (!city.equals(other.city))
			return false;
		if (state == null) {
			if (other.state != null)
				return false;
		} else if (!state.equals(other.state))
			return false;
		if (zip == null) {
			if (other.zip != null)
				return false;
		} else if (!zip.equals(other.zip))
			return false;
		return true;
	}

	/**
	 * Fields ending in 2 or _2 are alternates, reached through the ".2" keys of getAddressField
	 * and setAddressField.
	 */
	private String address1, address2, address2_2, city, city2,
			state, state2, zip, stateCode, countryCode, country;
	private String zipValidateRegex;

	public String getAddress1() {
		return ActiveJSON.nullSafeGet(address1);
	}

	public String getAddress2() {
		return ActiveJSON.nullSafeGet(address2);
	}

	public String getAddress2_2() {
		return ActiveJSON.nullSafeGet(address2_2);
	}

	/**
	 * Keys match exactly and case-sensitively, so the alternate state key must be spelled
	 * "stateProvnce.2" as here. An unknown key yields "", and a null key throws.
	 */
	public String getAddressField(final String addressFieldKey) {
		if (addressFieldKey.equals("line1")) {
			return getAddress1();
		}
		if (addressFieldKey.equals("line2")) {
			return getAddress2();
		}
		if (addressFieldKey.equals("line2.2")) {
			return getAddress2_2();
		}
		if (addressFieldKey.equals("stateProvince")) {
			return getState();
		}
		if (addressFieldKey.equals("stateProvnce.2")) {
			return getState2();
		}
		if (addressFieldKey.equals("city")) {
			return getCity();
		}
		if (addressFieldKey.equals("city.2")) {
			return getCity2();
		}
		if (addressFieldKey.equals("postalCode")) {
			return getZip();
		}
		return "";
	}

	public String getCity() {
		return ActiveJSON.nullSafeGet(city);
	}

	public String getCity2() {
		return ActiveJSON.nullSafeGet(city2);
	}

	public String getCountry() {
		return ActiveJSON.nullSafeGet(country);
	}

	public String getCountryCode() {
		return ActiveJSON.nullSafeGet(countryCode);
	}

	public String getState() {
		return ActiveJSON.nullSafeGet(state);
	}

	public String getState2() {
		return ActiveJSON.nullSafeGet(state2);
	}

	public String getStateCode() {
		return ActiveJSON.nullSafeGet(stateCode);
	}

	public String getZip() {
		return ActiveJSON.nullSafeGet(zip);
	}

	public String getZipValidateRegex() {
		return ActiveJSON.nullSafeGet(zipValidateRegex);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds each field as 31 × result + field hash, with a null field adding 0; with all five
		// fields null the hash is 31^5 = 28629151.
		int result = 1;
		result = prime * result + ((address1 == null) ? 0 : address1.hashCode());
		result = prime * result + ((address2 == null) ? 0 : address2.hashCode());
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + ((zip == null) ? 0 : zip.hashCode());
		return result;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setAddress2_2(String address2_2) {
		this.address2_2 = address2_2;
	}

	/**
	 * Uses the same keys as getAddressField. An unknown key changes nothing, and the value is
	 * stored as given, including null.
	 */
	public void setAddressField(final String addressFieldKey,
			final String addressFieldValue) {
		if (addressFieldKey.equals("line1")) {
			setAddress1(addressFieldValue);
		} else if (addressFieldKey.equals("line2")) {
			setAddress2(addressFieldValue);
		} else if (addressFieldKey.equals("line2.2")) {
			setAddress2_2(addressFieldValue);
		} else if (addressFieldKey.equals("stateProvince")) {
			setState(addressFieldValue);
		} else if (addressFieldKey.equals("stateProvnce.2")) {
			setState2(addressFieldValue);
		} else if (addressFieldKey.equals("city")) {
			setCity(addressFieldValue);
		} else if (addressFieldKey.equals("city.2")) {
			setCity2(addressFieldValue);
		} else if (addressFieldKey.equals("postalCode")) {
			setZip(addressFieldValue);
		}
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCity2(String city2) {
		this.city2 = city2;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setState2(String state2) {
		this.state2 = state2;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setZipValidateRegex(String zipEreg) {
		this.zipValidateRegex = zipEreg;
	}

	@Override
	public String toString() {
		// Prints only the compared fields with their raw values, so a null field shows as null
		// rather than "".
		return "Address [address1=" + address1 + ", address2=" + address2
				+ ", city=" + city + ", state=" + state + ", zip=" + zip + "]";
	}

}
