/*
 * Chooses the inflate helper for a registration question from its type string, compared without
 * regard to case. MultiOptionQuestionInflateHelper also calls this factory to add secondary
 * questions under a parent. An unrecognised type yields null, and callers must check for it before
 * calling inflateQuestion.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.widget.LinearLayout;

import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class QuestionInflateHelperFactory {
    public static BaseQuestionInflateHelper createQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion registrationQuestion, LinearLayout parentLayout, BaseQuestionInflateHelper.QuestionAnswerChangedObserver changedObserver) {
        BaseQuestionInflateHelper questionHelper;

        // Because equalsIgnoreCase is used, "name_question" selects the same helper as
        // "NAME_QUESTION"; the participant variants share the helper of the plain type.
        if (registrationQuestion.getType().equalsIgnoreCase("NAME_QUESTION") || registrationQuestion.getType().equalsIgnoreCase("PARTICIPANT_NAME_QUESTION")) {
            questionHelper = new NameQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("ADDRESS_QUESTION") || registrationQuestion.getType().equalsIgnoreCase("PARTICIPANT_ADDRESS_QUESTION")) {
            // The address helper is given registration.getAddress() instead of the whole
            // Registration, unlike every other branch.
            questionHelper = new AddressQuestionsInflateHelper(activity, registration.getAddress(), registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("TELEPHONE_QUESTION")) {
            questionHelper = new PhoneNumberQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("EMAIL_QUESTION") || registrationQuestion.getType().equalsIgnoreCase("PARTICIPANT_EMAIL_QUESTION")) {
            questionHelper = new EmailQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("DATE_TIME_QUESTION") || registrationQuestion.getType().equalsIgnoreCase("PARTICIPANT_DATE_OF_BIRTH_QUESTION")) {
            questionHelper = new DateQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("PARTICIPANT_GENDER_QUESTION") || registrationQuestion.getType().equalsIgnoreCase("GENDER_QUESTION")) {
            questionHelper = new GenderQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("TEXT_QUESTION")) {
            questionHelper = new TextQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("MULTI_OPTION_QUESTION")) {
            // The multi-option helper can come back into this factory for each secondary question
            // it adds, so one question here may inflate several helpers.
            questionHelper = new MultiOptionQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("TSHIRT_QUESTION")) {
            questionHelper = new TShirtQuestionInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else if (registrationQuestion.getType().equalsIgnoreCase("SECTION_HEADER")) {
            questionHelper = new SectionHeaderInflateHelper(activity, registration, registrationQuestion, parentLayout, changedObserver);
            return questionHelper;
        } else {
            // Any other type string returns null instead of a default helper.
            return null;
        }
    }
}
