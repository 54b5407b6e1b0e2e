/*
 * Lets the user pick add-on products for one registration before moving on to its waivers.
 * onCreate binds the registration and its selection map. The registration is taken from the cart
 * by index, or is the working one. The map holds product ids mapped to purchase counts. onResume
 * rebuilds the screen, drawing section headers and one option group per addon, each with an
 * AddonProductAdapter over that group's products. Single-purchase products toggle on row taps and
 * multi-purchase products use plus and minus buttons; every edit writes into the same map.
 * Continue checks required groups, then saves selections, merges waivers and opens the waiver
 * screen, while thumbnails load asynchronously under request code 1017.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.ProductInformation;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationAddon;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import app.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays registration Addons.
 */
public class RegistrationAddonsActivity extends OnSiteBaseActivity {

    /**
     * Addon groups of the registration, in display order; adapters refer to a group by its index
     * in this list.
     */
    private List<RegistrationAddon> registrationAddons;
    // Key: ProductInformation Id, Value: purchaseCount
    private Map<Long, Integer> selectedProducts;

    private Registration registration;

    // Key: thumbnail URL, Value: ImageView for thumbnail
    private Map<String, ImageView> thumbnailViews;
    /**
     * Currency of the root event, put in front of every price line.
     */
    private String currencyCode;

    /**
     * Inflates one group block with title, description, optional thumbnail and a product list, and
     * appends it to parentLayout. A thumbnail URL shorter than three characters is treated as
     * absent.
     */
    private void addOptionGroup(RegistrationAddon itemsGroup, LinearLayout parentLayout) {

        LinearLayout mainLayout = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.v3_event_addons_item_group_option_layout, parentLayout, false);
        String imageUrl = itemsGroup.getImageThumbnailUrl();
        if (imageUrl != null && imageUrl.length() >= 3) {
            ImageView iconImageView = (ImageView) mainLayout.findViewById(R.id.addonThumbnailImageView);
            // The download finishes through requestSucceeded, and the URL-to-view entry lets that
            // callback find where to put the image. When two groups share a URL, only the later
            // view is kept.
            getThumbnailDownloadModel2().getThumbnailDrawableAsync(this, imageUrl, 1017);
            thumbnailViews.put(imageUrl, iconImageView);
        }

        TextView groupTextView1 = (TextView) mainLayout.findViewById(R.id.addons_title);
        TextView groupTextView2 = (TextView) mainLayout.findViewById(R.id.addons_description);

        Logger.info(getClass(), "group options add-on: " + itemsGroup.getName());
        Logger.info(getClass(), "group options product count: " + itemsGroup.getProducts().size());

        // A leading asterisk marks a required group; onContinueClicked warns if none of its
        // products is selected.
        if (itemsGroup.isRequired())
            groupTextView1.setText("* " + itemsGroup.getName());
        else
            groupTextView1.setText(itemsGroup.getName());

        groupTextView2.setText(itemsGroup.getDescription());

        // The adapter stores the group's index rather than the group, and indexOf finds the first
        // equal entry.
        int pos = registrationAddons.indexOf(itemsGroup);
        final ListView listView = (ListView) mainLayout.findViewById(R.id.addonItemDetailsListView);
        final AddonProductAdapter adapter = new AddonProductAdapter(pos);
        listView.setAdapter(adapter);
        BaseOnSiteActivity.setListViewHeightToContent(listView);
        parentLayout.addView(mainLayout);

        // Tap handling is decided by the first product alone. When it does not allow multiple
        // purchases, row taps toggle selection. Otherwise rows use their own plus and minus
        // buttons and the list gets no click listener.
        if (itemsGroup.getProducts().get(0).isMultiplePurchasesAllowed() == false) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    adapter.toggleProduct(pos);
                }
            });
        }

    }

    /**
     * Adds a header block naming a section; when the column label is null or empty it is hidden,
     * so the header shows only its title.
     */
    private void addSectionHeader(RegistrationAddon entry, LinearLayout parentLayout) {
        LinearLayout mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.v3_event_addons_item_section_header_layout, parentLayout, false);

        TextView headerTitle = (TextView) mainLayout.findViewById(R.id.section_header_title);
        TextView columnTitle = (TextView) mainLayout.findViewById(R.id.section_header_description);

        headerTitle.setText(entry.getName());
        String columnLabel = entry.getColumnLabel();
        if (columnLabel != null && columnLabel.length() > 0) {
            columnTitle.setText(columnLabel);
        } else {
            columnTitle.setVisibility(View.GONE);
        }

        parentLayout.addView(mainLayout);
    }


    /**
     * Runs on every resume. With no addons the screen is skipped: normally forward to waivers, or
     * back to the create or edit screen when the user arrived by backing out of the waivers, so
     * the user is not pushed forward again.
     */
    private void populateAddons() {


        if (registrationAddons.size() == 0) {
            if (isBackFromWaiver()) {
                // The intent is reused by onBackPressed and proceedToWaivers, so the flag is
                // removed before it can travel on to the next screen.
                getIntent().removeExtra("EXTRA_BACK_FROM_WAIVER");
                onBackPressed();
            } else
                proceedToWaivers();
        } else {
            // Update addon sections group.
            LinearLayout entriesLayout = (LinearLayout) findViewById(R.id.eventAddonsViewAddonsLinearLayout);
            // Clearing first keeps repeated resumes from stacking duplicate groups. onPause has
            // already cancelled and forgotten the thumbnails, so rebuilding requests them again.
            entriesLayout.removeAllViews();

            Logger.info(getClass(), "registrationAddons count: " + registrationAddons.size());

            for (RegistrationAddon itemsGroup : registrationAddons) {

                // Any type other than SECTION_HEADER is drawn as a selectable group.
                if (itemsGroup.getType().equals("SECTION_HEADER"))
                    addSectionHeader(itemsGroup, entriesLayout);
                else
                    addOptionGroup(itemsGroup, entriesLayout);
            }

            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.smoothScrollTo(0, 0);
        }
    }

    private int getRegistrationIndex() {
        // Only read when the extra is present, so the -1 default never reaches the cart lookup in
        // getRegistration.
        return getIntent().getExtras().getInt("EXTRA_REGISTRATION_INDEX", -1);
    }

    // 1: adding a new registration, 2: editing an existing one
    private int getEntryMode() {

        int mode;

        if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX")) {
            mode = 2;
        } else {
            mode = 1;
        }

        return mode;
    }

    /**
     * Editing reads the cart registration at the given index, while adding uses the cart's working
     * registration. The same extra decides the mode in getEntryMode, so the two always agree.
     */
    private Registration getRegistration() {
        Registration registration;

        if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX")) {
            registration = ShoppingCart.getInstance().getRegistrations().get(getRegistrationIndex());
        } else {
            registration = ShoppingCart.getInstance().getWorkingRegistration();
        }
        return registration;
    }

    private boolean isBackFromWaiver() {

        return (getIntent().hasExtra("EXTRA_BACK_FROM_WAIVER"));
    }

    /**
     * Shown when a toggle or an increment would go past the available quantity; OK just closes it.
     */
    private void showSoldOutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.event_addons_view_sold_out_label);
        dialog.setMessage(R.string.event_addons_view_sold_out_message);
        dialog.setPositiveButton(R.string.dialog_button_ok, null);

        dialog.create().show();
    }

    /**
     * Saves the selections on the registration, fetches the sub-event's waivers and merges them
     * with those already there before opening the waiver screen. Example: existing waivers 10
     * (signed, with initials) and 11, new waivers 10 and 12. Both new waivers receive those
     * initials, 10 stays signed, 12 keeps its own state, and 11 is dropped because the new list
     * replaces the old.
     */
    private void proceedToWaivers() {

        // Stored before the waiver lookup, which is given the registration.
        registration.setAddonProducts(selectedProducts);

        List<RegistrationWaiver> newWaivers = OnSiteApplication.getInstance().getModelManager()
                .getEventModel().getRegistrationWaivers(String.valueOf(registration.getSubEvent().getId()), false, registration);
        List<RegistrationWaiver> existingWaivers = registration.getWaivers();

        // Key: RegistrationWaiver Id, Value: RegistrationWaiver
        Map<Long, RegistrationWaiver> existingWaiversMap = new HashMap<>();

        // Carry the signatory initials of the first existing waiver over to the new waivers.
        String waiverSignatoryInitials = null;
        if (existingWaivers != null && !existingWaivers.isEmpty()) {
            // Initials come from the first existing waiver only, and a null or empty value is not
            // copied onto the new waivers.
            waiverSignatoryInitials = existingWaivers.get(0).getSignatoryInitials();

            for (RegistrationWaiver existingWaiver : existingWaivers) {
                existingWaiversMap.put(existingWaiver.getId(), existingWaiver);
            }
        }

        if (newWaivers != null && !newWaivers.isEmpty()) {
            for (RegistrationWaiver newWaiver : newWaivers) {
                if (!TextUtils.isEmpty(waiverSignatoryInitials)) {
                    newWaiver.setSignatoryInitials(waiverSignatoryInitials);
                }

                // Keep the signed state of waivers that were already present
                RegistrationWaiver existingWaiver = existingWaiversMap.get(newWaiver.getId());
                if (existingWaiver != null) {
                    newWaiver.setSigned(existingWaiver.isSigned());
                }
            }
        }

        // Replaces the previous list entirely, so waivers no longer returned are dropped; a null
        // result is stored as is.
        registration.setWaivers(newWaivers);

        Intent intent = getIntent();
        // The current intent is reused, so extras such as the registration index reach the waiver
        // screen. CLEAR_TOP brings back an existing instance with the activities above it removed.
        intent.setClass(this, RegistrationWaiverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Blocks nothing: missing required groups only bring up a confirmation listing them, and its
     * OK still continues. Example: a required group named Lunch has products 3 and 4, neither of
     * them in the map. The message is the missing-purchase text, then Lunch on its own line, then
     * the continue question.
     */
    private void onContinueClicked() {
        // check required purchase
        StringBuilder warningMessage = new StringBuilder();
        boolean passTest = true;

        warningMessage.append(getResources().getString(R.string.event_addons_view_missing_purchase));

        for (RegistrationAddon addon : registrationAddons) {

            if (addon.isRequired()) {
                // Assume the user does not buy required addon
                boolean isPurchased = false;

                // check whether the required addon is purchased
                for (ProductInformation product : addon.getProducts()) {

                    // Any one selected product satisfies the group. Counter products are in the
                    // map only with a count above zero, because the minus button removes the key
                    // at zero.
                    if (selectedProducts.containsKey(product.getId())) {
                        isPurchased = true;
                        break;
                    }

                }

                // it is a failure if there is any required addon that is not purchased.
                if (!isPurchased) {
                    passTest = false;
                    warningMessage.append("\n").append(addon.getName());
                }
            }
        }

        warningMessage.append("\n").append(getResources().getString(R.string.event_addons_view_missing_purchase_continue)).append("?");

        if (!passTest) {
            // Display a warning message
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle(R.string.event_addons_view_missing_purchase_title);
            dialog.setMessage(warningMessage.toString());
            dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    proceedToWaivers();
                }
            });
            dialog.setNegativeButton(R.string.dialog_button_cancel, null);

            dialog.create().show();
        } else {
            proceedToWaivers();
        }
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        TextView headerContextTitle = (TextView) findViewById(R.id.header_context_title);
        // The header shows the sub-event name and type in upper case.
        headerContextTitle.setText(registration.getSubEvent().getName().toUpperCase());

        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.event_addons_view_title);

        findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
        TextView headerContextSubTitle = (TextView) findViewById(R.id.header_context_sub_title);
        headerContextSubTitle.setText(registration.getSubEvent().getType().toUpperCase());
    }

    /**
     * Returns to the screen that started the flow, create for a new registration and edit for an
     * existing one, carrying the same intent and extras back.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = getIntent();
        if (getEntryMode() == 1) {
            resultIntent.setClass(this, RegistrationCreateActivity.class);
        } else {
            resultIntent.setClass(this, RegistrationEditActivity.class);
        }
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(resultIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_addons_view_layout);

        // Check for essential params
        registration = getRegistration();
        if (registration == null) {
            Logger.debug(getClass(), "missing essential param: registration");
            restartApp();
        }

        View continueButton = findViewById(R.id.registrationViewContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });

        // Both come from the registration; the adapters below edit the map in place.
        registrationAddons = registration.getRegistrationAddons();
        selectedProducts = registration.getAddonProducts();

        if (selectedProducts == null) {
            Logger.info(getClass(), "selected products not exist!!");
            selectedProducts = new HashMap<>();
            // The new map is handed to the registration so later edits land in the map it holds.
            registration.setAddonProducts((HashMap<Long, Integer>) selectedProducts);
        }
        thumbnailViews = new HashMap<>();
        currencyCode = getEventModel2().getRootEventCurrency();

        // setupHeader reads registration, so it runs after the lookup.
        setupHeader();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels pending thumbnail downloads and forgets their views, so a late completion finds
        // no view to fill.
        for (String url : thumbnailViews.keySet()) {
            getThumbnailDownloadModel2().cancelGetThumbnailDrawable(url);
        }

        thumbnailViews.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateAddons();
    }

    @Override
    public void requestFailed(int errorCode, int requestCode) {
        // Thumbnail requests skip the base class handling on failure and on start; a failed
        // thumbnail just leaves its view unset.
        if (requestCode != 1017) {
            super.requestFailed(errorCode, requestCode);
        }
    }

    @Override
    public void requestStarted(int requestCode) {
        if (requestCode != 1017) {
            super.requestStarted(requestCode);
        }
    }

    @Override
    public void requestSucceeded(int requestCode) {

        // 1017: thumbnail download
        if (requestCode == 1017) {
            Drawable thumbnailImage;
            String urlKey = "";

            // Each success fills at most one view: the first URL, in HashMap order, whose image is
            // already cached. Its entry is then removed so later callbacks move on to the others.
            for (String url : thumbnailViews.keySet()) {
                thumbnailImage = getThumbnailDownloadModel2().getThumbnailImageFromCache(url);
                if (thumbnailImage != null) {
                    thumbnailViews.get(url).setImageDrawable(thumbnailImage);
                    thumbnailViews.get(url).setVisibility(View.VISIBLE);
                    urlKey = url;
                    break;
                }
            }

            if (!urlKey.equals(""))
                thumbnailViews.remove(urlKey);
        }
    }

    /**
     * Lists the products of one addon group, found through groupIndex on every call, and reads and
     * writes the shared selection map.
     */
    final class AddonProductAdapter extends BaseAdapter {
        int groupIndex;

        public AddonProductAdapter(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        /**
         * Handles a row tap for a single-purchase product, and a sold-out product only shows the
         * dialog. A selected product is deselected; otherwise it is added with count 1. In a group
         * without multiple selections, every other product of the group is removed first. Example:
         * group products 5 and 7 with map {5:1}; tapping 7 gives {7:1}, and tapping 7 again gives
         * {}.
         */
        public void toggleProduct(int pos) {

            if (isEnabled(pos) == false) {
                return;
            }

            ProductInformation pd = (ProductInformation) getItem(pos);

            // display sold out dialog if not enough product avaliable
            if (pd.getAvailableQuantity() <= 0) {
                showSoldOutDialog();
            } else {
                // remove the product if already exist
                if (selectedProducts.containsKey(getItemId(pos))) {
                    selectedProducts.remove(getItemId(pos));
                } else {
                    // add to the group is allowed
                    if (registrationAddons.get(groupIndex).isMultipleSelectionsAllowed()) {
                        selectedProducts.put(getItemId(pos), 1);
                    } else {
                        // not allowed, remove all the previous selection
                        for (ProductInformation productInfo : registrationAddons.get(groupIndex).getProducts()) {
                            if (selectedProducts.containsKey(productInfo.getId())) {
                                selectedProducts.remove(productInfo.getId());
                            }
                        }
                        // and put the new one
                        selectedProducts.put(getItemId(pos), 1);
                    }
                }
                notifyDataSetChanged();
            }

        }

        /**
         * Answers for the whole list from item 0 alone, so the group must hold at least one
         * product.
         */
        @Override
        public boolean areAllItemsEnabled() {
            ProductInformation pd = (ProductInformation) getItem(0);
            if (pd.isMultiplePurchasesAllowed()) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean isEnabled(int pos) {
            ProductInformation pd = (ProductInformation) getItem(pos);
            if (pd.isMultiplePurchasesAllowed()) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public int getCount() {
            return registrationAddons.get(groupIndex).getProducts().size();
        }

        @Override
        public Object getItem(int pos) {
            return registrationAddons.get(groupIndex).getProducts().get(pos);
        }

        @Override
        public long getItemId(int pos) {
            ProductInformation pd = (ProductInformation) getItem(pos);
            return pd.getId();
        }

        @Override
        public View getView(final int pos, View paramView, ViewGroup parent) {

            RegistrationAddon itemGroup = registrationAddons.get(groupIndex);
            View nestedView = null;
            final ProductInformation pd = (ProductInformation) getItem(pos);

            if (pd.isMultiplePurchasesAllowed() == false) {
                nestedView = getLayoutInflater().inflate(
                        R.layout.v3_addon_product_line_cell_with_check, null);

                // set image when selected
                if (selectedProducts.containsKey(getItemId(pos))) {

                    ImageView selectedImage = (ImageView) nestedView.findViewById(R.id.addonProductImageViewCheck);
                    selectedImage.setImageResource(R.drawable.btn_check_on);

                }
            } else {

                nestedView = getLayoutInflater().inflate(
                        R.layout.v3_addon_product_line_cell_with_number, null);

                TextView countTextView = (TextView) nestedView.findViewById(R.id.addonProductCount);
                countTextView.setText(String.valueOf(selectedProducts.containsKey(getItemId(pos)) ? selectedProducts
                        .get(getItemId(pos)) : 0));
                ImageView addImageView = (ImageView) nestedView.findViewById(R.id.addonProductImageAdd);
                addImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int productCount;

                        if (selectedProducts.containsKey(getItemId(pos))) {

                            productCount = selectedProducts.get(getItemId(pos));
                        } else {

                            productCount = 0;
                        }

                        productCount++;

                        // Example: with 2 available and a current count of 2, the new count is 3,
                        // which is above the limit, so the sold-out dialog appears and the count
                        // stays 2.
                        if (productCount > pd.getAvailableQuantity()) {
                            showSoldOutDialog();
                        } else {
                            selectedProducts.put(getItemId(pos), productCount);
                            notifyDataSetChanged();
                        }
                    }
                });

                ImageView subImageView = (ImageView) nestedView.findViewById(R.id.addonProductImageSub);
                subImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int productCount;

                        if (selectedProducts.containsKey(getItemId(pos))) {
                            productCount = selectedProducts.get(getItemId(pos));
                        } else {
                            productCount = 0;
                        }

                        if (productCount > 0) {

                            productCount--;

                            // At zero the key is removed, so the map never holds a zero count and
                            // containsKey means at least one purchased.
                            if (productCount > 0) {
                                selectedProducts.put(getItemId(pos), productCount);
                            } else {
                                selectedProducts.remove(getItemId(pos));
                            }

                            notifyDataSetChanged();
                        }
                    }
                });

                // The separator is hidden under the last counter row only.
                if (pos == (getCount() - 1)) {
                    nestedView.findViewById(R.id.cell_separator).setVisibility(View.GONE);
                }
            }

            TextView mTextView1 = (TextView) nestedView.findViewById(R.id.list_item_double_line_first_line_text);
            TextView mTextView2 = (TextView) nestedView.findViewById(R.id.list_item_double_line_second_line_text);

            // display label as [name] [(available label)]
            if(pd.getAvailableQuantity() > 0) {
                mTextView1.setText(pd.getName());
            } else {
                String availableLabel = getString(R.string.event_addons_view_sold_out_label);
                mTextView1.setText(pd.getName() + " (" + availableLabel + ")");
            }

            // With 50 or more available only the price is shown. Below that the remaining count is
            // added, so 12 left gives the currency, price, the available-count label and 12.
            if (pd.getAvailableQuantity() >= 50) {
                // display label as [currencyCode] [price]
                mTextView2.setText(currencyCode + " " + pd.getPrice());
            } else {
                // display label as [currencyCode] [price] [available label]: [available quantity]
                String availableLabel = getString(R.string.event_addons_view_available_count_label);
                mTextView2.setText(currencyCode + " " + pd.getPrice() + " " + availableLabel + ": " + pd.getAvailableQuantity());
            }

            return nestedView;
        }

    }
}
