/*
 * Shows the label and answer of each customer question on the registration that the check-in
 * manager holds for check-in. onCreate reads the registration, takes its question list and sorts
 * it once by label. Each onResume rebuilds one two-line cell per question, or shows an
 * empty-result alert when there are none. The header shows the registration's category, or the
 * registrant's full name when the category is empty. Only failures of request 1015 are handled
 * here; all other results go to the base activity.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

import app.log.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuestionsAndAnswersActivity extends BaseActivity
{
  private Registration registration;
  List<RegistrationQuestion> questions;

  private void populateQuestions()
  {
    LinearLayout layout = (LinearLayout) findViewById(R.id.questionInfoViewLinearLayout);
    // Old cells are removed first, so repeated resumes do not add duplicate rows.
    layout.removeAllViews();
    for (RegistrationQuestion question : questions)
    {
      TextView questionTitle;
      TextView questionAnswer;
      String temp;
      LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(R.layout.v3_list_double_line_cell_question_answer, null);
      questionTitle = (TextView) cell.findViewById(R.id.list_item_double_line_second_line_text);
      // The answer goes in the first-line text and the label in the second-line text, so each
      // answer appears above its question.
      questionAnswer = (TextView) cell.findViewById(R.id.list_item_double_line_first_line_text);
      questionTitle.setText(question.getLabel());

      temp = question.getAnswer();


      questionAnswer.setText(temp);
      layout.addView(cell);
    }
  }

  @Override
  protected void setupHeader()
  {
    super.setupHeader();
    // An empty category makes the header fall back to the full name joined with a space.
    if (!registration.getCategory().isEmpty())
      ((TextView) findViewById(R.id.header_context_title)).setText(registration.getCategory().toUpperCase());
    else
      ((TextView) findViewById(R.id.header_context_title)).setText(registration.getRegistrationFullName(" "));
    ((TextView) findViewById(R.id.header_title)).setText(R.string.question_answer_title);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.question_answer_view_layout);

    registration = getCheckInManager().getRegistrationForCheckIn();

    if (registration == null)
    {
      Logger.debug(getClass(), "missing essential param: reg or regId");
      handleMissingParam();
    }
    // The list is sorted in place, so the order set here is the one populateQuestions uses on
    // every resume.
    questions = registration.getCustomerQuestionsOnlyLabelAnswer();


    // Sorted once here by label. Questions with empty labels are placed after all others.
    Collections.sort(questions, new Comparator<RegistrationQuestion>()
    {
      public int compare(RegistrationQuestion first, RegistrationQuestion second)
      {
        boolean firstEmpty = TextUtils.isEmpty(first.getLabel());
        boolean secondEmpty = TextUtils.isEmpty(second.getLabel());
        if (firstEmpty || secondEmpty)
        {
          // When either label is empty, an empty label counts as greater. For example, an empty
          // first label against a non-empty second gives 1 - 0 = 1, and two empty labels give 0.
          return (firstEmpty ? 1 : 0) - (secondEmpty ? 1 : 0);
        }
        else
        {
          // String.compareTo is case-sensitive, so labels starting with capitals sort before
          // lower-case ones: "Zip" comes before "age".
          return first.getLabel().compareTo(second.getLabel());
        }
      }
    });
    setupHeader();
  }


  @Override
  protected void onResume()
  {
    super.onResume();
    // The empty-result alert appears on every resume while the list is empty, and no cells are
    // built.
    if (questions.size() == 0)
    {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setMessage(R.string.question_answer_search_empty_result_team);
      alertBuilder.setPositiveButton(R.string.dialog_button_ok, null);
      AlertDialog alert = alertBuilder.create();
      alert.show();
      return;
    }
    else
    {
      populateQuestions();
    }
  }

  public void requestFailed(int reason, int requestCode)
  {
    // For request 1015 an alert is shown and the progress dialog dismissed, but the screen stays
    // open. Every other failure goes to the base handler.
    if (requestCode == 1015)
    {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setMessage("server issue").setPositiveButton(R.string.dialog_button_ok, null);
      AlertDialog alert = alertBuilder.create();
      alert.show();
      dismissProgressDialog();
      return;
    }
    else
    {
      super.requestFailed(reason, requestCode);
    }
  }

  public void requestSucceeded(int requestCode)
  {
    // No request result changes this screen, so success is handled by the base activity alone.
    super.requestSucceeded(requestCode);

  }
}
