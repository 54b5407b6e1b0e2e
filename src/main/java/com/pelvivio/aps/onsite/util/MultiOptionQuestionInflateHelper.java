package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

import app.log.Logger;

import java.util.List;

/**
 * Inflates a multi-option question. If any option unlocks a secondary question, the question goes
 * into its own container so the child question can be swapped as the selection changes.
 */
public class MultiOptionQuestionInflateHelper extends BaseQuestionInflateHelper {

    private static final String TAG = MultiOptionQuestionInflateHelper.class
            .getSimpleName();
    List<RegistrationQuestion> registrationQuestions;

    /**
     * Class to hold a reference to the parent layout so we can remove secondary questions later.
     * In addition, we need a list of all questions to see if we can find an appropriate secondary question
     */
    class ParentMultiOptionQuestionListener implements AdapterView.OnItemSelectedListener {

        public RegistrationQuestion parentQuestion;
        LinearLayout parentLinearLayout;
        List<RegistrationQuestion> registrationQuestions;

        public ParentMultiOptionQuestionListener(RegistrationQuestion fq, LinearLayout parentLinearLayout, List<RegistrationQuestion> registrationQuestions) {
            this.parentQuestion = fq;
            this.parentLinearLayout = parentLinearLayout;
            this.registrationQuestions = registrationQuestions;
        }

        /**
         * Returns the first secondary question whose first conditional response id equals
         * linkDomainId, or null if none matches. Every secondary question must have at least one
         * conditional response id.
         */
        private RegistrationQuestion getChildQuestion(String linkDomainId) {
            for (RegistrationQuestion question : this.registrationQuestions) {
                if (!question.isSecondaryQuestion()) {
                    continue;
                }

                if (linkDomainId.equals(question.getConditionalMultiOptionResponseIds()[0])) {
                  return question;
                }
            }

            return null;
        }

        /**
         * Views at index 0 and 1 of the container belong to the parent question. A child question
         * starts at this index.
         */
        static final int CHILD_QUESTION_INDEX_MIN_VALUE = 2;

        private void removeExistingChildQuestion() {

            Logger.info(getClass(), TAG + " removeExistingChildQuestion: Child question count " + parentLinearLayout.getChildCount());
            // Remove existing child question first
            if (parentLinearLayout.getChildCount() >= 3 + 1) {
                parentLinearLayout.removeViewAt(0 + CHILD_QUESTION_INDEX_MIN_VALUE + 1);
                parentLinearLayout.removeViewAt(0 + CHILD_QUESTION_INDEX_MIN_VALUE);
            }
            Logger.info(getClass(), TAG + " removeExistingChildQuestion: Child question count after remove " + parentLinearLayout.getChildCount());
        }

        /**
         * Loop through all the sub questions of parent question and mark the one
         * linked to the selected response as selected, all others as not selected.
         *
         * @param answerId Id of the response selected by the user
         */
        private void setSelectSubQuestionByAnswerId(final String answerId) {

            // A null id leaves every sub-question flag unchanged.
            if (answerId == null) {
                return;
            }

            final String[] linkDomainIds = parentQuestion.getDomainIds();
            for (String linkDomainId : linkDomainIds) {
                final RegistrationQuestion fq = getChildQuestion(linkDomainId);
                if (fq == null) {
                    continue; // check as sub-question may be missing in
                    // registration w.r.t domainId
                }
                // This match ignores case, while getChildQuestion compares case-sensitively.
                if (linkDomainId.equalsIgnoreCase(answerId)) {
                    fq.setSubQuestionSelected(true);
                } else {
                    fq.setSubQuestionSelected(false);
                }
            }
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Logger.info(getClass(), TAG + " onItemSelected Multi option form question selected:" + position);
            // position indexes both getDomainValues and getDomainIds, so the two arrays must be
            // parallel.
            String selectedValue = parentQuestion.getDomainValues()[position];
            updateQuestionAnswer(parentQuestion, selectedValue);

            String answerId = parentQuestion.getDomainIds()[position];
            setSelectSubQuestionByAnswerId(answerId);

            //remove existing child questions
            removeExistingChildQuestion();


            //try to find matching child question and add to layout...
            RegistrationQuestion childQuestion = getChildQuestion(answerId);
            // The old child was removed above, so at most one child question sits below the parent
            // at any time.
            if(childQuestion != null) {
                Logger.info(getClass(), TAG + " Add Secondary: " + childQuestion.getLabel());
                AddQuestionToLayout(childQuestion, parentLinearLayout);
            }

            Logger.info(getClass(), TAG + " Child question count after add: " + parentLinearLayout.getChildCount());

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clears only the answer. Any shown child question and the sub-question flags are left
            // as they are.
            parentQuestion.setAnswer("");
        }
    }

    /**
     * The factory returns null for unknown types, in which case nothing is added.
     */
    private void AddQuestionToLayout(RegistrationQuestion question, LinearLayout linearLayout) {
        BaseQuestionInflateHelper helper = QuestionInflateHelperFactory.createQuestionInflateHelper(activity, registration, question, linearLayout, changedObserver);
        if(helper != null){
            helper.inflateQuestion();
        }
    }

    class MultiOptionQuestionListener implements
            AdapterView.OnItemSelectedListener {

        public RegistrationQuestion fq;
        public MultiOptionQuestionListener(RegistrationQuestion fq) {
            this.fq = fq;
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.info(getClass(), TAG + " Multi option form question selected:" + position);
            String selectedValue = fq.getDomainValues()[position];
            updateQuestionAnswer(fq, selectedValue);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            fq.setAnswer("");
        }
    }

    /***
     * This method returns true if there is a secondary question for any of the answer IDs
     *
     * @param question Question instance to examine
     * @return True if the question has a secondary question for responses
     */
    private boolean questionHasSecondaryQuestion(RegistrationQuestion question) {

        // Null or empty ids mean a plain question with no children.
        String[] domainIds = question.getDomainIds();
        if (domainIds == null || domainIds.length == 0)
            return false;

        for (String domainID : domainIds)
        {
            if (itemHasSecondaryQuestion(domainID))
                return true;
        }

        return false;
    }

    private boolean itemHasSecondaryQuestion(String domainID) {
        for (RegistrationQuestion question : registrationQuestions) {
            if(!question.isSecondaryQuestion())
                continue;

            // Same assumption as getChildQuestion: only the first conditional response id is
            // compared.
            String conditionalId = question.getConditionalMultiOptionResponseIds()[0];
            if(domainID.equals(conditionalId)) {
                return true;
            }
        }

        return false;
    }

    private void addMultiOptionFormQuestion(RegistrationQuestion fq, LinearLayout layout) {

        if(!questionHasSecondaryQuestion(fq))
        {
            MultiOptionQuestionListener listener = new MultiOptionQuestionListener(fq);
            addMultiOptionFormQuestion(parentLayout, listener);
        }
        else
        {
            //parent
            addParentMultiOptionQuestion(fq, layout);
        }
    }

    public void addParentMultiOptionQuestion(RegistrationQuestion fq, LinearLayout layout) {

        // A separate vertical container lets child views be removed by index without touching the
        // surrounding layout.
        LinearLayout parentLinearLayout = new LinearLayout(activity.getApplication());
        parentLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // The listener keeps the container so later selections can add and remove child views
        // inside it.
        AdapterView.OnItemSelectedListener parenListener = new ParentMultiOptionQuestionListener(fq, parentLinearLayout, registrationQuestions); // pass reference so I can update the inflated views
        addMultiOptionFormQuestion(parentLinearLayout,parenListener );
        // The container is attached only after the parent question has been inflated into it.
        layout.addView(parentLinearLayout);
    }


    private void addMultiOptionFormQuestion(LinearLayout layout, AdapterView.OnItemSelectedListener listener) {
        // Always inflates this helper's own rq, whichever layout and listener are passed.
        new BaseMultiOptionQuestionInflateHelper(activity, registration, rq, layout, listener, changedObserver).inflateQuestion();
    }


    /**
     * Keeps the list of all customer questions of the registration so secondary questions can be looked up.
     * 
     * @param activity                  The activity context for some of the UI work.
     * @param registration              The registration the question belongs to.
     * @param registrationQuestionItem  The individual question to display (1:1 in terms of controls)
     * @param parentLayout              The parent layout that this question should be added to.
     * @param questionAnswerChangedObserver   The parent observer for when something has changed that parent may want to take action on
     */

    public MultiOptionQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion registrationQuestionItem, LinearLayout parentLayout, QuestionAnswerChangedObserver questionAnswerChangedObserver) {
        super(activity, registration, registrationQuestionItem ,parentLayout, questionAnswerChangedObserver);
        // The question list is captured once and used for every child lookup by both listeners.
        this.registrationQuestions = registration.getCustomerQuestions();
    }



    @Override
    public void inflateQuestion() {
        addMultiOptionFormQuestion(this.rq, parentLayout);
    }
}
