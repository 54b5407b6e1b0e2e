/*
 * Parses a registration-details JSON string into the shared CheckInModel passed to the
 * constructor. It builds the Registration and keeps the raw JSON, then reads the answered
 * questions and merges them into the sub-event's question list. When the registration reports
 * addons it loads and sorts them, and it trims the on-site waiver list to waivers not yet signed.
 * Results are written into the model's fields rather than returned, so callers read them from the
 * model afterwards. parseRegistrationDetails is synchronized on this parser, so two parses through
 * the same instance cannot interleave their writes.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckInRegistrationDetailsParser {
    /* Sorts addons by name; null addons come first. */
    class AddonNameComparator implements Comparator<PurchasedAddon> {
        AddonNameComparator() {
        }

        @Override // java.util.Comparator
        public int compare(PurchasedAddon _this, PurchasedAddon _that) {
            // Null addons sort before non-null ones, and two nulls compare equal.
            if (_this == null || _that == null) {
                if (_this == null && _that == null) {
                    return 0;
                }
                if (_this == null) {
                    return -1;
                }
                return 1;
            } else if (_this.getName() == null || _that.getName() == null) {
                // Each side maps to 0 for a null name and 1 otherwise, so a null name sorts first:
                // a null name against a real name gives 0 - 1 = -1, and two null names give 0.
                return (_this.getName() == null ? 0 : 1) - (_that.getName() == null ? 0 : 1);
            } else {
                return _this.getName().compareTo(_that.getName());
            }
        }
    }

    private CheckInModel checkInModel;

    CheckInRegistrationDetailsParser(CheckInModel checkInModel) {
        this.checkInModel = checkInModel;
    }

    private boolean parseDetailRegistrationPurchasedAddons(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The list is replaced before the array is read, so if "purchasedAddons" is missing
            // the model holds an empty list and the method returns false.
            this.checkInModel.regForCheckInPurchasedAddons = new ArrayList();
            JSONArray addons = jsonObject.getJSONArray("purchasedAddons");
            for (int i = 0; i < addons.length(); i++) {
                JSONObject addon = addons.getJSONObject(i);
                PurchasedAddon purchasedAddon = new PurchasedAddon(addon);
                // The URL is looked up from the current event's local data by "imageId" only when
                // the addon has no thumbnail URL and its "imageId" is present, non-empty and not
                // the text "null".
                if ((purchasedAddon.getImageThumbnailUrl() == null || "".equals(purchasedAddon.getImageThumbnailUrl())) && addon.has("imageId") && addon.getString("imageId") != null && !"".equals(addon.getString("imageId")) && !"null".equalsIgnoreCase(addon.getString("imageId"))) {
                    purchasedAddon.setImageThumbnailUrl(this.checkInModel.getLocalDataManager().getFromCurrentEventLocal(addon.getString("imageId")));
                }
                this.checkInModel.regForCheckInPurchasedAddons.add(purchasedAddon);
            }
            // Sorting happens once after all addons are added, giving name order with null names
            // first.
            Collections.sort(this.checkInModel.regForCheckInPurchasedAddons, new AddonNameComparator());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean parseDetailRegistrationQuestionsAndAnswers(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // As with addons, the list is reset first, so a missing "questions" array leaves it
            // empty and the method returns false.
            this.checkInModel.regForCheckInQuestionsAndAnswers = new ArrayList();
            JSONArray questions = jsonObject.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                this.checkInModel.regForCheckInQuestionsAndAnswers.add(new RegistrationQuestion(questions.getJSONObject(i)));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns false only when the JSON or the Registration cannot be built; the boolean results of
     * the two helper parsers are ignored, and the method still returns true.
     */
    synchronized boolean parseRegistrationDetails(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            this.checkInModel.registrationForCheckIn = new Registration(jsonObject);
            this.checkInModel.registrationForCheckInJson = data;
        } catch (JSONException e) {
            Logger.debug(getClass(), "get Registration details error " + e.getMessage());
            return false;
        }
        // If this fails, regForCheckInQuestionsAndAnswers is empty, so no answers are copied
        // below.
        parseDetailRegistrationQuestionsAndAnswers(data);
        // These question templates come from the registration's category and price type; the list
        // is edited in place and becomes the customer questions.
        List<RegistrationQuestion> registrationQuestions = this.checkInModel.getEventModel().getRegistrationQuestionsForSubEvent(this.checkInModel.registrationForCheckIn.getCategory(), this.checkInModel.registrationForCheckIn.getPriceType());
        // The loop walks backwards so that removing the current element does not shift the indices
        // still to be visited.
        for (int i = registrationQuestions.size() - 1; i >= 0; i--) {
            RegistrationQuestion question = registrationQuestions.get(i);
            if (question.getType().equals("TSHIRT_QUESTION")) {
                registrationQuestions.remove(question);
            } else {
                // The answer is copied from the first answered question whose label equals this
                // one's; later matches are ignored.
                Iterator it = this.checkInModel.regForCheckInQuestionsAndAnswers.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    RegistrationQuestion answeredQuestion = (RegistrationQuestion) it.next();
                    if (answeredQuestion.getLabel().equals(question.getLabel())) {
                        question.setAnswer(answeredQuestion.getAnswer());
                        break;
                    }
                }
                // A date-of-birth question whose answer is still empty after matching falls back
                // to the registration's date-of-birth string.
                if (question.getType().equals("PARTICIPANT_DATE_OF_BIRTH_QUESTION") && question.getAnswer().equals("")) {
                    question.setAnswer(this.checkInModel.registrationForCheckIn.getDobString());
                }
            }
        }
        this.checkInModel.registrationForCheckIn.setCustomerQuestions(registrationQuestions);
        this.checkInModel.registrationForCheckIn.setCustomerQuestionsOnlyLabelAnswer(this.checkInModel.regForCheckInQuestionsAndAnswers);
        if (this.checkInModel.registrationForCheckIn.hasPurchasedAddons()) {
            parseDetailRegistrationPurchasedAddons(data);
        }
        long priceCategoryId = this.checkInModel.registrationForCheckIn.getPriceCategoryId();
        // A price category id of 0 falls back to the sub-event id for the waiver lookup.
        if (0 == priceCategoryId) {
            priceCategoryId = this.checkInModel.registrationForCheckIn.getSubEvent().getId();
        }
        Map<Long, Integer> allProducts = this.checkInModel.registrationForCheckIn.getAddonProducts();
        Map<Long, Integer> includedProducts = this.checkInModel.registrationForCheckIn.getIncludedProducts();
        // For a product id present in both maps, the included quantity replaces the addon
        // quantity.
        if (!includedProducts.isEmpty()) {
            allProducts.putAll(includedProducts);
        }
        List<RegistrationWaiver> waivers = this.checkInModel.registrationForCheckIn.getWaivers();
        List<RegistrationWaiver> onSiteWaivers = this.checkInModel.getEventModel().getRegistrationWaivers(String.valueOf(priceCategoryId), allProducts, true);
        // Signed waivers are removed from the on-site list. For example, if the registration holds
        // waiver 5 (signed) and waiver 7 (unsigned), an on-site list of [5, 7, 9] becomes [7, 9].
        if (waivers != null && !waivers.isEmpty()) {
            Map<Long, RegistrationWaiver> idToWaivers = new HashMap<>();
            for (RegistrationWaiver waiver : waivers) {
                idToWaivers.put(waiver.getId(), waiver);
            }
            int i2 = onSiteWaivers.size() - 1;
            // The loop runs backwards so that remove(i2) does not skip elements.
            while (i2 >= 0) {
                RegistrationWaiver waiver2 = idToWaivers.get(onSiteWaivers.get(i2).getId());
                if (waiver2 == null || !waiver2.isSigned()) {
                    i2--;
                } else {
                    onSiteWaivers.remove(i2);
                    i2--;
                }
            }
        }
        // The registration's waivers are replaced by the remaining on-site waivers, and this also
        // happens when it had none of its own.
        this.checkInModel.registrationForCheckIn.setWaivers(onSiteWaivers);
        return true;
    }
}
