/*
 * Lists the purchased add-ons of the registration being checked in, with name, product, quantity
 * and an optional thumbnail per row. onResume asks the check-in model for the add-ons once with
 * request code 1016, and requestSucceeded builds the adapter from the model's result. Rows whose
 * thumbnail is not cached start an async download with code 1017 and register their ImageView in
 * thumbnailViews by URL; each 1017 success moves one cached image into its view. onPause cancels
 * every download still registered and empties the map.
 */
package com.pelvivio.aps.onsite.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchase Add On 查看的Activity
 */
public class AddonListViewActivity extends BaseListActivity {

    private ListView listView;

    /**
     * Null until the 1016 request succeeds; onResume uses this to choose between loading and just
     * redrawing the list.
     */
    List<PurchasedAddon> purchasedAddons;

    private Registration registration;

    // map from url to its image view, in order to cancel thumbnail download
    // when it is invisible.
    private Map<String, ImageView> thumbnailViews;

    @Override
    protected void setupHeader() {
        super.setupHeader();
        TextView name = (TextView) findViewById(R.id.header_context_title);
        name.setText(registration.getRegistrationFullNameFirstNameFirst(" "));
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.addon_list_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.event_list_view_layout);
        listView = (ListView) findViewById(R.id.eventListViewListView);
        // Read before setupHeader and onResume, which both dereference it.
        registration = getCheckInModel().getRegistrationForCheckIn();
        thumbnailViews = new HashMap<String, ImageView>();
        setupHeader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel all async tasks that are running
        for (String url : thumbnailViews.keySet()) {
            getThumbnailDownloadModel().cancelGetThumbnailDrawable(url);
        }
        // Cleared so a late 1017 success after pausing finds no views to update.
        thumbnailViews.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume loads from the model; later resumes keep the loaded list and only
        // rebind the existing adapter.
        if (purchasedAddons == null) {
            getCheckInModel().getRegistrationPurchasedAddons(this, String.valueOf(registration.getId()),
                    1016);
        } else {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void requestStarted(int action) {
        // Thumbnail downloads skip the base handler's start handling, so only the add-on load goes
        // through it.
        if (action != 1017) {
            super.requestStarted(action);
        }
    }

    @Override
    public void requestSucceeded(int action) {
        super.requestSucceeded(action);
        if (action == 1016) {
            purchasedAddons = getCheckInModel().getRegistrationForCheckInPurchasedAddons();
            AddonAdapter adapter = new AddonAdapter(purchasedAddons);
            listView.setAdapter(adapter);
        } else if (action == 1017) {
            // Each success applies at most one image: the first registered URL, in map iteration
            // order, whose drawable is now cached. If none is cached yet, cancelUrl stays unset
            // and nothing is removed.
            String cancelUrl = "";
            for (String url : thumbnailViews.keySet()) {
                Drawable drawable = getThumbnailDownloadModel().getThumbnailImageFromCache(url);
                if (drawable != null) {
                    thumbnailViews.get(url).setImageDrawable(drawable);
                    thumbnailViews.get(url).setVisibility(View.VISIBLE);
                    cancelUrl = url;
                    break;
                }
            }
            if (!cancelUrl.equals("")) {
                thumbnailViews.remove(cancelUrl);
            }
        }
    }

    /**
     * Adapter over the loaded add-on list; every row is disabled, so the list only displays and
     * never reacts to taps.
     */
    final class AddonAdapter extends BaseAdapter {

        List<PurchasedAddon> addons;

        public AddonAdapter(List<PurchasedAddon> addons) {
            this.addons = addons;
        }

        @Override
        public int getCount() {
            return addons.size();
        }

        @Override
        public Object getItem(int position) {
            return addons.get(position);
        }

        @Override
        public long getItemId(int position) {
            PurchasedAddon obj = (PurchasedAddon) getItem(position);
            // Uses the add-on's own id rather than the position.
            return obj.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so each visible row looks up its thumbnail
            // again.
            convertView = getLayoutInflater().inflate(R.layout.v3_addon_product_line_cell_with_image_number,
                    null);
            TextView text = (TextView) convertView.findViewById(R.id.list_item_double_line_first_line_text);
            text.setText(addons.get(position).getName());
            TextView subText = (TextView) convertView.findViewById(R.id.list_item_double_line_second_line_text);
            subText.setText(addons.get(position).getProductName());
            subText = (TextView) convertView.findViewById(R.id.list_item_double_line_qty);
            subText.setText(getString(R.string.addon_list_quantity) + " " + addons.get(position).getQuantity());
            String url = addons.get(position).getImageThumbnailUrl();
            // URLs shorter than three characters are treated as absent, and the image view keeps
            // its layout default.
            if (url != null && url.length() >= 3) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.addonThumbnailImageView);
                Drawable drawable = getThumbnailDownloadModel().getThumbnailImageFromCache(url);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    getThumbnailDownloadModel().getThumbnailDrawableAsync(AddonListViewActivity.this, url,
                            1017);
                    // Registered only when a download was started, so requestSucceeded can find
                    // the view when 1017 completes.
                    thumbnailViews.put(url, imageView);
                }
            }
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
