/*
 * Shows a T-shirt choice as a multi-option question and ties the answer to the registration's
 * included products. inflateQuestion hands the question to the shared multi-option helper along
 * with its own listener. When an option is picked, the listener stores the chosen label as the
 * answer. If the question maps labels to product ids, it also swaps the registration's products so
 * that only the picked size's product stays included.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

import app.log.Logger;

import java.util.Map;

public class TShirtQuestionInflateHelper extends BaseQuestionInflateHelper {

    private static final String TAG = "TShirtQuestionInflateHelper";

    public TShirtQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion rq, LinearLayout parentLayout, QuestionAnswerChangedObserver changedObserver) {
        super(activity, registration, rq, parentLayout, changedObserver);
    }

    private void addTShirtFormQuestions(RegistrationQuestion fq, LinearLayout parentLayout) {

        // One listener is built per question, so it edits only the products listed in that
        // question's own map.
        TShirtQuestionListener tShirtQuestionListener = new TShirtQuestionListener(fq);

        BaseMultiOptionQuestionInflateHelper multiOptionQuestionInflateHelper = new BaseMultiOptionQuestionInflateHelper(activity, registration, fq, parentLayout, tShirtQuestionListener, changedObserver);

        multiOptionQuestionInflateHelper.inflateQuestion();
    }

    @Override
    public void inflateQuestion() {
        addTShirtFormQuestions(rq, parentLayout);
    }


    class TShirtQuestionListener implements AdapterView.OnItemSelectedListener {

        public RegistrationQuestion fq;

        public TShirtQuestionListener(RegistrationQuestion fq) {
            this.fq = fq;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.info(getClass(), TAG + " Multi option form question selected:" + position);
            // The spinner position indexes the question's domain values directly, so both must
            // list the options in the same order.
            String productName = fq.getDomainValues()[position];
            updateQuestionAnswer(fq, productName);

            Map<String, Long> productIds = fq.getMobileProducts();
            if(productIds != null) {
                Logger.info(getClass(), TAG + " Multi option for product:");
                Map<Long,Integer> includedProducts = registration.getIncludedProducts();

                // Remove any previous conflicting product
                for (String mobileProductName : productIds.keySet()) {
                    Long conflictingProdId = productIds.get(mobileProductName);
                    if (includedProducts.containsKey(conflictingProdId)) {
                        includedProducts.remove(conflictingProdId);
                    }
                }
                Logger.info(getClass(), TAG + " Multi option product name:" + productName);
                // Add resolved product
                if (productIds.containsKey(productName)) {
                    Long productId = productIds.get(productName);
                    includedProducts.put(productId, 1);
                    Logger.info(getClass(), TAG + " Multi option product added:"+productName+"id: "+productId.toString());
                }
                registration.setIncludedProducts(includedProducts);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clears the answer but leaves the included products as they are.
            fq.setAnswer("");
        }
    }


}
