/*
 * Shows the registrations held in the shared ShoppingCart, fetches their prices and lets the user
 * apply a coupon, choose cash or credit card, and check out. onResume reloads the cart, rebuilds
 * one RegistrationProductAdapter per registration and starts an asynchronous price request tagged
 * MSG_GET_PRICE. The add, checkout and coupon controls stay disabled until requestSucceeded or
 * requestFailed answers that request. On success each adapter gets its own clone of the price
 * data, updatePriceDisplay redraws the totals and surcharge rows, and the prices are stored back
 * in the cart. Checkout then opens either the payment screen or the processing screen, depending
 * on payment type and total.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.PaymentInfo;
import com.pelvivio.aps.onsite.data.PriceInformation;
import com.pelvivio.aps.onsite.data.ProductInformation;
import com.pelvivio.aps.onsite.data.ProductPriceInformation;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationAddon;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.data.SubEvent;
import com.pelvivio.aps.onsite.data.SurchargeInformation;

import app.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public class RegistrationCartActivity extends OnSiteBaseActivity {
  // Message id passed to getPriceInformationAsync; requestSucceeded and requestFailed compare
  // against it to pick out the price response from the base class's other requests.
  static final int MSG_GET_PRICE = 1007;
  // UI controls
  private TextView checkoutButton;
  private View addRegistrationButton;
  private TextView subTotalView;
  private TextView processingFeeView;
  private TextView discountView;
  private TextView totalView;
  private EditText couponEditText;
  private RadioGroup paymentTypeGroup;
  // Data model
  private PriceInformation priceInformation;
  private ShoppingCart cart;
  // Surcharge rows inserted into the pricing container, tracked so that removeSurchargeViews can
  // take them out again before each redraw.
  private ArrayList<View> surchargeViews;
  // One adapter per registration row, rebuilt by refreshRegistrationRows; requestSucceeded walks
  // this list to push new prices into every row.
  private List<RegistrationProductAdapter> registrationAdapters;
  private String currencySymbol;

  @Override
  protected void showProgressDialog(boolean fromOffline) {
    // Skips the dialog once the activity is closing, since showing a dialog on a finishing
    // activity can fail.
    if (isFinishing()) {
      return;
    }
    // A dialog is built and shown only when none is held yet; the cancel listener does nothing, so
    // cancelling only closes the dialog and leaves the pending request running.
    if (progressDialog == null) {
      progressDialog = OnSiteApplication.getInstance().createLoadingDialog(this, this.getResources()
          .getString(R.string.dialog_loading_msg), new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
      });
      progressDialog.show();
    }
  }

  @Override
  protected void setupHeader() {
    super.setupHeader();
    // Showing the event name
    TextView text = (TextView) findViewById(R.id.header_context_title);
    text.setText(selectedEvent.getName().toUpperCase());
    text = (TextView) findViewById(R.id.header_title);
    text.setText(R.string.cart_title);
  }

  @Override
  public void onBackPressed() {
    // Leaving the cart asks for confirmation first, because confirming throws away every
    // registration in the cart.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.cart_cancel_registration_title);
    builder.setMessage(R.string.cart_cancel_registration_message);
    builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        cart.clearRegistrations();
        Intent intent;
        // Kiosk mode, detected by a kiosk password, returns to the kiosk home screen; otherwise
        // the user goes back to the event home screen.
        if (((OnSiteApplication) getApplication()).hasKioskPassword() == false) {
          intent = new Intent(RegistrationCartActivity.this, EventHomeActivity.class);
        } else {
          intent = new Intent(RegistrationCartActivity.this, KioskHomeActivity.class);
        }

        // CLEAR_TOP removes the cart and anything above the target screen from the back stack, so
        // Back cannot return to the emptied cart.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });
    builder.setNegativeButton(R.string.dialog_button_cancel, null);
    builder.create().show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cart_layout);
    addRegistrationButton = findViewById(R.id.cartViewAddRegButton);
    addRegistrationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // CLEAR_TOP brings back an existing sub-event list instead of stacking a new one; the cart
        // itself is kept, so the new registration is added to it.
        Intent intent = new Intent(RegistrationCartActivity.this, SubEventListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    });

    checkoutButton = (TextView) findViewById(R.id.cartViewCheckoutButton);
    checkoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The current prices are written to the cart again before leaving, so the next screen
        // reads the same figures that are shown here.
        cart.setPriceInformation(priceInformation);
        int paymentType = paymentTypeGroup.getCheckedRadioButtonId();
        PaymentInfo paymentInfo = cart.getPaymentInfo();
        // Payment type 0 means cash and 1 means credit card, the same codes updatePriceDisplay
        // uses; any button other than cash counts as credit.
        if (R.id.radioCash == paymentType) {
          paymentInfo.setPaymentType(0);
        } else {
          paymentInfo.setPaymentType(1);
        }

        // This zero test uses the base price, fees and surcharges. It ignores the discount,
        // unlike the total shown by updatePriceDisplay. A zero base, fee and surcharge total
        // skips the payment screen even when credit card is chosen.
        double total = priceInformation.getBasePrice() + priceInformation.getTotalFees()
            + priceInformation.getSurchargeTotal();
        if (paymentInfo.getPaymentType() == 1 && total != 0) {
          Intent intent = new Intent(RegistrationCartActivity.this, PaymentActivity.class);
          startActivity(intent);
        } else {
          Intent intent = new Intent(RegistrationCartActivity.this, RegistrationProcessingActivity.class);
          startActivity(intent);
        }
      }
    });

    paymentTypeGroup = (RadioGroup) findViewById(R.id.radioGroupPaymentType);
    paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Before the first price response there is nothing to redraw, so any change snaps back to
        // the second button. Re-checking a button that is already checked fires no further change,
        // so this does not loop.
        if (priceInformation == null) {
          RadioButton button = (RadioButton) group.getChildAt(1);
          // radio button should always be checked
          button.setChecked(true);
        } else {
          if (checkedId == R.id.radioCash) {
            updatePriceDisplay(0);
          } else {
            updatePriceDisplay(1);
          }
        }

      }
    });

    subTotalView = (TextView) findViewById(R.id.cartViewSubTotalTextView);
    processingFeeView = (TextView) findViewById(R.id.cartViewProcessingFeeTextView);
    discountView = (TextView) findViewById(R.id.cartViewDiscountTextView);
    totalView = (TextView) findViewById(R.id.cartViewTotalTextView);

    // Each amount view is re-fitted after every layout pass, because its text changes after prices
    // arrive. The width check skips passes made before the view has been measured.
    subTotalView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (subTotalView.getWidth() > 0) {
              subTotalView.setTextSize(calculateTextSize(subTotalView.getText()
                  .toString(), subTotalView.getWidth()));
            }
          }
        });

    processingFeeView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (processingFeeView.getWidth() > 0) {
              processingFeeView.setTextSize(calculateTextSize(processingFeeView
                  .getText().toString(), processingFeeView.getWidth()));
            }
          }
        });

    discountView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (discountView.getWidth() > 0) {
              discountView.setTextSize(calculateTextSize(
                  discountView.getText().toString(), discountView.getWidth()));
            }
          }
        });

    totalView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (totalView.getWidth() > 0) {
              totalView.setTextSize(calculateTextSize(
                  totalView.getText().toString(), totalView.getWidth()));
            }
          }
        });

    couponEditText = (EditText) findViewById(R.id.cartViewCouponEditText);

    // The Done action on the soft keyboard and a hardware Enter key both submit the coupon.
    couponEditText
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              applyCoupon();
              return true;
            }
            return false;
          }
        });

    couponEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          // Perform action on key press
          applyCoupon();
          return true;
        }
        return false;
      }
    });

    // The currency symbol comes from the root event and prefixes every amount shown on this
    // screen.
    currencySymbol = getEventModel2().getRootEventCurrency();
    surchargeViews = new ArrayList<View>(3);

    // update the header
    setupHeader();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The cart is a shared singleton and is fetched again on every resume, because other screens
    // (edit, add registration) change it while this one is paused.
    cart = ShoppingCart.getInstance();
    // An empty cart, for example after the last registration was removed elsewhere, closes this
    // screen instead of showing empty totals.
    if (cart.getRegistrations().size() == 0) {
      // the cart is empty
      finish();

      return;
    }
    boolean isKiosk = ((OnSiteApplication)getApplication()).hasKioskPassword();
    EventConfig eventConfig = getConfigModel2().getEventConfig();
    // In kiosk mode, or when the event forbids cash, credit card is forced. The group, both
    // buttons and their clicks are disabled and the group is hidden, so the choice cannot be
    // changed.
    if (isKiosk || !eventConfig.isAllowCashPurchases()) {
      paymentTypeGroup.check(R.id.radioCreditCard);
      paymentTypeGroup.setEnabled(false);
      // for the radio buttons
      paymentTypeGroup.getChildAt(0).setClickable(false);
      paymentTypeGroup.getChildAt(1).setClickable(false);
      paymentTypeGroup.setClickable(false);
      paymentTypeGroup.setVisibility(View.GONE);
    }
    // Rows must be rebuilt before the price request, because requestSucceeded updates the adapters
    // that exist in registrationAdapters when the response arrives.
    refreshRegistrationRows();
    requestPriceInformation();
  }

  @Override
  public void requestFailed(int responseCode, int messageId) {
    if (messageId == MSG_GET_PRICE) {
      if (isFinishing()) {
        return;
      }
      // The dialog is dismissed before any alert, so the loading spinner does not stay on top of
      // the error message.
      dismissProgressDialog();
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // inventory sold out
      if (responseCode == 100001) {
        String details = getString(R.string.inventory_sold_out_msg);
        List<Registration> registrations = cart.getRegistrations();
        // The sold-out message names the registration being worked on if there is one; otherwise
        // it names the first one in the cart, and with neither it keeps the generic text.
        if (cart.getWorkingRegistration() != null) {
          Registration reg = cart.getWorkingRegistration();
          String chosenType = reg.getSubEvent().getName() + " - " + reg.getSubEvent().getType();
          details = String.format(getString(R.string.inventory_category_sold_out), chosenType);
        } else if (registrations != null && !registrations.isEmpty()) {
          Registration reg = registrations.get(0);
          String chosenType = reg.getSubEvent().getName() + " - " + reg.getSubEvent().getType();
          details = String.format(getString(R.string.inventory_category_sold_out), chosenType);
        }

        builder.setTitle(R.string.cart_missing_price_title);
        builder.setMessage(details);
        builder.setPositiveButton(R.string.select_another_registration,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both choices clear the cart and the working registration before leaving, so no
                // sold-out entry is carried over.
                goToSubEventList();
              }

            });
        builder.setNegativeButton(R.string.return_to_the_event_page,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                goToEventHome();
              }

            });
      } else {
        builder.setTitle(R.string.cart_missing_price_title);
        builder.setMessage(R.string.cart_missing_price_message);
        builder.setPositiveButton(R.string.dialog_button_retry,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Retry sends the same request again. Cancel only closes the alert, and the add,
                // checkout and coupon controls stay disabled because requestPriceInformation
                // turned them off.
                requestPriceInformation();

              }
            });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
      }
      builder.create().show();

    } else {
      super.requestFailed(responseCode, messageId);
    }

  }

  @Override
  public void requestSucceeded(int messageId) {
    // The base class handles success first, which may include closing the progress dialog.
    super.requestSucceeded(messageId);
    if (messageId == MSG_GET_PRICE) {
      // get the prices
      priceInformation = getRegistrationModel2().getRegistrationPrices();
      // Each adapter clones the prices it gets, so later changes to priceInformation, such as the
      // coupon field set by applyCoupon, do not reach rows already drawn.
      for (RegistrationProductAdapter adapter : registrationAdapters) {
        adapter.updatePrices(priceInformation);
      }
      // update the total
      int paymentType = paymentTypeGroup.getCheckedRadioButtonId();
      if (R.id.radioCash == paymentType) {
        updatePriceDisplay(0);
      } else {
        updatePriceDisplay(1);
      }
      addRegistrationButton.setEnabled(true);
      checkoutButton.setEnabled(true);
      couponEditText.setEnabled(true);
      // The coupon field is emptied after every successful response, including one that applied a
      // coupon; the result shows in the discount line instead.
      couponEditText.setText("");
      cart.setPriceInformation(priceInformation);
    }
  }
  
  // The scroll is posted so that it runs after the new amounts and surcharge rows have been laid
  // out; scrolling at once would use the old content height.
  private void scrollPriceToBottom() {
    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewPrice);
    scrollView.post(new Runnable() {
        @Override
        public void run() {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    });
  }

  private void addSurcharges(List<SurchargeInformation> surcharges) {
    // We need to consider the fixed children
    final LinearLayout container = (LinearLayout) findViewById(R.id.cartViewPricingContainer);
    // Surcharge rows go right after the first fixed child when there is one, in list order. For
    // example, with surcharges A and B they land at indexes 1 and 2.
    int idx = 0;
    if (container.getChildCount() >= 1) {
      idx = 1; // insert after the first child
    }
    for (SurchargeInformation surcharge : surcharges) {
      LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.v3_cart_surcharge_item_cell, null);
      final TextView text = (TextView) layout.findViewById(R.id.cartViewSurchargeTextView);
      text.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // Once the label has no window token it has left the screen, and the listener
              // removes itself through the container's observer; otherwise it re-fits the text to
              // the current width.
              if (text.getWindowToken() == null) {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              } else if (text.getWidth() > 0) {
                text.setTextSize(calculateTextSize(text.getText()
                    .toString(), text.getWidth()));
              }
            }
          });
      text.setText(currencySymbol + " " + surcharge.getTotalAmount());
      final TextView surchargeNameText = (TextView) layout.findViewById(R.id.cartViewSurchargeNameTextView);
      surchargeNameText.setText(surcharge.getName() + ":");
      surchargeNameText.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              if (surchargeNameText.getWindowToken() == null) {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              } else if (surchargeNameText.getWidth() > 0) {
                surchargeNameText.setTextSize(calculateTextSize(surchargeNameText.getText()
                    .toString(), surchargeNameText.getWidth()));
              }
            }
          });
      container.addView(layout, idx);
      idx++;
      // Each inserted row is remembered so that the next redraw can remove it.
      surchargeViews.add(layout);
    }
  }

  private void goToEventHome() {
    clearCart();
    Intent intent = new Intent();
    intent.setClass(RegistrationCartActivity.this,EventHomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void goToSubEventList() {
    clearCart();
    Intent intent = new Intent();
    intent.setClass(RegistrationCartActivity.this, SubEventListActivity.class);
    // The extra tells the sub-event list to show its choices instead of picking one automatically,
    // so the user can choose another registration type after a sell-out.
    intent.putExtra("EXTRA_NO_AUTO_SELECT", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void clearCart() {
    ShoppingCart.getInstance().clearRegistrations();
    // The working registration is cleared too, so the sold-out registration is not taken up again
    // on the next screen.
    ShoppingCart.getInstance().setWorkingRegistration(null);
  }

  private void addRegistrationRow(final Registration registration, LinearLayout parent) {
    LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.v3_cart_registration_products_layout,
        parent, false);
    TextView customerText = (TextView) layout.findViewById(R.id.registration_name);
    TextView eventText = (TextView) layout.findViewById(R.id.registration_subevent);
    customerText.setText(registration.getRegistrationFullNameFirstNameFirst(" "));
    eventText.setText(registration.getSubEvent().getName());

    // now add a sub list view with pricing information
    ListView lv = (ListView) layout.findViewById(R.id.registrationProductsListView);
    // The row stores the registration's position in the cart; the adapter and the edit screen both
    // use that index to find it.
    final int regIndex = cart.getRegistrations().indexOf(registration);
    RegistrationProductAdapter adapter = new RegistrationProductAdapter(regIndex);
    registrationAdapters.add(adapter);
    lv.setAdapter(adapter);
    // The height is set after the adapter is attached so that the content can be measured; the
    // list sits inside a scroll view and is sized to show all its rows.
    BaseOnSiteActivity.setListViewHeightToContent(lv);
    parent.addView(layout);

    TextView editButton = (TextView) layout.findViewById(R.id.registration_edit_button);
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(RegistrationCartActivity.this, RegistrationEditActivity.class);
        i.putExtra("EXTRA_REGISTRATION_INDEX", regIndex);
        // BROUGHT_TO_FRONT reuses an edit screen already in the task instead of starting a second
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
      }
    });
  }

  private void refreshRegistrationRows() {
    LinearLayout container = (LinearLayout) findViewById(R.id.cartViewProductsLinearLayout);
    // All rows and adapters are discarded and rebuilt from the cart, so edits made on other
    // screens show up after resume.
    container.removeAllViews();

    if (registrationAdapters == null) {
      registrationAdapters = new ArrayList<RegistrationProductAdapter>();
    } else {
      registrationAdapters.clear();
    }

    Logger.info(getClass(), "registration count: " + cart.getRegistrations().size());
    for (Registration reg : cart.getRegistrations()) {
      addRegistrationRow(reg, container);
    }

    ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
    // After a rebuild the list goes back to the top.
    sv.smoothScrollTo(0, 0);
  }

  private void applyCoupon() {
    String couponCode = couponEditText.getText().toString().trim();
    // A blank or whitespace-only code does nothing. Otherwise the code is set on the current
    // prices just before the asynchronous request is started and is reset to empty as soon as the
    // start call returns.
    if (couponCode.length() > 0) {
      priceInformation.setCouponToApply(couponCode);
      requestPriceInformation();
      priceInformation.setCouponToApply("");
    }

  }

  private void removeSurchargeViews() {
    LinearLayout container = (LinearLayout) findViewById(R.id.cartViewPricingContainer);
    // Only rows added by addSurcharges are removed; the fixed children of the pricing container
    // stay.
    for (View v : surchargeViews) {
      container.removeView(v);
    }
    surchargeViews.clear();
  }

  private void requestPriceInformation() {
    // These controls stay off while a request is pending, so the user cannot check out, add or
    // apply a coupon against prices that are out of date.
    addRegistrationButton.setEnabled(false);
    checkoutButton.setEnabled(false);
    couponEditText.setEnabled(false);
    getRegistrationModel2().getPriceInformationAsync(this, MSG_GET_PRICE);
  }

  // The size starts at 14 and drops by 1 until the text, measured at that size and scaled by
  // screen density, fits in four fifths of the width, with a floor of 8. The limit uses integer
  // division: a width of 300 gives 240, and a width of 301 gives 1204 / 5 = 240.
  private float calculateTextSize(String text, int parentWidth) {
    Paint myPaint = new Paint();
    float textSize = 14.0f;
    float scaleFactor = getResources().getDisplayMetrics().density;
    myPaint.setTextSize(textSize);
    float textWidth = myPaint.measureText(text) * scaleFactor;
    float maxWidth = 4 * parentWidth / 5;
    while (textSize > 8.0f && textWidth > maxWidth) {
      textSize = textSize - 1;
      // Reaching 8 stops the loop without measuring again, so a text that is still too wide at 8
      // keeps size 8.
      if (textSize <= 8.0f) {
        textSize = 8.0f;
        break;
      }
      myPaint.setTextSize(textSize);
      textWidth = myPaint.measureText(text) * scaleFactor;

    }
    return textSize;
  }
  

  // paymentType: 0 = cash, 1 = credit card
  private void updatePriceDisplay(int paymentType) {
    // The discount line appears only for a positive discount and shows it with a leading minus; at
    // zero or below it is hidden.
    if (priceInformation.getTotalDiscount() > 0.0d) {
      findViewById(R.id.cartViewDiscountGroup).setVisibility(View.VISIBLE);
      String amountString = currencySymbol + " -" + String.format(Locale.US, "%.2f", priceInformation.getTotalDiscount());
      discountView.setText(amountString);
    } else {
      findViewById(R.id.cartViewDiscountGroup).setVisibility(View.GONE);
    }
    // Old surcharge rows are removed before new ones are added, so repeated responses or
    // payment-type switches do not stack duplicate rows.
    removeSurchargeViews();
    if (priceInformation.getSurcharges() != null && !priceInformation.getSurcharges().isEmpty()) {
      addSurcharges(priceInformation.getSurcharges());
    }

    String priceString = currencySymbol + " " + String.format(Locale.US, "%.2f", priceInformation.getBasePrice());
    subTotalView.setText(priceString); // sub total
    String totalString = "";
    String feeString = "";
    // Cash drops the processing fee and shows 0.00 for it. Example: base 50, surcharges 5 and
    // discount 10 give 45.00.
    if (paymentType == 0) {
      double merchandiseTotal = priceInformation.getBasePrice() + priceInformation.getSurchargeTotal() -
          priceInformation.getTotalDiscount();
      feeString = currencySymbol + " " + String.format(Locale.US, "%.2f", (float) 0);
      totalString = currencySymbol + " " + String.format(Locale.US, "%.2f", merchandiseTotal);
    } else {
      // Credit adds the processing fee to the cash figure. With the same example plus fees of 2,
      // the total is 47.00.
      double total = priceInformation.getBasePrice() + priceInformation.getTotalFees()
          + priceInformation.getSurchargeTotal() - priceInformation.getTotalDiscount();
      // If the credit total is exactly zero, the first radio button is checked. That fires the
      // group's change listener, which redraws with that button's payment type, so the return
      // stops this pass from writing the credit fee and total.
      if (total == 0) {
        RadioButton button = (RadioButton) paymentTypeGroup.getChildAt(0);
        button.setChecked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cart_missing_price_zero_title);
        builder.setMessage(R.string.cart_missing_price_zero_message);
        builder.setPositiveButton(R.string.dialog_button_ok, null);
        builder.create().show();

        return;
      }
      feeString = currencySymbol + " " + String.format(Locale.US, "%.2f", priceInformation.getTotalFees());
      totalString = currencySymbol + " " + String.format(Locale.US, "%.2f", total);
    }
    processingFeeView.setText(feeString); // processing fee
    totalView.setText(totalString); // total
    scrollPriceToBottom();
  }
  // Lists one registration's sub-event in row 0, then its included products, then its add-on
  // products. Rows past 0 are matched to products by position in the maps' key order, then to the
  // question or add-on that offers each product.
  final class RegistrationProductAdapter extends BaseAdapter {
    private Registration registration;
    private Map<Long, Integer> addonProducts;
    private Map<Long, Integer> includedProducts;
    /**
     * This adapter's own clone of the prices; null until the first update, and then rows show
     * placeholders or catalog prices.
     */
    private PriceInformation priceInformation = null;

    public RegistrationProductAdapter(int regIndex) {
      registration = cart.getRegistrations().get(regIndex);
      addonProducts = registration.getAddonProducts();
      includedProducts = registration.getIncludedProducts();
    }

    private void bindDiscount(ProductPriceInformation ppi, int quantity, View text) {
      // Show the discount, if any
      if (ppi.isHasDiscount()) {
        View layout = text.findViewById(R.id.list_item_double_line_discount);
        TextView discountInfo = (TextView) text.findViewById(R.id.list_item_double_line_discount_name);
        TextView discountPrice = (TextView) text.findViewById(R.id.list_item_double_line_discount_count);
        layout.setVisibility(View.VISIBLE);

        String discountText;
        if (OnSiteApplication.getInstance().isTablet()) {
          // The amount is the per-unit discount times the quantity: 2.50 with quantity 3 shows
          // -7.50. Tablets get a wider padding before it.
          discountText = "      " + "-"
              + String.format(Locale.US, "%.2f", ppi.getPromotionDiscount() * quantity);
        } else {
          discountText = " "
              + "-"
              + String.format(Locale.US, "%.2f", ppi.getPromotionDiscount() * quantity);
        }
        discountPrice.setText(discountText);
        discountInfo.setText(ppi.getPromotionName());
      }
    }

    void updatePrices(PriceInformation priceInformation) {
      if (priceInformation != null) {
        // The copy keeps this adapter apart from the activity's own object. If cloning fails, the
        // previous copy (possibly null) is kept, and the list still redraws.
        try {
          this.priceInformation = priceInformation.cloneMySelf();
        } catch (IOException e) {
          Logger.debug(RegistrationProductAdapter.class, "Failed to clone price information: "
              + e.getMessage());
        } catch (ClassNotFoundException e) {
          Logger.debug(RegistrationProductAdapter.class, "Failed to clone price information: "
              + e.getMessage());
        }

      }
      notifyDataSetChanged();
    }

    /**
     * Example: 2 included and 1 add-on product give 4 rows, with row 0 for the sub-event.
     */
    @Override
    public int getCount() {
      // Adding 1 because we need the event in position 0
      return this.includedProducts.size() + 1 + this.addonProducts.size();
    }

    @Override
    public Object getItem(int position) {
      if (position == 0) {
        return registration.getSubEvent();
      } else {
        long productId = this.getItemId(position);
        // First check the questions
        for (RegistrationQuestion quest : registration.getCustomerQuestions()) {
          if (quest.getType().equals("MULTI_OPTION_QUESTION")
              || (quest.getType().equals("TSHIRT_QUESTION"))) {
            if (quest.getMobileProducts() != null && quest.getMobileProducts().containsValue(productId)) {
              return quest;
            }
          }
        }

        // Then check the addons
        for (RegistrationAddon addon : registration.getRegistrationAddons()) {
          // Section headers have no products to match and are skipped.
          if ((addon.getType().equals("SECTION_HEADER"))) {
            continue;
          }
          for (ProductInformation product : addon.getProducts()) {
            if (product.getId() == productId) {
              return addon;
            }
          }
        }
      }
      // Null means no question or add-on offers this product; getView logs that case.
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Returning the productId
      if (position == 0) {
        return registration.getSubEvent().getProductId();
      } else {
        long value;
        // Shifting by one maps row 1 to the first included product. Example with included {A, B}
        // and add-ons {C}: row 3 becomes 2, which is past the included size, so index 0 of the
        // add-ons gives C.
        position = position - 1; // Needed to handle the first sub event
        if (this.includedProducts.size() > 0) {
          if (position < this.includedProducts.size()) {
            value = (Long) includedProducts.keySet().toArray()[position];
          } else {
            int idx = position - this.includedProducts.size();
            value = (Long) addonProducts.keySet().toArray()[idx];
          }
        } else {
          value = (Long) addonProducts.keySet().toArray()[position];
        }
        return value;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Each call inflates a new row and ignores convertView; this keeps discount visibility from
      // carrying between rows.
      View view = RegistrationCartActivity.this.getLayoutInflater().inflate(
          R.layout.v3_cart_product_line_cell_with_price, null);
      TextView mainText = (TextView) view.findViewById(R.id.list_item_double_line_first_line_text);
      TextView subText = (TextView) view.findViewById(R.id.list_item_double_line_second_line_text);
      TextView qtyText = (TextView) view.findViewById(R.id.list_item_double_line_qty);

      String name = "";
      String status = "";
      String count = "";

      if (position == 0) {
        SubEvent event = (SubEvent) getItem(position);
        name = event.getName() + " - " + event.getType();
        status = RegistrationCartActivity.this.getResources().getString(R.string.cart_product_quantity) + " 1";
        // The sub-event row always shows quantity 1 and its priced amount once prices have
        // arrived; before that it shows three dashes.
        if (priceInformation != null && priceInformation.getProductPrices().containsKey(getItemId(position))) {
          double price = 0;
          ProductPriceInformation ppi = priceInformation.getProductPrices().get(getItemId(position));
          price = ppi.getBasePrice();
          count = currencySymbol + " " + String.format(Locale.US, "%.2f", price);
          bindDiscount(ppi, 1, view);
        } else {
          count = "---";
        }
      } else {
        double price = 0;
        if (getItem(position) instanceof RegistrationAddon) {
          RegistrationAddon aitem = (RegistrationAddon) getItem(position);
          name = aitem.getName();
          // The add-on name is extended with the selected product's name, and that product's
          // catalog price is kept as the fallback amount.
          for (ProductInformation pitem : aitem.getProducts()) {
            if (pitem.getId() == getItemId(position)) {
              name += " - " + pitem.getName();
              price = pitem.getPrice();
              break;
            }
          }

        } else if (getItem(position) instanceof RegistrationQuestion) {
          RegistrationQuestion question = (RegistrationQuestion) getItem(position);
          name = question.getLabel();
          // The question label is extended with the option key whose product id matches this row.
          for (String key : question.getMobileProducts().keySet()) {
            Long prdId = question.getMobileProducts().get(key);
            if (prdId.equals(getItemId(position))) {
              name += " - " + key;
              break;
            }
          }
        } else {
          long prodId = getItemId(position);
          Logger.debug(RegistrationProductAdapter.class, "Error, ghost product found for id " + prodId + "at position: " + position);
        }

        Integer productCount;
        // The count lookup repeats the index arithmetic of getItemId so that the quantity comes
        // from the same map entry as the product id.
        int listIndex = position - 1; // Needed because we have a line added for the
                                      // sub event
        if (this.includedProducts.size() > 0) {
          if (listIndex < this.includedProducts.size()) {
            Long key = (Long) includedProducts.keySet().toArray()[listIndex];
            productCount = includedProducts.get(key);
          } else {
            int idx = listIndex - this.includedProducts.size();
            Long key = (Long) addonProducts.keySet().toArray()[idx];
            productCount = addonProducts.get(key);
          }
        } else {
          Long key = (Long) addonProducts.keySet().toArray()[listIndex];
          productCount = addonProducts.get(key);
        }

        boolean priceFound = false;
        if (priceInformation != null && priceInformation.getProductPrices().containsKey(getItemId(position))) {
          priceFound = true;
          ProductPriceInformation ppi = priceInformation.getProductPrices().get(getItemId(position));
          price = ppi.getBasePrice();
          bindDiscount(ppi, productCount, view);
        }

        // A price from the server response is shown as returned, without multiplying by quantity,
        // while the catalog fallback is multiplied. Example: a catalog price of 5 with quantity 2
        // shows 10.00.
        if (priceFound) {
          count = currencySymbol + " " + String.format(Locale.US, "%.2f", price);
        } else {
          count = currencySymbol + " " + String.format(Locale.US, "%.2f", price * productCount);
        }
        status = RegistrationCartActivity.this.getResources().getString(R.string.cart_product_quantity) + " "
            + productCount;
      }
      mainText.setText(name);
      subText.setText(status);
      qtyText.setText(count);

      return view;
    }
  }
}
