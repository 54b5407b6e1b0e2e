/*
 * Lists the root events of the selected organization and sends the chosen one to the event home or
 * to the config list. onResume fetches agency events (code 1002) when none are held or the
 * organization changed; otherwise it shows the held list. The 1002 response fills the list and
 * selects a lone event automatically. Selecting an event requests its configs (code 1028), and
 * that response decides the route.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.EventConfigInformation;
import com.pelvivio.aps.onsite.data.Organization;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import app.log.Logger;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EventListActivity extends OnSiteBaseActivity implements AdapterView.OnItemClickListener
{
    private Organization organization;
    private ListView listView;
    /**
     * Taken from the agency model in onCreate and replaced on each 1002 response.
     */
    private List<RootEvent> rootEvents;
    private List<EventConfigInformation> eventConfigs;
    private TextView noEventsWarning;

    private void loadEventConfigs()
    {
        // The result comes back in requestSucceeded with code 1028.
        getConfigModel().getEventConfigsAysnc(1028);
    }

    private void selectRootEvent(int position)
    {
        // Sets the inherited selected event, clears the cart's registrations and records the index
        // on the agency model, all before configs load.
        selectedEvent = rootEvents.get(position);
        ShoppingCart.getInstance().clearRegistrations();
        getAgencyModel().setSelectedRootEventIndex(position);
    }

    private void bindViews()
    {
        setContentView(R.layout.event_list_view_layout);
        this.listView = findViewById(R.id.eventListViewListView);
        this.listView.setOnItemClickListener(this);
        this.noEventsWarning = findViewById(R.id.tv_no_events_warning);
        this.setupHeader();
    }

    private void openConfigList()
    {
        Intent intent = new Intent();
        intent.setClass(this, EventConfigListActivity.class);
        startActivity(intent);
    }

    private void openEventHome()
    {
        Intent intent = new Intent();
        intent.setClass(this, EventHomeActivity.class);
        startActivity(intent);
    }

    private void routeAfterConfigLoad()
    {
        eventConfigs = getConfigModel().getEventConfigs();
        // One config with id -1 or event id 0 goes straight to the event home. Every other case,
        // an empty list included, opens the config list: two configs of an event open the list.
        if (eventConfigs.size() == 1 && (eventConfigs.get(0).getId() == -1 || eventConfigs.get(0).getEventId() == 0) ) {
            openEventHome();
        }
        else {
            openConfigList();
        }
    }

    @Override
    protected void setupHeader()
    {
        super.setupHeader();

        ((TextView) findViewById(R.id.header_context_title)).setText(organization.getName().toUpperCase());
        ((TextView) findViewById(R.id.header_title)).setText(R.string.event_list_title);
    }

    @Override
    protected void recreateActivity()
    {
        bindViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        organization = getAgencyModel().getSelectedOrganization();
        rootEvents = getAgencyModel().getAgencyEventsList();
        if (organization == null) {
            Logger.debug(getClass(), "missing essential param: organization");
            // Restarts the app when no organization is selected.
            restartApp();
        }
        bindViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectRootEvent(position);
        loadEventConfigs();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops event bus delivery to this activity while it is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Organization currentOrganization = getAgencyModel().getSelectedOrganization();

        // Refetches when no events are held or the selected organization's id differs; no root
        // event listener is passed here.
        if (rootEvents == null || rootEvents.size() == 0 || organization.getId() != currentOrganization.getId()) {
            organization = currentOrganization;
            getAgencyModel().getAgencyEvents(this, organization.getId(), 1002, null);
        }
        else {
            // The held list is shown without a new request.
            RootEventAdapter adapter = new RootEventAdapter(rootEvents);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void requestSucceeded(int requestCode)
    {
        super.requestSucceeded(requestCode);

        if (requestCode == 1002) {
            rootEvents = getAgencyModel().getAgencyEventsList();

            // The warning shows only for an empty result.
            if (rootEvents.size() == 0) {
                noEventsWarning.setVisibility(View.VISIBLE);
            }
            else {
                noEventsWarning.setVisibility(View.GONE);
            }

            RootEventAdapter adapter = new RootEventAdapter(rootEvents);
            listView.setAdapter(adapter);

            // A lone event is selected and its configs loaded without waiting for a tap.
            if (rootEvents.size() == 1) {
                selectRootEvent(0);
                loadEventConfigs();
            }
        }
        else if (requestCode == 1028) {
            eventConfigs = getConfigModel().getEventConfigs();

            // The lone config that passes this test is selected at index 0 before routing.
            // routeAfterConfigLoad repeats the same test and sends it to the event home.
            if (eventConfigs.size() == 1 && (eventConfigs.get(0).getId() == -1 || eventConfigs.get(0).getEventId() == 0)) {
                getConfigModel().setSelectedConfig(0);
            }

            routeAfterConfigLoad();
        }
    }

    final class RootEventAdapter extends BaseAdapter
    {
        /**
         * Holds the list it was given; a new adapter is built for each display.
         */
        List<RootEvent> events;

        public RootEventAdapter(List<RootEvent> events)
        {
            super();
            this.events = events;
        }

        @Override
        public int getCount()
        {
            return events.size();
        }

        @Override
        public Object getItem(int position)
        {
            return events.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the root event's id.
            return ((RootEvent) getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row for each position and fills the name and date parts from the
            // event.
            View v = getLayoutInflater().inflate(R.layout.v3_list_single_line_cell_with_date, null);
            RootEvent event = events.get(position);
            ((TextView) v.findViewById(R.id.list_item_single_line_text)).setText(event.getName());
            ((TextView) v.findViewById(R.id.event_date_week)).setText(event.getFormattedWeekday());
            ((TextView) v.findViewById(R.id.event_date_day)).setText(event.getFormattedDay());
            ((TextView) v.findViewById(R.id.event_date_month)).setText(event.getFormattedMonth());

            return v;
        }
    }


}
