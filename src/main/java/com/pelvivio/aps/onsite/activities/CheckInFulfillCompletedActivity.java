/*
 * Shows the check-in-complete screen with the registrant's name and a register button that is
 * enabled only while the app is online. If the registration has purchased add-ons, onCreate
 * submits request 1029; its success, or failure with code 12, lists the fulfilled add-ons, while
 * codes 13 and 11 show the "no add-on" text instead. Row thumbnails missing from the cache are
 * requested asynchronously as request 1017, and the waiting ImageView is parked in thumbnailViews
 * until requestSucceeded fills it. onPause cancels those downloads, and onResume redraws the rows
 * so they are requested again. The intent extras choose where the check-in and back buttons lead.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInFulfillCompletedActivity extends OnSiteBaseActivity {
    /**
     * Thumbnail URL to the row ImageView still waiting for that image. getView fills it,
     * requestSucceeded(1017) drains it and onPause clears it. Two rows sharing a URL keep only the
     * last view put.
     */
    private Map<String, ImageView> thumbnailViews;
    /**
     * Built by loadPurchasedAddons and handed to the adapter. It is rebuilt each time
     * showAddonList runs.
     */
    List<PurchasedAddon> purchasedAddons;

    private void loadPurchasedAddons() {
        // get addon
        List<PurchasedAddon> tempAddons = getCheckInModel2().getRegForCheckInPurchasedAddonsFulfilled();
        // Sized up front to the source count. The list holds clone() results rather than the
        // model's own entries.
        purchasedAddons = new ArrayList<PurchasedAddon>(tempAddons.size());
        for (PurchasedAddon addon : tempAddons) {
            purchasedAddons.add(addon.clone());
        }
    }

    /**
     * A missing extra yields false, as does an extra present with value false.
     */
    private boolean isFromPackageCheckIn() {
        return (getIntent().hasExtra("EXTRA_FROM_PACKAGE_CHECK_IN"))
                ? getIntent().getBooleanExtra("EXTRA_FROM_PACKAGE_CHECK_IN", false) : false;
    }

    private boolean isFromAutoCheckIn() {
        return (getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN"))
                ? getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false) : false;
    }

    private boolean isFromTeamCheckIn() {
        return (getIntent().hasExtra("EXTRA_FROM_TEAM_CHECK_IN"))
                ? getIntent().getBooleanExtra("EXTRA_FROM_TEAM_CHECK_IN", false) : false;
    }

    public static boolean isLargeScreen(Context context) {
        // Masks out the size bits and compares. Large and any larger size pass, while normal and
        // small fail.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Team check-in takes precedence over package check-in; with neither extra it falls back to
     * event home with the jump-to-check-in flag. CLEAR_TOP lets an existing instance of the target
     * in the task come to the front with everything above it removed.
     */
    private void navigateAfterCheckIn() {
        if (isFromTeamCheckIn()) {
            Intent intent = new Intent();
            intent.setClass(this, TeamMemberActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (isFromPackageCheckIn()) {
            Intent intent = new Intent();
            intent.setClass(this, PackageGroupMemberActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, EventHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_JUMP_TO_CHECK_IN", true);
            startActivity(intent);
        }
    }

    /**
     * Returns to event home with the jump-to-register flag, using the same CLEAR_TOP behaviour as
     * navigateAfterCheckIn.
     */
    private void openEventHomeToRegister() {
        Intent intent = new Intent();
        intent.setClass(this, EventHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_JUMP_TO_REGISTER", true);
        startActivity(intent);
    }

    private void setupLayout() {
        setContentView(R.layout.check_in_fulfillment_complete_layout);

        Registration checkInReg = getCheckInModel2().getRegistrationForCheckIn();
        ((TextView) findViewById(R.id.checkInFulfillCompleteRegistrantName)).setText(checkInReg.getRegistrationFullNameFirstNameFirst(" "));

        setupButtons();
        // This must run after setupButtons' views exist, because the override calls
        // updateRegisterButton, which looks the button up by id.
        refreshNetworkState();
    }

    private void setupButtons() {
        View view = findViewById(R.id.checkInCompleteRegisterButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventHomeToRegister();
            }
        });

        view = findViewById(R.id.checkInCompleteCheckinButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateAfterCheckIn();
            }
        });
    }

    protected void setupHeader() {
        super.setupHeader();
        TextView textView = (TextView) findViewById(R.id.header_context_title);
        // Relies on selectedEvent being set by the base class before setupHeader is called from
        // onCreate.
        textView.setText(selectedEvent.getName().toUpperCase());

        textView = (TextView) findViewById(R.id.header_title);
        textView.setText(R.string.check_in_complete_title);
    }

    protected void refreshNetworkState() {
        // Every network state refresh from the base class also re-labels and enables or disables
        // the register button.
        super.refreshNetworkState();
        updateRegisterButton();
    }

    @Override
    public void onBackPressed() {
        // In auto check-in, back does nothing at all. Super is not called, so the screen stays
        // open until a button is used.
        if (!isFromAutoCheckIn()) {
            navigateAfterCheckIn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; continuing would build views
        // for a closing screen.
        if (isFinishing()) return;

        // This must exist before setupLayout, since onPause and the adapter both use it.
        thumbnailViews = new HashMap<String, ImageView>();

        setupLayout();

        setupHeader();

        Registration checkInReg = getCheckInModel2().getRegistrationForCheckIn();
        // With add-ons, the list's visibility waits for the result of request 1029. Without them,
        // the empty message is shown right away.
        if (checkInReg.isHasPurchasedAddons()) {
            submitFulfillment();
        } else {
            hideAddonList();
        }
    }

    protected void onPause() {
        super.onPause();
        // Pending downloads are cancelled for every parked view and the map is emptied, so a late
        // result finds nothing to fill.
        for (String url : thumbnailViews.keySet()) {
            getThumbnailDownloadModel2().cancelGetThumbnailDrawable(url);
        }
        thumbnailViews.clear();
    }

    protected void onResume() {
        super.onResume();
        ListView list = (ListView) findViewById(R.id.checkInFulfillmentListView);
        // Redrawing the rows makes getView read the cache again and re-request the thumbnails that
        // onPause cancelled. The adapter is absent until the add-on list has been shown.
        if (list != null && list.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }

    public void requestFailed(int errorCode, int requestId) {
        // Only request 1029 is handled here, and any other error code for it leaves the screen as
        // it is. Every other request id goes to the base class.
        if (requestId == 1029) {
            if (errorCode == 13 || errorCode == 11) {
                hideAddonList();
            } else if (errorCode == 12) {
                showCompleteInfo();
            }
        } else {
            super.requestFailed(errorCode, requestId);
        }
    }

    public void requestStarted(int requestId) {
        // Thumbnail request 1017 skips the base class's start handling; all other ids reach it.
        if (requestId != 1017) {
            super.requestStarted(requestId);
        }
    }

    public void requestSucceeded(int requestId) {
        super.requestSucceeded(requestId);
        if (requestId == 1017) {
            // a thumbnail arrived: show the first one now in the cache and stop waiting for it
            String matchUrl = "";
            for (String url : thumbnailViews.keySet()) {
                Drawable thumbnailDrawable = getThumbnailDownloadModel2().getThumbnailImageFromCache(url);
                if (thumbnailDrawable != null) {
                    matchUrl = url;
                    thumbnailViews.get(url).setImageDrawable(thumbnailDrawable);
                    thumbnailViews.get(url).setVisibility(View.VISIBLE);
                    break;
                }
            }

            // Removal happens after the loop because removing from the map while iterating its
            // keySet would throw ConcurrentModificationException.
            if (!matchUrl.equals("")) {
                thumbnailViews.remove(matchUrl);
            }

            return;
        }

        // A successful fulfillment submission shows the list of fulfilled add-ons.
        if (requestId == 1029) {
            showAddonList();
        }
    }

    private void hideAddonList() {
        // empty list
        ListView list = (ListView) findViewById(R.id.checkInFulfillmentListView);

        list.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.checkInFulfillmentNoAddon)).setVisibility(View.VISIBLE);
    }

    private void showAddonList() {
        ListView list = (ListView) findViewById(R.id.checkInFulfillmentListView);

        // The add-ons are reloaded from the model every time, so the list reflects the latest
        // fulfilled set.
        loadPurchasedAddons();

        PurchasedAddonAdapter adapter = new PurchasedAddonAdapter(purchasedAddons);
        list.setAdapter(adapter);

        ((TextView) findViewById(R.id.checkInFulfillmentNoAddon)).setVisibility(View.GONE);

        list.setVisibility(View.VISIBLE);
        // Rows are display-only: the list is not clickable and the adapter also reports every item
        // disabled.
        list.setClickable(false);
    }

    private void showCompleteInfo() {
        // Large screens get 24sp info text with the icon sized to one line. For example, if
        // descent minus top is 30.4 px, ceil gives 31 and adding 5 gives a 36 px minimum width and
        // height.
        if (isLargeScreen(this)) {
            TextView view = (TextView) findViewById(R.id.checkInFulfillCompleteInfoTextView);
            float fontSize = 24;
            view.setTextSize(fontSize);

            Paint paint = new Paint();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics()));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            Double lineHeight = Math.ceil(metrics.descent - metrics.top) + 5.0;

            ImageView image = (ImageView) findViewById(R.id.checkInFulfillCompleteInfoIcon);
            image.setMinimumWidth(lineHeight.intValue());
            image.setMinimumHeight(lineHeight.intValue());
        }

        // The info panel is shown before the list, so both appear together on error 12.
        findViewById(R.id.checkInFulfillCompleteInfo).setVisibility(View.VISIBLE);

        showAddonList();
    }

    private void submitFulfillment() {
        // The outcome arrives through requestSucceeded or requestFailed with id 1029.
        getCheckInModel2().submitFastMerchandiseFulfillment(this, 1029);
    }

    private void updateRegisterButton() {
        TextView button = (TextView) findViewById(R.id.checkInCompleteRegisterButton);
        if (!OnSiteApplication.isOnline()) {
            button.setText(R.string.event_home_registration_na);
            button.setEnabled(false);
        } else {
            button.setText(R.string.event_home_registration);
            button.setEnabled(true);
        }
    }

    /**
     * Read-only adapter over the fulfilled add-ons. Every row reports itself disabled.
     */
    private final class PurchasedAddonAdapter extends BaseAdapter {
        List<PurchasedAddon> addons;

        public PurchasedAddonAdapter(List<PurchasedAddon> addonList) {
            addons = addonList;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getCount() {
            return addons.size();
        }

        public Object getItem(int position) {
            return addons.get(position);
        }

        public long getItemId(int position) {
            PurchasedAddon addon = (PurchasedAddon)getItem(position);
            // The list item id is the add-on's own id rather than its position.
            return addon.getId();
        }

        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            view = (View) getLayoutInflater().inflate(R.layout.v3_addon_product_line_cell_fulfillment, null);

            ((TextView) view.findViewById(R.id.list_item_double_line_first_line_text)).setText(addons.get(position).getName());
            ((TextView) view.findViewById(R.id.list_item_double_line_second_line_text)).setText(addons.get(position).getProductName());
            ((TextView) view.findViewById(R.id.list_item_double_line_qty)).setText(getString(R.string.addon_list_quantity) + " " + addons.get(position).getQuantity());

            // The plus and minus controls and the editable given count are hidden; this screen
            // only prints "Given: n".
            view.findViewById(R.id.addonFulfillImageSub).setVisibility(View.GONE);
            view.findViewById(R.id.addonFulfillImageAdd).setVisibility(View.GONE);
            view.findViewById(R.id.list_item_double_line_given_2).setVisibility(View.GONE);
            String given = getString(R.string.addon_list_given);
            ((TextView) view.findViewById(R.id.list_item_double_line_given_prompt)).setText(given + ": " + addons.get(position).getGiven());

            String imageUrl = addons.get(position).getImageThumbnailUrl();
            // URLs that are null or shorter than three characters are treated as no image, and the
            // thumbnail view is left as inflated.
            if (imageUrl != null && imageUrl.length() >= 3) {
                ImageView thumbnailView = (ImageView) view.findViewById(R.id.addonThumbnailImageView);
                Drawable thumbnailDrawable = getThumbnailDownloadModel2().getThumbnailImageFromCache(imageUrl);
                if (thumbnailDrawable != null) {
                    thumbnailView.setImageDrawable(thumbnailDrawable);
                    thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    // On a cache miss the image is fetched asynchronously and the view is parked
                    // under its URL for requestSucceeded(1017).
                    getThumbnailDownloadModel2().getThumbnailDrawableAsync(CheckInFulfillCompletedActivity.this, imageUrl, 1017);
                    thumbnailViews.put(imageUrl, thumbnailView);
                }
            }

            return view;
        }

    }
}
