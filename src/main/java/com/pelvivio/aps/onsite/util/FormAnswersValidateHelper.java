/*
 * Validates a filled-in registration form. It walks the view tree, collects every input view with
 * a non-empty tag, and checks each one against the rules its tag encodes. A tag is split on '>'
 * into a label, an optional type such as phone, email, zip, dob or gender, and an optional
 * required marker. Each failing field adds one line naming its label to the caller's
 * StringBuilder, and the result is false if any field failed. The zip pattern is supplied with
 * each call and stored in a field before any field is checked.
 */
package com.pelvivio.aps.onsite.util;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormAnswersValidateHelper {
    /**
     * Shared by all instances and used only to test whether a dob answer parses as yyyy-MM-dd.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public FormAnswersValidateHelper(LinearLayout view){
      rootView = view;
      context = rootView.getContext();
    }

    LinearLayout rootView;
    Context context;

    String zipRegex;

    /**
     * Entries are separated by newlines; each one is the localized prefix, a space, then the
     * field's label.
     */
    private void appendErrorMessage(StringBuilder sb, String prefix) {
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(context.getString(R.string.registration_validation_msg_prefix));
        sb.append(" " + prefix);
    }

    /**
     * Depth-first search. The four input classes are tested before ViewGroup, so a RadioGroup or
     * Spinner is collected as one field rather than searched. A matching view without a tag is
     * skipped and is not searched either.
     */
    private void findAllFormFields (ViewGroup rootView, List<View> views) {
        int childCount = rootView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            if (rootView.getChildAt(index) instanceof EditText
                    || rootView.getChildAt(index) instanceof Spinner
                    || rootView.getChildAt(index) instanceof RadioGroup
                    || rootView.getChildAt(index) instanceof TextView) {
                View v = rootView.getChildAt(index);
                if (v.getTag() != null && !v.getTag().equals("")) {
                    views.add(v);
                }
            } else if (rootView.getChildAt(index) instanceof ViewGroup) {
                findAllFormFields((ViewGroup) rootView.getChildAt(index), views);
            }
        }
    }

    /**
     * Fields typed phone, email or zip must be EditText views, because any other view throws here.
     */
    private Editable getEditTextFormItemText(View form) {
        if (form instanceof EditText) {
            return ((EditText) form).getText();
        } else {
            throw new RuntimeException("Not an edit text control");
        }
    }

    private boolean isValidDate(String inDate) {
        try {
            sdf.parse(inDate);
            return true;
        } catch (ParseException pe) {
            return false;
        }
    }

    /**
     * The required check depends on the control's class. EditText is tested before TextView
     * because it is a subclass, and a Spinner passes while its selected position is not -1. The
     * type checks then AND into that result and run only on non-empty text, so an empty optional
     * field always passes.
     */
    private boolean validateFormItem(String type, View control,
                                                       boolean isRequired) {
        boolean status = true;
        if (isRequired) {
            if (control instanceof EditText) {
                status = getEditTextFormItemText(control).length() > 0 ? true : false;
            } else if (control instanceof Spinner) {
                status = ((Spinner)control).getSelectedItemPosition() >= 0 ? true : false;
            }else if(control instanceof TextView){
                String text = ((TextView)control).getText().toString();
                if(text == null || text.length() == 0){
                    status  = false;
                }else{
                    status = true;
                }
            }
        }

        if (type.equals("phone")) {
            String field = getEditTextFormItemText(control).toString();
            if (field != null && field.length() > 0) {
                PhoneNumberValidator phoneValidator = new PhoneNumberValidator();
                status &= phoneValidator.validate(getEditTextFormItemText(control).toString());
            }
        } else if (type.equals("email")) {
            String field = getEditTextFormItemText(control).toString();
            if (field != null && field.length() > 0) {
                RegexValidator emailValidator = new RegexValidator("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$");
                status &= emailValidator.validate(getEditTextFormItemText(control).toString());
            }
        } else if (type.equals("zip")) {
            String field = getEditTextFormItemText(control).toString();
            if (field != null && field.length() > 0) {
                // An empty zip pattern turns the zip check off; the field must already have been
                // set by validateFormAndGetErrorMessage.
                if (!zipRegex.equals("")) {
                    RegexValidator zipValidator = new RegexValidator(zipRegex);
                    status &= zipValidator.validate(getEditTextFormItemText(control).toString());
                }
            }
        } else if (type.equals("dob")) {
            String field = ((TextView)control).getText().toString();
            if (field != null && field.length() > 0) {
                status &= isValidDate(field);
            }
        } else if (type.equals("gender")) {
            // For gender the required result is replaced: a required group passes only when one of
            // the two known buttons is checked, and an optional group always passes.
            if(isRequired) {
                RadioGroup rdoGrp = (RadioGroup) control;
                status = rdoGrp.getCheckedRadioButtonId() == R.id.radioMale || rdoGrp.getCheckedRadioButtonId()
                        == R.id.radioFemale ?
                        true : false;
            }
        }

        return status;
    }

    public boolean validateFormAndGetErrorMessage(String zipRegex, StringBuilder sb) {
        this.zipRegex = zipRegex;
        boolean isValidForm = true;
        List<View> views = new ArrayList<>();
        findAllFormFields(rootView, views);
        for (View view : views) {
            // tag format: label>type>required, label>type or label>required
            String[] tag = view.getTag().toString().split(">");
            String tagQuestion = "";
            String type = "";
            boolean isRequired = false;
            if (tag.length == 3) {
                isRequired = true;
                type = tag[1];
            } else if (tag.length == 2) {
                if (tag[1].equals("required")) {
                    isRequired = true;
                } else {
                    type = tag[1];
                }
            }
            tagQuestion = tag[0];
            // Checking continues after a failure, so every failing label is reported, not just the
            // first one.
            if (!validateFormItem(type, view, isRequired)) {
                isValidForm = false;
                appendErrorMessage(sb, tagQuestion);
            }
        }
        return isValidForm;
    }
}
