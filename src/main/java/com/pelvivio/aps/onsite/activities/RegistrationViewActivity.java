/*
 * Shows a registration's questions by inflating each one into the registrant layout through a
 * helper factory, and validates the answers using the zip regex of the registration's address.
 * Every resume clears the layout and rebuilds it from questions, so registration and questions
 * must be set before onResume. Skipped types, secondary questions and any address question after
 * the first are left out. Edits to inflated answers set answerChanged through the shared observer.
 */
package com.pelvivio.aps.onsite.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.util.BaseQuestionInflateHelper;
import com.pelvivio.aps.onsite.util.FormAnswersValidateHelper;
import com.pelvivio.aps.onsite.util.QuestionInflateHelperFactory;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class RegistrationViewActivity extends OnSiteBaseActivity {

  private static final String TAG = RegistrationViewActivity.class.getSimpleName();
  Registration registration;
  List<RegistrationQuestion> questions;

  boolean answerChanged = false;

  // types of questions to skip in inflateQuestions()
  List<String> skippedTypes = new ArrayList<String>();

  /**
   * Passed to every inflate helper; any answer edit sets answerChanged to true, and nothing in
   * this class sets it back.
   */
  BaseQuestionInflateHelper.QuestionAnswerChangedObserver answerChangedObserver =
      new BaseQuestionInflateHelper.QuestionAnswerChangedObserver() {

    @Override
    public void AnswerChanged() {
      setAnswerChanged(true);
    }

  };

  // a flag to indicate if registrant's address is already shown
  // there is only one address question per registrant
  private boolean addressQuestionShown = false;

  private void inflateQuestion(RegistrationQuestion question, LinearLayout questionLayout) {
    BaseQuestionInflateHelper inflateHelper =
        QuestionInflateHelperFactory.createQuestionInflateHelper(this, registration, question,
            questionLayout, answerChangedObserver);
    // A null helper means nothing is inflated for that question.
    if (inflateHelper != null) inflateHelper.inflateQuestion();
  }

  private void setAnswerChanged(boolean changed) {
    answerChanged = changed;
  }

  @Override
  protected void setupHeader() {
    super.setupHeader();
    findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
    // Uses the sub-event name and type when a name exists, otherwise the category and price type
    // when the category is non-empty; otherwise the context title texts are left unchanged.
    // getSubEvent and getCategory must not be null.
    if (registration.getSubEvent().getName() != null) {
      ((TextView) findViewById(R.id.header_context_title)).setText(registration.getSubEvent()
          .getName().toUpperCase());
      ((TextView) findViewById(R.id.header_context_sub_title)).setText(registration.getSubEvent()
          .getType().toUpperCase());
    } else if (!registration.getCategory().equals("")) {
      ((TextView) findViewById(R.id.header_context_title)).setText(registration.getCategory()
          .toUpperCase());
      ((TextView) findViewById(R.id.header_context_sub_title)).setText(registration.getPriceType()
          .toUpperCase());
    }
    ((TextView) findViewById(R.id.header_title))
        .setText(R.string.registration_title);
  }

  void addSkippedType(String type) {
    this.skippedTypes.add(type);
  }

  void inflateQuestions() {
    if (questions == null) return;

    LinearLayout questionLayout =
        (LinearLayout) findViewById(R.id.registrationViewRegistrantLinearLayout);

    // Clearing first keeps repeated resumes from stacking duplicate question views.
    questionLayout.removeAllViews();

    Logger.info(getClass(),TAG + " formQuestions count: " + questions.size());
    for (RegistrationQuestion question : questions) {
      // Skipped types and secondary questions are never inflated at the top level.
      if (skippedTypes.contains(question.getType())) continue;
      if (question.isSecondaryQuestion()) continue;

      // only allow one address question per registrant
      if (question.getType().equalsIgnoreCase("ADDRESS_QUESTION")
          || question.getType().equalsIgnoreCase("PARTICIPANT_ADDRESS_QUESTION")) {
        // Matching is case-insensitive across both address types. For ADDRESS_QUESTION followed by
        // PARTICIPANT_ADDRESS_QUESTION, the first is shown and the second is skipped.
        if (addressQuestionShown) {
          Logger.info(getClass(),TAG + " skip an address question: " + question.getLabel());
          continue;
        }
        addressQuestionShown = true;
      }

      inflateQuestion(question, questionLayout);
    }
  }

  boolean validateForm(StringBuilder error) {
    LinearLayout mRegistrantLayout =
        (LinearLayout) findViewById(R.id.registrationViewRegistrantLinearLayout);
    FormAnswersValidateHelper validateHelper = new FormAnswersValidateHelper(mRegistrantLayout);
    // Validates the views currently in the registrant layout, so questions must be inflated first;
    // error text is written into the caller's builder.
    return validateHelper.validateFormAndGetErrorMessage(
        registration.getAddress().getZipValidateRegex(), error);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The flag outlives a pause, so it is reset before rebuilding, or no address question would
    // appear after the first resume.
    addressQuestionShown = false;
    inflateQuestions();
  }
}
