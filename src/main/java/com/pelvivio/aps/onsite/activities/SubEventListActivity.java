/*
 * Lets the user pick a sub event of the selected event to register for. onResume shows the list
 * straight away when the event already has inventory and auto-select is allowed; otherwise it
 * loads inventory through InventoryLoader behind a progress dialog. After a load, showSubEvents
 * may auto-select a single available sub event. Choosing one stores its index in RegistrationModel
 * and asks for root event questions with request id 1004. A successful 1004 opens
 * RegistrationCreateActivity. Back goes to the cart when it holds registrations, else to the event
 * or kiosk home.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.data.SubEvent;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;
import com.pelvivio.aps.onsite.service.model.RegistrationModel;
import com.pelvivio.aps.onsite.util.font.ActiveFontIcons;
import com.joanzapata.iconify.IconDrawable;

import app.log.Logger;

import java.util.List;

import ui.dialog.AlertDialogs;

public class SubEventListActivity extends OnSiteBaseActivity implements AdapterView.OnItemClickListener {

    private ListView subEventListView;
    /**
     * Created on first load and reused for retries; its listener is cleared in onDestroy.
     */
    private InventoryLoader subEventLoader;

    private void loadSubEvents() {
        // The progress dialog is dismissed in both callbacks, so each load ends with it closed.
        showProgressDialog(true);
        if (subEventLoader == null) {
            subEventLoader = new InventoryLoader();
        }
        subEventLoader.loadInventory(selectedEvent, new InventoryLoader.InventoryListener() {
            @Override
            public void onInventory(List<InventoryResult.SubEventInventory> inventory) {
                dismissProgressDialog();
                // showSubEvents reads the sub events from selectedEvent.
                showSubEvents();
            }

            @Override
            public void onError() {
                dismissProgressDialog();
                showInventoryError();
            }
        });
    }

    private void showSubEvents() {
        // With a null or empty sub event list, no adapter is set.
        if (selectedEvent.getSubEvents() != null && !selectedEvent.getSubEvents().isEmpty()) {
            boolean noAutoSelect = getIntent().getBooleanExtra("EXTRA_NO_AUTO_SELECT", false);

            // Only one subevent. We don't have to present the list.
            if (!noAutoSelect && selectedEvent.getSubEvents().size() == 1 && selectedEvent.getSubEvents().get(0).isAvailable()) {
                selectSubEvent(0);
                return;
            }

            //Add adapter to list view.
            SubEventAdapter subEventAdapter = new SubEventAdapter(selectedEvent.getSubEvents());
            subEventListView.setAdapter(subEventAdapter);
        }
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        // Retry runs the whole load again, progress dialog included.
        loadSubEvents();
    }

    private void showInventoryError() {
        AlertDialog.Builder errorDialog = AlertDialogs.createDialogWithNegative(this,
                R.string.failed_inventory_service_title, R.string.failed_inventory_service_msg,
                R.string.button_retry, (dialog, which) -> onRetryClicked(dialog, which), R.string.button_cancel);
        // Not cancelable, so the user must choose retry or cancel.
        errorDialog.setCancelable(false);

        AlertDialog alert = errorDialog.create();
        alert.show();
    }

    private void selectSubEvent(int subEventIndex) {
        // The index points into selectedEvent.getSubEvents().
        RegistrationModel registrationModel = OnSiteApplication.getInstance().getModelManager().getRegistrationModel();
        registrationModel.setSelectedSubEventIndex(subEventIndex);
        // 1004 is the id that requestSucceeded checks before opening the create screen.
        registrationModel.getRootEventRegistrationQuestionsAsync(this, 1004);
    }

    private void openRegistrationCreate() {
        Intent intent = new Intent();
        intent.setClass(this, RegistrationCreateActivity.class);
        // CLEAR_TOP reuses an existing RegistrationCreateActivity and finishes what sits above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void setupHeader() {
        // Requires selectedEvent; the header shows its upper-cased name and date parts.
        super.setupHeader();

        ((TextView)findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
        ((TextView)findViewById(R.id.header_title)).setText(R.string.subevent_view_title);
        findViewById(R.id.header_left_button).setVisibility(View.GONE);
        findViewById(R.id.header_right_button).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.header_date_week)).setText(selectedEvent.getFormattedWeekday());
        ((TextView)findViewById(R.id.header_date_day)).setText(selectedEvent.getFormattedDay());
        ((TextView)findViewById(R.id.header_date_month)).setText(selectedEvent.getFormattedMonth());
    }

    @Override
    public void onBackPressed() {
        //Go back to the registration cart if it has registrations.
        if (ShoppingCart.getInstance().getRegistrations().size() > 0) {
            Intent intent = new Intent();
            intent.setClass(this, RegistrationCartActivity.class);
            startActivity(intent);
        } else {
            Intent eventIntent;
            OnSiteApplication app = (OnSiteApplication)getApplication();
            if(!app.hasKioskPassword()) {
            	eventIntent = new Intent(this, EventHomeActivity.class);
            } else {
            	eventIntent = new Intent(this, KioskHomeActivity.class);
            }
            eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(eventIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the null check. A missing event sends the user back to event
        // home, and the return skips all view setup.
        setContentView(R.layout.sub_event_list_view_layout);

        if (selectedEvent == null) {
            Logger.debug(getClass(), "missing essential param: rootEvent");
            restartToEventHome();
            return;
        }

        subEventListView = findViewById(R.id.registerViewSubEventListView);
        subEventListView.setOnItemClickListener(this);
        View goCartButton = findViewById(R.id.registerViewCartButton);
        goCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses this activity's own intent, so its extras go along to the cart.
                Intent intent = getIntent();
                intent.setClass(SubEventListActivity.this, RegistrationCartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // If items are already in registration cart, show cart button.
        if (ShoppingCart.getInstance().getRegistrations().size() > 0) {
            goCartButton.setVisibility(View.VISIBLE);
        } else {
            goCartButton.setVisibility(View.GONE);
        }

        //Set header view.
        setupHeader();
    }

    @Override
    protected void onDestroy() {
        // The loader exists only if a load was started.
        if (subEventLoader != null) {
            subEventLoader.clearListener();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on unavailable rows do nothing; position indexes the same list the adapter holds.
        if (selectedEvent.getSubEvents().get(position).isAvailable()) {
            selectSubEvent(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With EXTRA_NO_AUTO_SELECT set, or when there is no inventory or no sub events, it always
        // reloads, and after that load a single available sub event may be auto-selected.
        boolean noAutoSelect = getIntent().getBooleanExtra("EXTRA_NO_AUTO_SELECT", false);
        if (!noAutoSelect && selectedEvent.getSubEvents() != null && !selectedEvent.getSubEvents().isEmpty()
                && selectedEvent.hasInventory()) {
            SubEventAdapter subEventAdapter = new SubEventAdapter(selectedEvent.getSubEvents());
            subEventListView.setAdapter(subEventAdapter);
        } else {
            loadSubEvents();
        }
    }

    @Override
    public void requestFailed(int reason, int requestCode) {
        // No dialogs are shown on a finishing activity.
        if (!isFinishing()) {
            dismissProgressDialog();

            // Request 1023 gets no failure dialog, but the progress dialog is still dismissed.
            if (requestCode != 1023) {
                showFailedDialog(reason,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // alertDialog is dismissed and cleared so it is not dismissed
                                // twice.
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void requestSucceeded(int requestId) {
        // The base handling runs before the 1004 check.
        super.requestSucceeded(requestId);

        if (requestId == 1004) {
            Logger.info(getClass(), "request Succeeded");
            openRegistrationCreate();
        }
    }

    /**
     * The sub event list view adapter for sub event list view.
     * 
     */
    final class SubEventAdapter extends BaseAdapter {
        /**
         * Holds the caller's list itself, so changes to it show on the next redraw.
         */
        List<SubEvent> subEvents;

        public SubEventAdapter(List<SubEvent> openSubEvents) {
            super();

            this.subEvents = openSubEvents;
        }

        @Override
        public int getCount() {
            return subEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return subEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are sub event ids, not positions.
            return ((SubEvent)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // List cell view is defined by v3_list_double_line_cell.xml
            View itemView = (View)getLayoutInflater().inflate(R.layout.v3_list_double_line_cell, null);

            // Text color depends on whether the subevent is available
            boolean available = subEvents.get(position).isAvailable();

            TextView firstText = (TextView) itemView.findViewById(R.id.list_item_double_line_first_line_text);
            TextView secondText = (TextView) itemView.findViewById(R.id.list_item_double_line_second_line_text);
            int textColorId;
            if (available) {
                // getColor returns a color value, which is what setTextColor expects.
                textColorId = getResources().getColor(R.color.sub_event_text_normal);
            } else {
                textColorId = getResources().getColor(R.color.sub_event_text_disable);
            }
            // Set texts, text color and availability.
            firstText.setText(subEvents.get(position).getName());
            firstText.setTextColor(textColorId);
            secondText.setText(subEvents.get(position).getType());
            secondText.setTextColor(textColorId);
            // An unavailable row shows its sold-out label and hides the navigator arrow.
            itemView.findViewById(R.id.sold_out_text).setVisibility(available ? View.GONE : View.VISIBLE);

            ImageView navigator = (ImageView) itemView.findViewById(R.id.navigator);
            navigator.setVisibility(available ? View.VISIBLE : View.GONE);

            // The arrow icon is only built for available rows that have no drawable yet.
            if (available && navigator.getDrawable() == null) {
                IconDrawable navigatorIcon = new IconDrawable(getBaseContext(), ActiveFontIcons.ic_angle_right)
                        .colorRes(R.color.sub_event_navigator);
                navigator.setImageDrawable(navigatorIcon);
            }

            return itemView;
        }
    }
}
