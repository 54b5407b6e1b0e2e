/*
 * Adds an editable wave field to a registration form. It reuses the text question layout but binds
 * the input to the registration's wave rather than to a question answer. The input is prefilled
 * from the current wave. On each edit, the trimmed text is written back and the observer notified
 * only when it differs from the stored value.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class WaveQuestionInflateHelper extends BaseQuestionInflateHelper {
    public static final String FORM_QUESTION_TAG_GENDER = "gender";

    public WaveQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion rq,
                                       LinearLayout parentLayout, QuestionAnswerChangedObserver changedObserver) {
        super(activity, registration, rq, parentLayout, changedObserver);
    }

    private void addWaveQuestion(LinearLayout parentLayout) {
        LinearLayout textQuestionLayout = (LinearLayout) activity.getLayoutInflater().inflate(
            R.layout.question_text_layout, parentLayout, false);

        // Child 1 of the text question layout is the input; the label child is left as inflated.
        final EditText answer = (EditText) textQuestionLayout.getChildAt(1);

        answer.setHint(R.string.check_in_detail_wave);
        answer.setInputType(InputType.TYPE_CLASS_TEXT);

        // The text is set before the watcher is attached, so prefilling does not count as a
        // change.
        answer.setText(registration.getWave());

        answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String answerStr = answer.getText().toString().trim();
                // Because the trimmed text is compared, edits that only add or remove surrounding
                // spaces, such as turning "A" into "A ", neither store anything nor notify.
                if(!answerStr.equals(WaveQuestionInflateHelper.this.registration.getWave())){
                    WaveQuestionInflateHelper.this.registration.setWave(answerStr);
                    if (WaveQuestionInflateHelper.this.changedObserver != null) {
                        WaveQuestionInflateHelper.this.changedObserver.AnswerChanged();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        parentLayout.addView(textQuestionLayout);
        // A divider follows the field, as it does for text questions.
        addDividerForQuestions(parentLayout);
    }

    @Override
    public void inflateQuestion() {
        addWaveQuestion(parentLayout);
    }
}
