package com.pelvivio.aps.onsite.data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Payment details. paymentType starts at 0, so a new instance counts as cash until it is set to 1.
 */
public class PaymentInfo {
	public static final int PAYMENT_TYPE_CASH = 0;
	public static final int PAYMENT_TYPE_CREDIT_CARD = 1;
	
	private int paymentType;
	private Address billingAddress;
	private String amsWalletId;
	private String ccNumber;
	private String ccCVV;
	private String ccNameOnCard;
	private String ccExpMonth;
	private String ccExpYear;
	private String cipherText;
	private String exponent;
	private String hoursUntilExpiry;
	private String modulus;
	private String billingFirstName;
	private String billingLastName;
	
	private static final String TAG_PAYMENT_OFFLINE = "offline";
	private static final String TAG_PAYMENT_TYPE = "payment_type";
	private static final String TAG_PAYMENT_CC = "credit_card";
	private static final String TAG_FIRST_NAME = "billing_first_name";
	private static final String TAG_LAST_NAME = "billing_last_name";
	private static final String TAG_COUNTRY = "billing_country";
	private static final String TAG_ADDRESS_1 = "billing_address1";
	private static final String TAG_ADDRESS_2 = "billing_address2";
	private static final String TAG_CITY = "billing_city";
	private static final String TAG_STATE = "billing_state";
	private static final String TAG_ZIP = "billing_zip";
	private static final String TAG_SESSION_ID = "session_id";
	private String sessionId;
	
	public void generateTestPaymentInfo() {
		//Testing payment
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		setCcNumber("5555555555554444");
		setCcCVV("580");
		// Calendar.MONTH is zero-based, hence the +1. March gives "3", with no leading zero.
		setCcExpYear(String.valueOf(calendar.get(Calendar.YEAR)));
		setCcExpMonth(String.valueOf(calendar.get(Calendar.MONTH)+1));
	}
	
	/**
	 * @return the amsWalletId
	 */
	public String getAmsWalletId() {
		return amsWalletId;
	}

	/**
	 * @return the Address
	 */
	public Address getBillingAddress() {
		return billingAddress;
	}

	/**
	 * @return the billingFirstName
	 */
	public String getBillingFirstName() {
		return billingFirstName;
	}

	/**
	 * @return the billingLastName
	 */
	public String getBillingLastName() {
		return billingLastName;
	}
	/**
	 * 
	 * @return the card brand derived from the number's prefix, or null if no number is set
	 */
	public String getCardType() {
		// Goes by the leading digits only; the length is not checked. "6011…" gives DISCOVER and
		// "62…" gives OTHER.
		if (this.ccNumber == null) {
			return null;
		}
        if (this.ccNumber.startsWith("4")) {
            return "VISA";
 
        } else if (this.ccNumber.startsWith("34") || this.ccNumber.startsWith("37")) {
            return "AMEX";
 
        } else if (this.ccNumber.startsWith("5")) {
            return "MASTER_CARD";
 
        } else if (this.ccNumber.startsWith("6011")) {
            return "DISCOVER";
 
        } else {
            return "OTHER";
        }
	}

	
	/**
	 * @return the ccCVV
	 */
	public String getCcCVV() {
		return ccCVV;
	}

	/**
	 * @return the ccExpMonth
	 */
	public String getCcExpMonth() {
		return ccExpMonth;
	}

	/**
	 * @return the ccExpYear
	 */
	public String getCcExpYear() {
		return ccExpYear;
	}

	/**
	 * @return the ccNameOnCard
	 */
	public String getCcNameOnCard() {
		return ccNameOnCard;
	}

	/**
	 * @return the ccNumber
	 */
	public String getCcNumber() {
		return ccNumber;
	}

	/**
	 * @return the cipherText
	 */
	public String getCipherText() {
		return cipherText;
	}

	/**
	 * @return the exponent
	 */
	public String getExponent() {
		return exponent;
	}

	/**
	 * @return the hoursUntilExpiry
	 */
	public String getHoursUntilExpiry() {
		return hoursUntilExpiry;
	}

	/**
	 * @return the modulus
	 */
	public String getModulus() {
		return modulus;
	}

	/**
	 * @return the paymentType
	 */
	public int getPaymentType() {
		return paymentType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String last4() {
		if(this.ccNumber.length()>4){
			// For "5555555555554444" this returns "4444".
			return this.ccNumber.substring(ccNumber.length() - 4,ccNumber.length());
		}
		return "";
	}

	/**
	 * @param amsWalletId the amsWalletId to set
	 */
	public void setAmsWalletId(String amsWalletId) {
		this.amsWalletId = amsWalletId;
	}

	public void setBillingAddress(Address newBillingAddress) {
		billingAddress = newBillingAddress;
	}

	/**
	 * @param billingFirstName the billingFirstName to set
	 */
	public void setBillingFirstName(String billingFirstName) {
		this.billingFirstName = billingFirstName;
	}

	/**
	 * @param billingLastName the billingLastName to set
	 */
	public void setBillingLastName(String billingLastName) {
		this.billingLastName = billingLastName;
	}
	/**
	 * @param ccCVV the ccCVV to set
	 */
	public void setCcCVV(String ccCVV) {
		this.ccCVV = ccCVV;
	}

	/**
	 * @param ccExpMonth the ccExpMonth to set
	 */
	public void setCcExpMonth(String ccExpMonth) {
		this.ccExpMonth = ccExpMonth;
	}

	/**
	 * @param ccExpYear the ccExpYear to set
	 */
	public void setCcExpYear(String ccExpYear) {
		this.ccExpYear = ccExpYear;
	}

	/**
	 * @param newCcNameOnCard the ccNameOnCard to set
	 */
	public void setCcNameOnCard(String newCcNameOnCard) {
		ccNameOnCard = newCcNameOnCard;
	}
		/**
	 * @param newCcNumber the ccNumber to set
	 */
	public void setCcNumber(String newCcNumber) {
		ccNumber = newCcNumber;
	}

	/**
	 * @param cipherText the cipherText to set
	 */
	public void setCipherText(String cipherText) {
		this.cipherText = cipherText;
	}

	/**
	 * @param exponent the exponent to set
	 */
	public void setExponent(String exponent) {
		this.exponent = exponent;
	}

	/**
	 * @param hoursUntilExpiry the hoursUntilExpiry to set
	 */
	public void setHoursUntilExpiry(String hoursUntilExpiry) {
		this.hoursUntilExpiry = hoursUntilExpiry;
	}
	/**
	 * @param modulus the modulus to set
	 */
	public void setModulus(String modulus) {
		this.modulus = modulus;
	}

	/**
	 * @param paymentType the paymentType to set
	 */
	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public JSONObject toJsonObject() {
		Map<String, String> params = new HashMap<String, String>();
		// Cash payments send only payment_type "offline" and no other fields.
		if ( paymentType == PAYMENT_TYPE_CASH){
			params.put(TAG_PAYMENT_TYPE,TAG_PAYMENT_OFFLINE);
			return( new JSONObject(params));
		}
		// Null values go out as "". The card number, CVV and expiry are never written here.
		params.put(TAG_SESSION_ID, nullSafeGet(sessionId));
		params.put(TAG_PAYMENT_TYPE,TAG_PAYMENT_CC);
		params.put(TAG_FIRST_NAME, nullSafeGet(billingFirstName));
		params.put(TAG_LAST_NAME, nullSafeGet(billingLastName));
		// The billing address keys are always sent as empty strings; billingAddress is not read.
		params.put(TAG_COUNTRY, "");
		params.put(TAG_ADDRESS_1, "");
		params.put(TAG_ADDRESS_2, "");
		params.put(TAG_CITY, "");
		params.put(TAG_STATE, "");
		params.put(TAG_ZIP, "");
		
		return (new JSONObject(params));
	}
	
	protected String nullSafeGet(String value){
		return value == null ? "" : value;
	}
}
