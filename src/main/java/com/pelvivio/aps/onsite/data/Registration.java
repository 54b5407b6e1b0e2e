/*
 * Holds one event registration: participant identity, address, products, custom question answers
 * and waivers. It is filled from a server JSON object key by key through setValue, from a
 * LocalRegistration row, or through setters. The name getters fall back to parsing participantName
 * when the separate name fields are empty. Waiver signing uses two id lists: addSignatureWaiverId
 * collects into a temporary list that onWaiverSignatureDone commits and onWaiverSignatureCancel
 * discards, and the fingerprint and headshot file setters delete the replaced image file from the
 * event's waiver image directory. toJsonObject turns the registration into an event plus
 * registration JSON payload, reformatting date of birth and gender and merging addon and included
 * products.
 */
package com.pelvivio.aps.onsite.data;

import android.text.TextUtils;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationStatus;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationStatusHelper;
import com.pelvivio.aps.onsite.service.database.LocalRegistration;
import com.pelvivio.aps.onsite.service.model.EventModel;
import com.pelvivio.aps.onsite.util.RegistrationNameParser;

import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends ActiveJSON {

    private static final String TAG = Registration.class.getSimpleName();
    /**
     * Fixed serialization version, so byte streams written by cloneMySelf can be read back as this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sorts display objects by getLastName, which may come from the parsed participantName when
     * lastName is empty.
     */
    public static class ComparatorByLastName implements Comparator<RegistrationDisplayObject> {
        @Override
        public int compare(final RegistrationDisplayObject object1, final RegistrationDisplayObject object2) {
            // Both arguments must really be Registration instances, or the cast throws
            // ClassCastException.
            Registration reg1 = (Registration) object1;
            Registration reg2 = (Registration) object2;
            // String.compareTo orders by character code, so it is case-sensitive: "Zane" sorts
            // before "adams".
            return reg1.getLastName().compareTo(reg2.getLastName());
        }
    }

    public static final String TAG_MIDDLE_NAME = "middleName";
    private static final String TAG_ADDRESS_1 = "address1";
    private static final String TAG_ADDRESS_2 = "address2";
    private static final String TAG_ADDRESS_2_2 = "address2.2";
    private static final String TAG_CITY = "city";
    private static final String TAG_CITY_2 = "city2";
    private static final String TAG_STATE = "state";
    private static final String TAG_STATE_2 = "state2";
    private static final String TAG_ZIP = "zip";
    private static final String TAG_COUNTRY = "country";
    /**
     * Set only through setWaiverNoHeadShot; nothing else in this class reads it.
     */
    private boolean waiverNoHeadShot = false;
    /**
     * A second copy of the waiver-signed flag that setWaiverSignedCache can move on its own, while
     * the constructors and setWaiverSigned keep it equal to waiverSigned.
     */
    private boolean isWaiverSignedCache;

    /**
     * Index of waiver rendering in multi flow waiver signing screen
     * It can be an invalid value, which means waiver signing screen shouldn't be seen at all
     * <p/>
     * Do NOT tie the logic of the multi waiver flow based only on this variable, must check it's validity first
     */
    private int selectedWaiverIndex;

    /**
     * Bare file names, resolved against the event's waiver image directory when deleteImageFile
     * removes them.
     */
    private String waiverFingerPrintFileName;
    private String waiverHeadShotFileName;

    private List<RegistrationWaiver> waivers;
    /**
     * Ids committed by the last finished signing session, replaced on each onWaiverSignatureDone.
     * The volatile keyword covers only the field reference, not the ArrayList contents.
     */
    private volatile List<Long> signatureWaiverIds;
    /**
     * collects unsubmitted waiverIds from the waiver signing screen
     * when the signature is done, these ids are moved out to signatureWaiverIds
     * if the waiver signature operation is cancelled, these ids are cleared
     * <p/>
     * These waivers are all unique, no duplication (only get added if it's not present in list already)
     */
    private volatile List<Long> tempSignatureWaiverIds;

    /**
     * Staged id only: it reaches getSignatureWaiverIds after onWaiverSignatureDone. The contains
     * check is a linear scan, which keeps each id at most once.
     */
    public void addSignatureWaiverId(long id) {
        if (!tempSignatureWaiverIds.contains(id)) {
            tempSignatureWaiverIds.add(id);
        }
    }

    /**
     * Deep-copies the whole object graph by writing it to an in-memory serialization stream and
     * reading it back, so edits to the copy, such as a waiver flow, leave this instance untouched.
     * Every object reachable from the fields must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    public Registration cloneMySelf() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(this);

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);

        return (Registration) ois.readObject();
    }

    /**
     * Both setters see a name that differs from the stored one, so each deletes its old image file
     * before storing the empty name.
     */
    public void deleteHeadShootAndFingerPrint() {
        setWaiverFingerPrintFileName("");
        setWaiverHeadShotFileName("");
    }

    /**
     * A null or empty name is skipped, so clearing an already empty name touches no file.
     */
    private void deleteImageFile(final String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            File imageFile = new File(getEventModel().getWaiverImageDirectoryFile(), fileName);
            boolean isDeleted =  imageFile.delete();

            // A failure is only logged, and only when the file is still there; a file that was
            // already gone counts as deleted and logs nothing.
            if (imageFile.exists() && !isDeleted) {
                Logger.debug(getClass(), TAG + "Delete file failed: " + fileName);
            }
        }
    }

    /**
     * Reads the current event model from the application singleton on each call, so the image
     * directory follows whichever event is loaded at that moment.
     */
    private EventModel getEventModel() {
        return OnSiteApplication.getInstance().getModelManager().getEventModel();
    }

    // Fills the registration questions with test answers
    public void generateTestAnswers() {
        List<RegistrationQuestion> regQuestions = getCustomerQuestions();
        if (regQuestions == null || regQuestions.size() == 0)
            return;

        for (RegistrationQuestion q : regQuestions) {
            if (q.isSecondaryQuestion())
                continue;

            if (q.getType().equalsIgnoreCase("NAME_QUESTION") || q.getType().equalsIgnoreCase("PARTICIPANT_NAME_QUESTION")) {

                // Built from day of month, 12-hour clock hour, minute and second with no padding,
                // so 5th day, 3:07:09 gives "5379". This value also becomes the start of the test
                // last name.
                String id = "";

                Calendar c = Calendar.getInstance();
                id += c.get(Calendar.DATE);
                id += c.get(Calendar.HOUR);
                id += c.get(Calendar.MINUTE);
                id += c.get(Calendar.SECOND);

                q.setAnswer(id);

                setFirstName("AlexFirstNameVeryLongFirstName");
                setMiddleName("MiddleTest");
                setLastName(id + "VeryLongLastNameTestingCase");
            } else if (q.getType().equalsIgnoreCase("ADDRESS_QUESTION") ||
                    q.getType().equalsIgnoreCase("PARTICIPANT_ADDRESS_QUESTION")) {
                q.setAnswer("Alex Testing 1 Example road, Sample District, Sample City China");

                // Mutates the existing Address object in place, so it needs init to have created
                // one.
                Address address = getAddress();
                address.setCountry("China");
                address.setCountryCode("CN");
                address.setAddress1("Alex Testing 1 Example road, ");
                address.setAddress2("Sample District, Sample City China");
                address.setCity("New York");
                address.setState("British Columbia");
                address.setZip("10000");
            } else if (q.getType().equalsIgnoreCase("TEXT_QUESTION")) {
                q.setAnswer("Alex Testing answer for " + q.getLabel());
            } else if (q.getType().equalsIgnoreCase("TELEPHONE_QUESTION")) {
                q.setAnswer("15550000000");
            } else if (q.getType().equalsIgnoreCase("EMAIL_QUESTION") || q.getType().equalsIgnoreCase("PARTICIPANT_EMAIL_QUESTION")) {
                q.setAnswer("tester@mail.example");
                setEmailAddress("tester@mail.example");
            } else if (q.getType().equalsIgnoreCase("DATE_TIME_QUESTION") || q.getType().equalsIgnoreCase("PARTICIPANT_DATE_OF_BIRTH_QUESTION")) {
                q.setAnswer("1985-12-24");
                setDob("1985-12-24");
            } else if (q.getType().equalsIgnoreCase("MULTI_OPTION_QUESTION") || q.getType().equalsIgnoreCase("TSHIRT_QUESTION")) {
                // Multi-option and gender questions take their first domain value as the answer.
                q.setAnswer(q.getDomainValues()[0]);
            } else if (q.getType().equalsIgnoreCase("GENDER_QUESTION") || q.getType().equalsIgnoreCase("PARTICIPANT_GENDER_QUESTION")) {
                q.setAnswer(q.getDomainValues()[0]);
            } else {
                Logger.info(getClass(), TAG + " " + q.getType() + " does not have a matched layout"
                        + q.getLabel());
            }
        }
    }

    /**
     * Key is the product id and value the quantity, as filled from purchasedAddons in setValue.
     */
    private Map<Long, Integer> addonProducts;// Map of addon product Id's
    private Address address;
    private boolean allWaiverSigned;
    private String bibNumber;
    private boolean checkedIn;
    private String priceType;
    private List<CustomContentValue> customContentValues;
    private List<RegistrationQuestion> customerQuestions;
    private List<RegistrationQuestion> customerQuestionsOnlyLabelAnswer;
    private String division;
    private String dob;
    private String emailAddress;
    private String emergencyContactFirstName;
    private String emergencyContactLastName;
    private String emergencyContactPhone;
    private String firstName;
    private String gender;
    private long id;
    /**
     * Filled from the products key in setValue and sent along with the addon products by
     * toJsonObject.
     */
    private Map<Long, Integer> includedProducts; // key=productId value= quantity
    private String lastName;
    private String middleName;
    private Organization organization;
    private String phoneNumber;
    private long priceCategoryId;
    private double priceForSubEvent;
    private String productId;
    private String registrationId;
    private String registrationNumber;
    private String registrationStatus;
    private boolean teamCaptain;
    private String teamName;
    private String teeShirtSize;
    private SubEvent subEvent;
    private List<RegistrationAddon> registrationAddons;
    private boolean hasPurchasedAddons;
    private boolean waiverSigned;
    private String category;
    private String wave;

    /**
     * Free-form full name used by the name getters when firstName, middleName or lastName is
     * empty.
     */
    private String participantName;
    private String status;

    private String membershipSnapshot;

    /**
     * Creates empty address and subEvent holders so that the address keys and eventId in setValue,
     * and toJsonObject, have objects to write into.
     */
    @Override
    protected void init() {
        address = new Address();
        subEvent = new SubEvent();
    }

    public Registration(JSONObject object) throws JSONException {
        super(object);
        // Runs after super(object) has returned, so the cache starts equal to whatever
        // waiverSigned holds at that point.
        isWaiverSignedCache = waiverSigned;
        tempSignatureWaiverIds = new ArrayList<>();
        signatureWaiverIds = new ArrayList<>();
    }

    public Registration() {
        init();
        isWaiverSignedCache = waiverSigned;
        tempSignatureWaiverIds = new ArrayList<>();
        signatureWaiverIds = new ArrayList<>();
    }

    /**
     * Copies only the columns that LocalRegistration provides and does not call init, so address
     * and subEvent stay as they are; waiver lists, products and questions are not restored.
     */
    public Registration(final LocalRegistration localRegistration) {
        this.teamName = localRegistration.getTeamName();
        this.teamCaptain = localRegistration.isTeamCaptain();
        this.id = localRegistration.getId();
        this.firstName = localRegistration.getFirstName();
        this.middleName = localRegistration.getMiddleName();
        this.lastName = localRegistration.getLastName();
        this.waiverSigned = localRegistration.isSignWaiver();
        // Seeds the cache from the stored flag so that both waiver flags start equal.
        this.isWaiverSignedCache = this.waiverSigned;
        this.checkedIn = localRegistration.isCheckedIn();
        this.priceType = localRegistration.getPriceTypeName();
        this.category = localRegistration.getCategoryName();
        this.bibNumber = localRegistration.getBibNumber();
        this.dob = localRegistration.getDob();
        this.gender = localRegistration.getGender();
        this.hasPurchasedAddons = localRegistration.isPurchasedAddon();
        this.registrationStatus = localRegistration.getRegistrationStatus();
        this.registrationNumber = localRegistration.getRegNumber();
        this.emailAddress = localRegistration.getEmail();
        this.teeShirtSize = localRegistration.getTeeShirtSize();
        this.phoneNumber = localRegistration.getPhoneNumber();
        this.wave = localRegistration.getWave();
        this.division = localRegistration.getDivision();
        tempSignatureWaiverIds = new ArrayList<>();
        signatureWaiverIds = new ArrayList<>();
    }

    /**
     * Created lazily so callers can always add to the returned map; it is the same map that
     * toJsonObject serializes.
     */
    public Map<Long, Integer> getAddonProducts() {
        if (addonProducts == null) {
            addonProducts = new HashMap<>();
        }
        return addonProducts;
    }

    public Address getAddress() {
        return address;
    }

    public String getBibNumber() {
        return nullSafeGet(bibNumber);
    }

    public String getCategory() {
        return nullSafeGet(category);
    }

    public int getCurrentRegistrationWaiverIndex() {
         return selectedWaiverIndex;
    }

    public List<CustomContentValue> getCustomContentValues() {
        return customContentValues;
    }

    public List<RegistrationQuestion> getCustomerQuestions() {
        return customerQuestions;
    }

    public List<RegistrationQuestion> getCustomerQuestionsOnlyLabelAnswer() {
        return customerQuestionsOnlyLabelAnswer;
    }

    public String getDivision() {
        return nullSafeGet(division);
    }

    public String getDobString() {
        return nullSafeGet(dob);
    }

    public String getEmailAddress() {
        // Writes the normalized value back into the field, so after this call the field holds what
        // nullSafeGet returned.
        emailAddress = nullSafeGet(emailAddress);
        return emailAddress;
    }

    public String getFirstName() {
        // When firstName is empty, part 1 of participantName from RegistrationNameParser is used
        // instead; middle and last names use parts 2 and 3 the same way. A new parser is created
        // on each call.
        if ("".equals(nullSafeGet(firstName))) {
            RegistrationNameParser parser = new RegistrationNameParser();
            return parser.getNamePartFromParticipantName(1, participantName);
        } else {
            return nullSafeGet(firstName);
        }
    }

    public String getGender() {
        return nullSafeGet(gender);
    }

    public long getId() {
        return id;
    }

    public Map<Long, Integer> getIncludedProducts() {
        if (includedProducts == null) {
            includedProducts = new HashMap<>();
        }
        return includedProducts;
    }

    public String getLastName() {
        if ("".equals(nullSafeGet(lastName))) {
            RegistrationNameParser parser = new RegistrationNameParser();
            return parser.getNamePartFromParticipantName(3, participantName);
        } else {
            return nullSafeGet(lastName);
        }
    }

    public String getMembershipSnapshot() {
        return nullSafeGet(membershipSnapshot);
    }

    public String getMiddleName() {
        if ("".equals(nullSafeGet(middleName))) {
            RegistrationNameParser parser = new RegistrationNameParser();
            return parser.getNamePartFromParticipantName(2, participantName);
        } else {
            return nullSafeGet(middleName);
        }
    }

    /**
     * Marks "id" as a required key, and isKeyValueValid below also rejects an id of 0.
     */
    @Override
    List<String> getMustHaveKeys() {
        ArrayList<String> mustHaveKeys = new ArrayList<>();
        mustHaveKeys.add("id");
        return mustHaveKeys;
    }

    public Organization getOrganization() {
        return organization;
    }

    public String getPhoneNumber() {
        return nullSafeGet(phoneNumber);
    }

    public long getPriceCategoryId() {
        return priceCategoryId;
    }

    public String getPriceType() {
        return nullSafeGet(priceType);
    }

    public RegistrationStatus getRegStatus() {
        // Builds a new helper on each call and derives the status from the checked-in flag
        // together with the status string.
        return (new RegistrationStatusHelper()).createRegistartionStatusByCheckinAndStatus(this.isCheckedIn(), this.getRegistrationStatus());
    }

    public List<RegistrationAddon> getRegistrationAddons() {
        return registrationAddons;
    }

    /**
     * Last name first. With last "Smith", first "Ann", middle "B" and connector ", " it gives
     * "Smith, Ann, B"; without a middle name "Smith, Ann"; with no last name just the first name
     * and no connector.
     */
    public String getRegistrationFullName(final String connector) {
        StringBuffer buffer = new StringBuffer();
        if (!"".equals(getLastName())) {
            if (!"".equals(getMiddleName())) {
                buffer.append(getLastName() + connector + getFirstName() + connector + getMiddleName());
            } else {
                buffer.append(getLastName() + connector + getFirstName());
            }
        } else {
            buffer.append(getFirstName());
        }

        return buffer.toString();
    }

    /**
     * First name first. With first "Ann", middle "B", last "Smith" and connector " " it gives "Ann
     * B Smith"; with no first name it returns just the last name.
     */
    public String getRegistrationFullNameFirstNameFirst(final String connector) {
        StringBuffer buffer = new StringBuffer();
        if (!"".equals(getFirstName())) {
            if (!"".equals(getMiddleName())) {
                buffer.append(
                        getFirstName() + connector + getMiddleName() + connector
                                + getLastName());
            } else {
                buffer.append(getFirstName() + connector + getLastName());
            }
        } else {
            buffer.append(getLastName());
        }

        return buffer.toString();
    }

    public String getRegistrationNumber() {
        return nullSafeGet(registrationNumber);
    }

    public String getRegistrationStatus() {
        return nullSafeGet(registrationStatus);
    }

    public List<Long> getSignatureWaiverIds() {
        return signatureWaiverIds;
    }

    public SubEvent getSubEvent() {
        return subEvent;
    }

    public String getTeamName() {
        return nullSafeGet(teamName);
    }

    public String getTeeShirtSize() {
        return nullSafeGet(teeShirtSize);
    }

    public String getWaiverFingerPrintFileName() {
        return nullSafeGet(waiverFingerPrintFileName);
    }

    public String getWaiverHeadShotFileName() {
        return nullSafeGet(waiverHeadShotFileName);
    }

    // Uses the initials of the first waiver only
    public String getWaiverSignature() {
        if (waivers != null && waivers.size() > 0) {
            RegistrationWaiver waiver = waivers.get(0);

            if (waiver.getSignatoryInitials() != null && !waiver.getSignatoryInitials().isEmpty()) {
                return waiver.getSignatoryInitials();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public List<RegistrationWaiver> getWaivers() {
        return waivers;
    }

    public String getWave() {
        return nullSafeGet(wave);
    }

    public boolean hasPurchasedAddons() {

        return hasPurchasedAddons;
    }

    public boolean isAllWaiversSigned() {
        return allWaiverSigned;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    /**
     * Case-insensitive match against RegistrationStatusHelper.CONFIRMED; an empty status gives
     * false.
     */
    public Boolean isConfirmedStatus() {
        return (getRegistrationStatus().equalsIgnoreCase(RegistrationStatusHelper.CONFIRMED)) ? true : false;
    }

    public boolean isHasPurchasedAddons() {
        return hasPurchasedAddons;
    }

    /**
     * Only the "id" key is checked: an id of 0 goes to throwMissingKeyValueException, and every
     * other key or value passes.
     */
    void isKeyValueValid(String key, long value) throws JSONException {
        if (key.equals("id")) {
            if (value == 0) {
                throwMissingKeyValueException(key);
            }
        }
    }

    public boolean isTeamCaptain() {
        return teamCaptain;
    }

    public boolean isWaiverNoHeadShot() {
        return waiverNoHeadShot;
    }

    public boolean isWaiverSigned() {
        return waiverSigned;
    }

    public boolean isWaiverSignedCache() {
        return isWaiverSignedCache;
    }

    /**
     * Clears the committed ids as well as the staged ones, so a cancel also drops ids from an
     * earlier finished session.
     */
    public void onWaiverSignatureCancel() {
        signatureWaiverIds.clear();
        tempSignatureWaiverIds.clear();
    }

    /**
     * The committed list is cleared first, so it ends up with exactly the staged ids of this
     * session, or empty when none were staged.
     */
    public void onWaiverSignatureDone() {
        signatureWaiverIds.clear();
        if (!tempSignatureWaiverIds.isEmpty()) {
            signatureWaiverIds.addAll(tempSignatureWaiverIds);
            tempSignatureWaiverIds.clear();
        }
    }

    public void setAddonProducts(Map<Long, Integer> addonProducts) {
        this.addonProducts = addonProducts;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setAllWaiverSigned(boolean allWaiverSigned) {
        this.allWaiverSigned = allWaiverSigned;
    }

    public void setBibNumber(String bibNumber) {
        this.bibNumber = bibNumber;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    /**
     * An out-of-range index or a null waivers list is ignored and keeps the previous index. With 3
     * waivers, index 3 leaves the old value in place.
     */
    public void setCurrentRegistrationWaiver(int index) {
        if (waivers!=null   && index >= 0 && index < waivers.size()) {
            selectedWaiverIndex = index;
        }
    }

    public void setCustomContentValues(List<CustomContentValue> customContentValues) {
        this.customContentValues = customContentValues;
    }

    public void setCustomerQuestions(List<RegistrationQuestion> customerQuestions) {
        this.customerQuestions = customerQuestions;
    }

    public void setCustomerQuestionsOnlyLabelAnswer(List<RegistrationQuestion> customerQuestionsOnlyLabelAnswer) {
        this.customerQuestionsOnlyLabelAnswer = customerQuestionsOnlyLabelAnswer;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setEmergencyContactFirstName(String emergencyContactFirstName) {
        this.emergencyContactFirstName = emergencyContactFirstName;
    }

    public void setEmergencyContactPhone(String emergencyContactPhone) {
        this.emergencyContactPhone = emergencyContactPhone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIncludedProducts(Map<Long, Integer> includedProducts) {
        this.includedProducts = includedProducts;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setPriceCategoryId(long priceCategoryId) {
        this.priceCategoryId = priceCategoryId;
    }

    public void setPriceForSubEvent(double price) {
        priceForSubEvent = price;
    }

    public void setRegistrationAddons(List<RegistrationAddon> registrationAddons) {
        this.registrationAddons = registrationAddons;
    }

    /**
     * Copies the sub-event's type into priceType and its name into category, replacing values read
     * from JSON. subEvent must not be null.
     */
    public void setSubEvent(SubEvent subEvent) {
        this.subEvent = subEvent;
        this.priceType = subEvent.getType();
        this.category = subEvent.getName();
    }

    @Override
    protected void setValue(String key, JSONObject object) throws JSONException {
        switch (key) {
            case "teamName":
                teamName = object.getString(key);
                break;
            case "id":
                // An id of 0 makes isKeyValueValid throw, which stops parsing this object.
                id = nullSafeGetId(key, object);
                isKeyValueValid(key, id);
                break;
            case "signWaiver":
                waiverSigned =  object.getBoolean(key);
                break;
            case "firstName":
                firstName = object.getString(key);
                break;
            case "lastName":
                lastName = object.getString(key);
                break;
            case "middleName":
                middleName = object.getString(key);
                break;
            case "categoryName":
                category = object.getString(key);
                break;
            case "gender":
                gender = object.getString(key);
                break;
            case "dob":
                dob = object.getString(key);
                break;
            case "email":
                emailAddress = object.getString(key);
                break;
            case "emailAddress":
                emailAddress = object.getString(key);
                break;
            case "purchasedAddons":
                // Entries with an empty productId are skipped and a blank quantity becomes 0, so
                // [{"productId":"42","quantity":"2"}] gives {42=2}. Non-numeric text makes
                // parseInt or valueOf throw NumberFormatException, and an empty array leaves
                // addonProducts unchanged.
                JSONArray array = object.getJSONArray(key);
                if (array.length() > 0) {
                    Map<Long, Integer> purchasedProducts = new HashMap();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String productId = obj.getString("productId");
                        if (!TextUtils.isEmpty(productId)) {
                            String qtyString = obj.getString("quantity");
                            int quantity = !TextUtils.isEmpty(qtyString) ? Integer.parseInt(qtyString) : 0;
                            Long id = Long.valueOf(productId);
                            purchasedProducts.put(id, quantity);
                        }
                    }

                    setAddonProducts(purchasedProducts);
                }
                break;
            case "waivers":
                array = object.getJSONArray(key);
                // Only the first non-empty "waivers" array is taken; if a list is already present,
                // later arrays are ignored rather than merged.
                if (waivers == null && array.length() > 0) {
                    waivers = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        waivers.add(new RegistrationWaiver(array.getJSONObject(i)));
                    }
                }
                break;
            case "priceCategoryId":
                priceCategoryId = nullSafeGetId(key, object);
                break;
            case "priceType":
            case "priceTypeName":
                priceType = object.getString(key);
                break;
            case "registrationNumber":
            case "registrationId":
                registrationNumber = object.getString(key);
                break;
            case "products":
                // Unlike purchasedAddons, this replaces includedProducts even when the array is
                // empty, and it reads productId and quantity as JSON numbers.
                Map<Long, Integer> includedProducts = new HashMap();
                array = object.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    int quantity = array.getJSONObject(i).getInt("quantity");
                    includedProducts.put(array.getJSONObject(i).getLong("productId"), quantity);

                }
                setIncludedProducts(includedProducts);
                break;
            case "registrationStatus":
                registrationStatus = object.getString(key);
                break;
            case "teamCaptain":
                // A value that is not a boolean is swallowed and teamCaptain keeps its previous
                // value.
                try {
                    teamCaptain = object.getBoolean(key);
                } catch (JSONException e) {

                }
                break;
            // Address keys write into the Address object from init; "country" is stored as the
            // country code, not the country name.
            case TAG_ADDRESS_1:
                getAddress().setAddress1(object.getString(key));
                break;
            case TAG_ADDRESS_2:
                getAddress().setAddress2(object.getString(key));
                break;
            case TAG_ADDRESS_2_2:
                getAddress().setAddress2_2(object.getString(key));
                break;
            case TAG_CITY:
                getAddress().setCity(object.getString(key));
                break;
            case TAG_CITY_2:
                getAddress().setCity2(object.getString(key));
                break;
            case TAG_STATE:
                getAddress().setState(object.getString(key));
                break;
            case TAG_STATE_2:
                getAddress().setState2(object.getString(key));
                break;
            case TAG_ZIP:
                getAddress().setZip(object.getString(key));
                break;
            case TAG_COUNTRY:
                getAddress().setCountryCode(object.getString(key));
                break;
            case "membershipSnapshot":
                membershipSnapshot = object.getString(key);
                break;
            case "participantName":
                participantName = object.getString(key);
                break;
            case "onSiteCustomContent":
                // Starts a fresh list on each occurrence, so earlier custom content values are
                // replaced.
                setCustomContentValues(new ArrayList<CustomContentValue>());
                array = object.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject customValue = array.getJSONObject(i);
                    CustomContentValue customContentValue = new CustomContentValue(customValue);
                    getCustomContentValues().add(customContentValue);
                }
                break;
            case "wave":
                wave = object.getString("wave");
                break;
            case "productId":
                this.productId = object.getString(key);
                break;
            case "eventId":
                // Stores the event id on the existing SubEvent object, which init must have
                // created.
                subEvent.setId(object.getLong("eventId"));
                break;
            case "contactFirstName":
                emergencyContactFirstName = object.getString("contactFirstName");
                break;
            case "contactLastName":
                emergencyContactLastName = object.getString("contactLastName");
                break;
            case "contactPhone":
                emergencyContactPhone = object.getString("contactPhone");
                break;
            case "teeShirtSize":
                teeShirtSize = object.getString("teeShirtSize");
                break;
            case "division":
                division = object.getString("division");
                break;
            case "checkedIn":
                checkedIn = object.getBoolean("checkedIn");
                break;
            case "bibNumber":
                bibNumber = object.getString("bibNumber");
                break;
            case "status":
                status = object.getString("status");
                break;
            case "purchasedAddon":
                hasPurchasedAddons = object.getBoolean("purchasedAddon");
                break;
            case "hasPurchasedAddons":
                hasPurchasedAddons = object.getBoolean("hasPurchasedAddons");
                break;
            default:
                Logger.info(getClass(), TAG + " Skipped key "+key );
                break;
        }
    }

    public void setWaiverFingerPrintFileName(String waiverFingerPrintFileName) {
        // Compares against the normalized old name. A new name equal to the old one keeps the
        // file; any other value, null included, deletes the old file before the new name is
        // stored. For example, old "a.jpg" and new "b.jpg" removes a.jpg.
        String oldFileName = getWaiverFingerPrintFileName();
        if (!oldFileName.equals(waiverFingerPrintFileName)) {
            deleteImageFile(oldFileName);
        }

        this.waiverFingerPrintFileName = waiverFingerPrintFileName;
    }

    public void setWaiverHeadShotFileName(String waiverHeadShotFileName) {
        String oldFileName = getWaiverHeadShotFileName();
        if (!oldFileName.equals(waiverHeadShotFileName)) {
            deleteImageFile(oldFileName);
        }

        this.waiverHeadShotFileName = waiverHeadShotFileName;
    }

    public void setWaiverNoHeadShot(boolean waiverNoHeadShot) {
        this.waiverNoHeadShot = waiverNoHeadShot;
    }

    /**
     * Stamps the same initials on every waiver and marks each one signed; with no waiver list this
     * does nothing.
     */
    public void setWaiverSignature(String waiverSignature) {
        if (waivers == null) {
            return;
        }
        for (RegistrationWaiver waiver : waivers) {
            waiver.setSignatoryInitials(waiverSignature);
            waiver.setSigned(true);
        }
    }

    /**
     * Moves the cached flag together with the real one; setWaiverSignedCache below changes only
     * the cache.
     */
    public void setWaiverSigned(boolean waiverSigned) {
        this.waiverSigned = waiverSigned;
        this.isWaiverSignedCache = waiverSigned;
    }

    public void setWaiverSignedCache(boolean isWaiverSign) {
        this.isWaiverSignedCache = isWaiverSign;
    }

    /**
     * The lists count as equal when the sizes match and every new element is found in the old list
     * by RegistrationWaiver.equals, ignoring order. In that case the existing list object, with
     * its element instances, is kept.
     */
    public void setWaivers(List<RegistrationWaiver> waivers) {
        if (this.waivers != null
                && waivers != null
                && this.waivers.size() == waivers.size()
                && this.waivers.containsAll(waivers)) {
            // If the new waivers are the same as the old ones, keep the existing list object
            return;
        } else {
            this.waivers = waivers;
        }
    }

    public void setWave(String wave) {
        this.wave = wave;
    }

    /**
     * Output has the shape {"event": {...}, "registration": {...}}. Name fields are read directly,
     * so the participantName fallback used by the getters is not applied here.
     */
    public JSONObject toJsonObject() throws JSONException {
        Map<String, Object> eventDataMap = new HashMap<>();
        eventDataMap.put("event_id", subEvent.getId());
        eventDataMap.put("product_id", subEvent.getProductId());
        eventDataMap.put("event_name", subEvent.getName());
        JSONObject eventData = new JSONObject(eventDataMap);

        Map<String, Object> map = new HashMap<>();
        map.put("first_name", nullSafeGet(firstName));
        map.put("last_name", nullSafeGet(lastName));
        map.put("middle_name", nullSafeGet(middleName));
        // Converted from yyyy-MM-dd to MM/dd/yyyy, so "1985-12-24" becomes "12/24/1985"; a value
        // that fails to parse becomes "".
        String Dob = getFormattedDobForRegistrationProcess(getDobString());
        map.put("dob", Dob);
        // "female" and "male" in any case are sent as "FEMALE" and "MALE"; any other value passes
        // through unchanged.
        if (nullSafeGet(gender).equalsIgnoreCase("Female")) {
            map.put("gender", "FEMALE");
        } else if (nullSafeGet(gender).equalsIgnoreCase("Male")) {
            map.put("gender", "MALE");
        } else {
            map.put("gender", nullSafeGet(gender));
        }
        map.put("email", nullSafeGet(emailAddress));

        // Emergency Contact
        map.put("contact_first_name", nullSafeGet(emergencyContactFirstName));
        map.put("contact_last_name", nullSafeGet(emergencyContactLastName));
        map.put("contact_phone", nullSafeGet(emergencyContactPhone));

        // Address
        map.put("country", address.getCountryCode());
        map.put("address1", address.getAddress1());
        // Second address and city lines are joined with a newline even when they are empty, so
        // "Apt 4" with an empty second line is sent as "Apt 4\n".
        map.put("address2", address.getAddress2() + "\n" + address.getAddress2_2());
        map.put("city", address.getCity() + "\n" + address.getCity2());
        // The state code is preferred, and the state name is sent only when the code is empty.
        if (!address.getStateCode().isEmpty())
            map.put("state", address.getStateCode());
        else
            map.put("state", address.getState());

        map.put("zip", address.getZip());

        JSONArray answers = getRegistrationCustomerQuestionsJson();
        map.put("custom_questions", answers);

        // Addon products come first, then included products, with continuous indices. A product id
        // found in both maps appears twice, and order within each map follows HashMap iteration
        // order.
        JSONArray products = new JSONArray();
        int productIndex = 0;
        if (addonProducts != null) {
            for (Long addonProduct : addonProducts.keySet()) {
                Map<String, Object> productMap = new HashMap<>();
                Integer quantity = addonProducts.get(addonProduct);
                productMap.put("quantity", quantity.intValue());
                productMap.put("productId", addonProduct);
                JSONObject product = new JSONObject(productMap);
                products.put(productIndex++, product);
            }
        }
        if (includedProducts != null) {
            for (Long includedProduct : includedProducts.keySet()) {
                Map<String, Object> productMap = new HashMap<>();
                Integer quantity = includedProducts.get(includedProduct);
                productMap.put("quantity", quantity.intValue());
                productMap.put("productId", includedProduct);
                JSONObject product = new JSONObject(productMap);
                products.put(productIndex++, product);
            }
        }
        map.put("products", products);

        // Waivers: id, name, is_signed, version and signatory_initials of each waiver
        JSONArray waivers = getRegistrationWaiversJson();
        map.put("waivers", waivers);

        JSONObject item = new JSONObject(map);


        // top level JSON object
        Map<String, Object> top = new HashMap<>();
        top.put("event", eventData);
        top.put("registration", item);
        JSONObject toplevel = new JSONObject(top);
        return toplevel;
    }

    /**
     * The input is parsed with the default locale and the output is written with Locale.US. A
     * parse failure is logged and returns an empty string instead of throwing.
     */
    private String getFormattedDobForRegistrationProcess(String dob) {
        SimpleDateFormat sdfWithSlash = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat sdfWithDash = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String convertedDob = "";
        try {
            Date date = sdfWithDash.parse(dob);
            convertedDob = sdfWithSlash.format(date);

        } catch (ParseException e) {
            Logger.debug(getClass(), TAG + " Registration dob format error");
        }
        return convertedDob;
    }

    /**
     * Builds one JSON object per submitted question, in the order of getCustomerQuestions; returns
     * an empty array when there are no questions.
     */
    private JSONArray getRegistrationCustomerQuestionsJson() throws JSONException {

        // Each entry holds the question's id, formId, label and answer
        JSONArray array = new JSONArray();

        if (getCustomerQuestions() != null) {
            Map<String, Object> map;
            int index = 0;
            for (RegistrationQuestion question : getCustomerQuestions()) {
                // date of birth and section headers are not submitted
                if( question.getType().equals( "PARTICIPANT_DATE_OF_BIRTH_QUESTION" ) ||
                        question.getType().equals( "SECTION_HEADER" )) {
                    // These type checks are case-sensitive, unlike the equalsIgnoreCase checks in
                    // generateTestAnswers.
                    continue;
                }

                // skip secondary questions unless answered, then submit them

                if ((!question.isSecondaryQuestion() || (question.getAnswer() != null && !question.getAnswer().isEmpty()))) {
                    map = new HashMap<String, Object>();
                    map.put("id", question.getId());
                    map.put("formId", question.getFormId());
                    map.put("label", question.getLabel());

                    // Multi select answers with several options get a trailing newline '\n'
                    map.put("answer",nullSafeGet(question.getAnswer()));
                    // A comma in the answer is what marks several selected options, and secondary
                    // questions never get the newline, so "Red,Blue" on a primary question is sent
                    // as "Red,Blue\n".
                    if( question.getType().equals( "MULTI_OPTION_QUESTION" ) &&
                            nullSafeGet(question.getAnswer()).contains( "," ) &&
                            !question.isSecondaryQuestion() ) {
                        map.put( "answer", nullSafeGet( question.getAnswer() ) + "\n" );
                    }

                    array.put(index++, new JSONObject(map));
                }
            }
        }

        return array;
    }

    /**
     * Keeps the order of the waivers list and returns an empty array when the list is null.
     */
    private JSONArray getRegistrationWaiversJson() throws JSONException {
        JSONArray array = new JSONArray();

        if (getWaivers() != null) {
            Map<String, Object> map;
            int index = 0;
            for (RegistrationWaiver waiver : getWaivers()) {
                map = new HashMap<String, Object>();
                map.put("id", waiver.getId());
                map.put("name", waiver.getName());
                map.put("is_signed", waiver.isSigned());
                map.put("version", waiver.getVersion());
                map.put("signatory_initials", waiver.getSignatoryInitials());
                array.put(index++, new JSONObject(map));
            }
        }
        return array;
    }
}
