/*
 * Collects card payment details into the payment info of the shared ShoppingCart and, once they
 * pass validation, starts RegistrationProcessingActivity. The name on the card is filled from the
 * billing name or from the first registration, and the number, expiry and CVV come from typing,
 * from the card.io scanner, or from a month picker for the expiry. Three fields link the steps:
 * edited makes Back ask for confirmation, scanned makes the next onResume keep the values just
 * scanned, and expMonth/expYear carry the picker's choice until submitPayment copies it into the
 * cart. Every resume other than the one right after a scan clears the number, expiry and CVV. The
 * window is marked secure.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.util.CreditCardInformationValidator;
import com.pelvivio.aps.onsite.widgets.MonthPicker;
import com.pelvivio.aps.onsite.widgets.MonthPickerDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;

public class PaymentActivity extends BaseActivity
{
  private TextView expirationTextView;
  private EditText nameEditText;
  private EditText cardNumberEditText;
  private EditText cvvEditText;
  private ShoppingCart cart;
  /**
   * expMonth is zero-based like Calendar.MONTH (0 = January), and expYear is four digits. onResume
   * sets year 0 and month -1 (unless a scan just filled them), which submitPayment and the expiry
   * click handler read as "no expiry picked".
   */
  private int expMonth = 0;
  private int expYear = -1;
  /**
   * Set by any typing or by a scan; while it is true, Back asks for confirmation before leaving.
   */
  private boolean edited = false;
  // Set when the scanner has just filled the fields, so the next onResume keeps them.
  private boolean scanned = false;
  private View scanButton;

  /**
   * Keeps the picker's zero-based month and shows it one-based and zero-padded: for example month
   * index 1 is shown as "02" followed by "/" and the four-digit year.
   */
  private MonthPickerDialog.OnDateSetListener dateSetListener = new MonthPickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet (MonthPicker view, int newYear, int newMonth, int dayOfMonth) {
	        expMonth  = newMonth;
	        expYear   = newYear;

	        String monthText = String.format ("%02d", newMonth + 1);
	        String yearText = String.format ("%04d", newYear);
	        expirationTextView.setText (monthText + "/" + yearText);
	    }
	};

  private boolean validateCard()
  {
    // Each failed check adds its own line made of the prefix and the field label, so invalid name
    // and CVV give a two-line message.
    StringBuilder errorMessage = new StringBuilder();
    errorMessage.delete(0, errorMessage.length());
    boolean nameValid, cardNumValid, expirationValid, cvvValid;
    boolean validated = true;
    CreditCardInformationValidator payValid = new CreditCardInformationValidator();

    nameValid = payValid.isCardNameValid(cart.getPaymentInfo().getCcNameOnCard());
    if (!nameValid)
    {
      validated = false;
      errorMessage.append(getString(R.string.registration_validation_msg_prefix));
      errorMessage.append(" " + getString(R.string.payment_name_on_card));
    }
    cardNumValid = payValid.isCardNumberValid(cart.getPaymentInfo().getCcNumber());
    if (!cardNumValid)
    {
      if (errorMessage.length() > 0)
        errorMessage.append("\n");
      errorMessage.append(getString(R.string.registration_validation_msg_prefix));
      errorMessage.append(" " + getString(R.string.payment_card_number));
      validated = false;
    }
    // The validator gets the one-based month and the year as strings, the form in which
    // submitPayment and the scan result store them.
    expirationValid = payValid.isExpirationInfoValid(cart.getPaymentInfo().getCcExpMonth(), cart.getPaymentInfo().getCcExpYear());
    if (!expirationValid)
    {
      if (errorMessage.length() > 0)
        errorMessage.append("\n");
      errorMessage.append(getString(R.string.registration_validation_msg_prefix));
      errorMessage.append(" " + getString(R.string.payment_expiration_date));
      validated = false;
    }
    cvvValid = payValid.isCvvValid(cart.getPaymentInfo().getCcCVV());
    if (!cvvValid)
    {
      if (errorMessage.length() > 0)
        errorMessage.append("\n");
      errorMessage.append(getString(R.string.registration_validation_msg_prefix));
      errorMessage.append(" " + getString(R.string.payment_card_cvv));
      validated = false;
    }
    if (validated == false)
    {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PaymentActivity.this);
      alertBuilder.setTitle(R.string.registration_validation_title);
      alertBuilder.setMessage(errorMessage.toString());
      alertBuilder.setPositiveButton(R.string.dialog_button_ok, null);
      AlertDialog alert = alertBuilder.create();
      alert.show();
    }
    // Returns false after showing the alert; the caller only moves on when it returns true.
    return validated;
  }

  private void submitPayment()
  {
    // Number and CVV are read from the fields at submit time, while the name is already kept in
    // the cart by its text watcher.
    cart.getPaymentInfo().setCcNumber(cardNumberEditText.getText().toString().trim());
    cart.getPaymentInfo().setCcCVV(cvvEditText.getText().toString().trim());
    // The expiry is copied only when the field shows text and a month was picked (not the 0/-1
    // "not picked" pair). Otherwise the cart keeps its earlier value, such as one from a scan.
    if (!expirationTextView.getText().toString().isEmpty() && expYear != 0 && expMonth != -1)
    {

      // Converts the zero-based index to the one-based month: index 0 is stored as "1".
      cart.getPaymentInfo().setCcExpMonth(String.valueOf(expMonth + 1));
      cart.getPaymentInfo().setCcExpYear(String.valueOf(expYear));
    }

    if (validateCard())
    {
      Intent intent = new Intent(PaymentActivity.this, RegistrationProcessingActivity.class);
      startActivity(intent);
    }
  }

  private void setEdited(boolean edited)
  {
    this.edited = edited;
  }

  @Override
  protected void setupHeader()
  {
    super.setupHeader();
    ((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
    ((TextView) findViewById(R.id.header_title)).setText(R.string.payment_title);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 21 is the one the scan button uses; the result is used whenever the scan extra
    // is present, whatever the result code.
    if (requestCode == 21 && data != null && data.hasExtra("io.card.payment.scanResult"))
    {
      CreditCard result = data.getParcelableExtra("io.card.payment.scanResult");
      if (result != null)
      {
        setEdited(true);
        cardNumberEditText.setText(result.cardNumber);
        cart.getPaymentInfo().setCcNumber(result.cardNumber);

        if (result.isExpiryValid())
        {
          // The scanner gives a four-digit year and a one-based month.
          String expYear = String.valueOf(result.expiryYear);
          cart.getPaymentInfo().setCcExpYear(expYear);

          String expMonth = String.valueOf(result.expiryMonth);
          cart.getPaymentInfo().setCcExpMonth(expMonth);
          // Unlike the picker, this text is not zero-padded, so a scanned March shows as "3/"
          // followed by the year.
          expirationTextView.setText(expMonth + "/" + expYear);
          this.expYear = result.expiryYear;
          // Stored zero-based so that a later picker opening or submit treats it the same as a
          // picked month.
          this.expMonth = result.expiryMonth - 1;
        }
        // onActivityResult runs before onResume, so this flag makes the next resume skip clearing
        // the values just scanned.
        scanned = true;
        if (result.cvv != null)
        {
          cart.getPaymentInfo().setCcCVV(result.cvv);
          cvvEditText.setText(result.cvv);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    if (edited)
    {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle(R.string.cancel_confirmation_title);
      alertBuilder.setMessage(R.string.cancel_confirmation_message);
      alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
      alertBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface arg0, int arg1)
        {
          // Clearing the flag before calling onBackPressed again sends the second call to the else
          // branch, which resets the payment info and leaves.
          edited = false;
          onBackPressed();
        }
      });
      AlertDialog alert = alertBuilder.create();
      alert.show();
    }
    else
    {
      // Payment info in the shared cart is reset before leaving, so a later visit starts without
      // these card details.
      cart.resetPaymentInfo();
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE blocks screenshots and hides the screen content in the recent-apps view.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    setContentView(R.layout.payment_view_layout);
    cart = ShoppingCart.getInstance();

      scanButton = findViewById(R.id.paymentViewScanCardButton);
      scanButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View arg0)
        {
          Intent scanIntent = new Intent(PaymentActivity.this, CardIOActivity.class);
          // The scanner reads the expiry but does not require it, does not ask for CVV or postal
          // code, and skips its manual-entry and confirmation screens.
          scanIntent.putExtra("io.card.payment.requireExpiry", false);
          scanIntent.putExtra("io.card.payment.scanExpiry", true);
          scanIntent.putExtra("io.card.payment.requireCVV", false);
          scanIntent.putExtra("io.card.payment.requirePostalCode", false);
          scanIntent.putExtra("io.card.payment.suppressManual", true);
          scanIntent.putExtra("io.card.payment.suppressConfirmation", true);
          scanIntent.putExtra("io.card.payment.hideLogo", true);
          scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);
          startActivityForResult(scanIntent, 21);
        }
      });
    nameEditText = ((EditText) findViewById(R.id.paymentNameOnCardEditText));
    String cardName = cart.getPaymentInfo().getBillingFirstName();
    // A null value, an empty string or the literal text "null" all count as missing and fall back
    // to the first registration's name; this needs the cart to hold at least one registration.
    if (cardName == null || cardName.equals("") || cardName.equalsIgnoreCase("null"))
    {
      cardName = ((Registration) cart.getRegistrations().get(0)).getFirstName();
    }
    String cardLastName = cart.getPaymentInfo().getBillingLastName();
    if (cardLastName == null || cardLastName.equals("") || cardLastName.equalsIgnoreCase("null"))
    {
      cardLastName = ((Registration) cart.getRegistrations().get(0)).getLastName();
    }

    // Each part is trimmed and upper-cased and then joined with one space. The text is set before
    // the watcher below is added, so this fill does not mark the screen as edited.
    String fullName = cardName.trim().toUpperCase() + " " + cardLastName.trim().toUpperCase();
    nameEditText.setText(fullName);
    cart.getPaymentInfo().setCcNameOnCard(fullName);
    cart.getPaymentInfo().setBillingFirstName(cardName);
    cart.getPaymentInfo().setBillingLastName(cardLastName);
    nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      public void onFocusChange(View arg0, boolean arg1)
      {
        // Leaving the field empty when it loses focus turns its hint red.
        if (arg1 == false && nameEditText.getText().length() == 0)
          nameEditText.setHintTextColor(Color.RED);
      }
    });

    nameEditText.addTextChangedListener(new TextWatcher()
    {
      public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
      {
        setEdited(true);
        // The typed name is stored whole as the billing first name and the last name is emptied,
        // because one field cannot be split reliably.
        cart.getPaymentInfo().setCcNameOnCard(s.toString().trim());
        cart.getPaymentInfo().setBillingFirstName(s.toString().trim());
        cart.getPaymentInfo().setBillingLastName("");
      }

      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
      {
      }

      public void afterTextChanged(Editable arg0)
      {
      }
    });

    cardNumberEditText = ((EditText) findViewById(R.id.paymentCardNumberEditText));
    cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      public void onFocusChange(View arg0, boolean arg1)
      {
        if (arg1 == false && cardNumberEditText.getText().length() == 0)
          cardNumberEditText.setHintTextColor(Color.RED);
      }
    });

    cardNumberEditText.addTextChangedListener(new TextWatcher()
    {
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
      {
        setEdited(true);
      }

      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
      {
      }

      public void afterTextChanged(Editable arg0)
      {
      }
    });

    expirationTextView = (TextView) findViewById(R.id.paymentExpirationDateTextView);
    expirationTextView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Id 1 is the only id onCreateDialog builds a dialog for. As an activity-managed dialog,
        // it is built on the first showDialog and reused after that.
        int id = 1;
        Bundle b = new Bundle();
        // When nothing has been picked, the picker opens on the current year and month; these
        // values are kept even if the dialog is cancelled.
        if (expYear == 0 || expMonth == -1)
        {
          final Calendar now = Calendar.getInstance ();
          expYear  = now.get (Calendar.YEAR);
          expMonth = now.get (Calendar.MONTH);
        }

        showDialog (id, b);
      }
    });

    cvvEditText = ((EditText) findViewById(R.id.paymentCvvEditText));
    cvvEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      public void onFocusChange(View arg0, boolean arg1)
      {
        if (arg1 == false && cvvEditText.getText().length() == 0)
          cvvEditText.setHintTextColor(Color.RED);
      }
    });

    cvvEditText.addTextChangedListener(new TextWatcher()
    {
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
      {
        edited = true;
      }

      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
      {
      }

      public void afterTextChanged(Editable arg0)
      {
      }
    });
    findViewById(R.id.paymentViewContinueButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        submitPayment();
      }
    });
    setupHeader();
  }

  @Override
  protected Dialog onCreateDialog (final int    id) {
	  if (id == 1) {
		  final Calendar        today          = Calendar.getInstance ();
		  final MonthPickerDialog monthPickerDialog = new MonthPickerDialog (
				  		this, this.dateSetListener,
				  		this.expYear, this.expMonth,
				  		today.get (Calendar.DATE));
		  final MonthPicker     monthPicker    = monthPickerDialog.getMonthPicker ();

		  // Months before the current date cannot be picked.
		  monthPicker.setMinDate (today.getTimeInMillis ());

		  final Calendar maxDate = Calendar.getInstance ();
		  maxDate.add (Calendar.YEAR, 11);
		  // With the picker opened on the current month, this gives December eleven years ahead.
		  // For example, month index 3 adds 11 years and then 8 months.
		  maxDate.add (Calendar.MONTH, 11 - this.expMonth);

		  monthPicker.setMaxDate (maxDate.getTimeInMillis ());

		  return monthPickerDialog;
	  }

	  return null;
  }

  public void onResume()
  {
    super.onResume();
    // Number, CVV and expiry are emptied on every resume except right after a scan, and the expiry
    // goes back to "not picked". The name field keeps its value.
    if (scanned)
    {
      scanned = false;
      return;
    }
    // Clearing the fields fires the number and CVV watchers, which set edited to true. Saving and
    // restoring it keeps a resume from counting as an edit.
    boolean wasEdited = edited;
    cardNumberEditText.setText("");
    expirationTextView.setText("");
    cvvEditText.setText("");
    edited = wasEdited;
    
    // Resets the expiry to the "not picked" pair that submitPayment and the expiry click handler
    // check.
    expYear  = 0;
    expMonth = -1;
  }
}
