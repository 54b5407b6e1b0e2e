/*
 * Lets staff change how many of each purchased add-on have been handed over for the registration
 * being checked in. On the first resume it requests the add-ons as 1016. On success it clones each
 * entry with quantity above zero into addons, which backs AddonAdapter, and the plus and minus
 * buttons change each clone's given count within 0 to quantity. Back press compares the clones
 * with the model's list by id. If any given count differs, it submits the clones as request 1029
 * and leaves only when that succeeds; otherwise it leaves at once. Thumbnails follow the same 1017
 * park-and-fill scheme, cancelled on pause.
 */
package com.pelvivio.aps.onsite.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInMerchandiseFulfillmentActivity extends OnSiteBaseActivity {
    /**
     * Clones of the add-ons edited on screen. It stays null until request 1016 succeeds, and
     * onResume uses that null to decide whether to load.
     */
    List<PurchasedAddon> addons;
    private ListView addonListView;
    private Registration registration;
    /**
     * Thumbnail URL to the row ImageView waiting for that image, drained in requestSucceeded(1017)
     * and cleared in onPause.
     */
    private Map<String, ImageView> thumbnailViews;

    protected void setupHeader() {
        super.setupHeader();
        TextView view = (TextView) findViewById(R.id.header_context_title);
        view.setText(registration.getRegistrationFullNameFirstNameFirst(" "));
        ((TextView) findViewById(R.id.header_title)).setText(R.string.addon_list_title);
    }

    /**
     * Matches each edited clone to the model's entry by id and reports the first difference in
     * given. A clone with no matching id counts as unchanged.
     */
    boolean hasChangedGiven() {
        for (PurchasedAddon addon : addons) {
            // get the original addon
            for (PurchasedAddon purchasedAddon : getCheckInModel2().getRegistrationForCheckInPurchasedAddons()) {
                if (addon.getId() == purchasedAddon.getId()) {
                    if (addon.getGiven() != purchasedAddon.getGiven()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void onBackPressed() {
        if (hasChangedGiven()) {
            // The screen stays open while the change is submitted; requestSucceeded(1029) performs
            // the actual back navigation.
            getCheckInModel2().submitMerchandiseFulfillmentChange(this, addons, 1029);
        } else {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the base onCreate has already finished the activity.
        if (isFinishing()) return;
        setContentView(R.layout.addon_fulfillment_view_layout);
        this.addonListView = (ListView) findViewById(R.id.addonFulfillmentListView);
        this.registration = getCheckInModel2().getRegistrationForCheckIn();
        this.thumbnailViews = new HashMap<String, ImageView>();
        setupHeader();
    }

    protected void onPause() {
        super.onPause();
        for (String url : thumbnailViews.keySet()) {
            getThumbnailDownloadModel2().cancelGetThumbnailDrawable(url);
        }
        thumbnailViews.clear();
    }

    protected void onResume() {
        super.onResume();
        // The first resume loads from the server. Later resumes only redraw, which also
        // re-requests the thumbnails cancelled in onPause.
        if (addons == null) {
            getCheckInModel2().getRegistrationPurchasedAddons(this, String.valueOf(registration.getId()), 1016);
        } else {
            ((BaseAdapter) addonListView.getAdapter()).notifyDataSetChanged();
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
        if (requestId == 1016) {
            List<PurchasedAddon> addonBasList = getCheckInModel2().getRegistrationForCheckInPurchasedAddons();
            this.addons = new ArrayList<PurchasedAddon>();

            for (PurchasedAddon addon : addonBasList) {
                // Add-ons with quantity zero or less are left out, so every listed row has
                // something to hand over.
                if (addon.getQuantity() > 0) {
                    this.addons.add(addon.clone());
                }
            }
            AddonAdapter adapter = new AddonAdapter(this.addons);
            this.addonListView.setAdapter(adapter);
        } else if (requestId == 1017) {
            // a thumbnail arrived: show the first one now in the cache and stop waiting for it
            String matchUrl = "";
            for (String url : thumbnailViews.keySet()) {
                Drawable thumbnailDrawable = getThumbnailDownloadModel2().getThumbnailImageFromCache(url);
                if (thumbnailDrawable != null) {
                    matchUrl = url;
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The thumbnail padding scales with density: 4dp top and bottom, 1dp left and
                    // right, rounded up. At density 2.0 that is 8 and 2 px; at 1.5 it is 6 and 2
                    // px.
                    int px2 = (int) Math.ceil((double)(4.0f * metrics.density));
                    int px1 = (int) Math.ceil((double)metrics.density);
                    thumbnailViews.get(url).setPadding(px1, px2, px1, px2);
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
        } else if (requestId == 1029) {
            // The change was accepted. Calling super directly leaves without running this class's
            // change check again.
            super.onBackPressed();
        }
    }

    /**
     * Adapter over the clones, whose rows carry the plus and minus controls that edit given in
     * place.
     */
    final class AddonAdapter extends BaseAdapter {
        List<PurchasedAddon> addons;

        public AddonAdapter(List<PurchasedAddon> addonList) {
            this.addons = addonList;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getCount() {
            return this.addons.size();
        }

        public Object getItem(int position) {
            return this.addons.get(position);
        }

        public long getItemId(int position) {
            return (long) ((PurchasedAddon) getItem(position)).getId();
        }

        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * A minus at zero shows the disabled image, and a plus at or above quantity shows the
         * completed image. With quantity 3, given 0 shows disabled minus and normal plus, and
         * given 3 shows normal minus and completed plus.
         */
        private void updateButtonImages(ImageView imageAdd, ImageView imageSub, int qty, int given) {
            if (given <= 0) {
                imageSub.setImageResource(R.drawable.btn_sub_disabled);
            } else {
                imageSub.setImageResource(R.drawable.btn_sub);
            }

            if (given >= qty) {
                imageAdd.setImageResource(R.drawable.btn_add_completed);
            } else {
                imageAdd.setImageResource(R.drawable.btn_add);
            }
        }

        /**
         * given and qty are captured when the row is built. The click handlers re-read given from
         * the list, and notifyDataSetChanged rebuilds the row so the button images follow the new
         * value.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            view = (View) getLayoutInflater().inflate(R.layout.v3_addon_product_line_cell_fulfillment, null);
            ((TextView) view.findViewById(R.id.list_item_double_line_first_line_text)).setText(this.addons.get(position).getName());
            ((TextView) view.findViewById(R.id.list_item_double_line_second_line_text)).setText(this.addons.get(position).getProductName());
            ((TextView) view.findViewById(R.id.list_item_double_line_qty)).setText(getString(R.string.addon_list_quantity) + " " + this.addons.get(position).getQuantity());
            ((TextView) view.findViewById(R.id.list_item_double_line_given_2)).setText(String.valueOf(this.addons.get(position).getGiven()));

            String imageUrl = addons.get(position).getImageThumbnailUrl();
            if (imageUrl != null && imageUrl.length() >= 3) {
                ImageView thumbnailView = (ImageView) view.findViewById(R.id.addonThumbnailImageView);
                Drawable thumbnailDrawable = getThumbnailDownloadModel2().getThumbnailImageFromCache(imageUrl);
                if (thumbnailDrawable != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int px2 = (int) Math.ceil((double)(4.0f * metrics.density));
                    int px1 = (int) Math.ceil((double)metrics.density);
                    thumbnailView.setPadding(px1, px2, px1, px2);
                    thumbnailView.setImageDrawable(thumbnailDrawable);
                    thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    getThumbnailDownloadModel2().getThumbnailDrawableAsync(CheckInMerchandiseFulfillmentActivity.this, imageUrl, 1017);
                    thumbnailViews.put(imageUrl, thumbnailView);
                }
            }

            final ImageView imageAdd = (ImageView) view.findViewById(R.id.addonFulfillImageAdd);
            final int given = this.addons.get(position).getGiven();
            final int qty = this.addons.get(position).getQuantity();
            imageAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int val = AddonAdapter.this.addons.get(position).getGiven();
                    // Given is capped at quantity: with quantity 2 and given 2, a click changes
                    // nothing and no redraw happens.
                    if (val < qty) {
                        val++;
                        AddonAdapter.this.addons.get(position).setGiven(val);
                        notifyDataSetChanged();
                    }
                }
            });

            final ImageView imageSub = (ImageView) view.findViewById(R.id.addonFulfillImageSub);
            imageSub.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int val = AddonAdapter.this.addons.get(position).getGiven();
                    // Given is floored at zero, so the minus button never drives it negative.
                    if (val > 0) {
                        val--;
                        AddonAdapter.this.addons.get(position).setGiven(val);
                        notifyDataSetChanged();
                    }
                }
            });

            updateButtonImages(imageAdd, imageSub, qty, given);

            return view;
        }
    }
}
