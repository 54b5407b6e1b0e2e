/*
 * Lists the configurations of the selected event, reloaded from the config model on every resume
 * and detached on pause. Tapping a row stores its position as the selected config and opens
 * EventHomeActivity. On resume, if no config is selected yet and exactly one exists, that config
 * is selected and home opens without a tap. When the launching intent carries the
 * CURRENT_PROFILE_DELETE extra, back is ignored and home is started with no-history and clear-top
 * flags.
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
import com.pelvivio.aps.onsite.util.EventConfigDescriptionHelper;

import app.log.Logger;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EventConfigListActivity extends OnSiteBaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List<EventConfigInformation> eventConfigs;

    /**
     * Builds the layout and click handling but leaves the adapter unset; onResume attaches it.
     * recreateActivity reuses this method.
     */
    private void setupListView(){
        setContentView(R.layout.event_list_view_layout);
        listView = (ListView)findViewById(R.id.eventListViewListView);
        listView.setOnItemClickListener(this);
        setupHeader();
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();
        ((TextView)findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.config_list_title).toUpperCase());
    }

    @Override
    protected void recreateActivity(){
        setupListView();
    }

    @Override
    public void onBackPressed() {
        // With the extra present, back does nothing, so leaving the screen means choosing a
        // config.
        if(getIntent().hasExtra("CURRENT_PROFILE_DELETE")) return;
        super.onBackPressed();
    }

    /***********************************************************************************************
     Activity Lifecycle
     **********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        if(selectedEvent == null) {
            Logger.debug(getClass(), "missing essential param: organization");
            restartApp();
        }

        setupListView();
    }


    /***********************************************************************************************
     AdapterView.OnItemClickListener
     **********************************************************************************************/

    @Override
    public void onItemClick(AdapterView<?> adapterView, View listItem, int position, long id) {
        // The row position is used as the index into the config model's list, which is the same
        // list onResume handed to the adapter.
        getConfigModel2().setSelectedConfig(position);
        Intent newIntent = new Intent();
        newIntent.setClass(this, EventHomeActivity.class);
        if(getIntent().hasExtra("CURRENT_PROFILE_DELETE")) {
            // These flags keep EventHomeActivity out of the back stack and clear any activities
            // above an existing instance of it.
            newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(newIntent);
    }


    /***********************************************************************************************
     Activity Lifecycle
     **********************************************************************************************/

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the adapter and unregistering here pairs with onResume building a fresh
        // adapter on each return.
        listView.setAdapter(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is read again on each resume so rows reflect the config model's current
        // contents.
        eventConfigs = getConfigModel2().getEventConfigs();
        EventConfigAdapter adapter = new EventConfigAdapter(eventConfigs);
        listView.setAdapter(adapter);

        // If there is only one config, go to app home screen directly.
        if(getConfigModel2().getEventConfig()==null && getConfigModel2().getEventConfigs().size()==1){
            // Reached only when nothing is selected and the list has exactly one entry, so index 0
            // is that single config.
            getConfigModel2().setSelectedConfig(0);
            Intent newIntent = new Intent();
            newIntent.setClass(this, EventHomeActivity.class);
            if(getIntent().hasExtra("CURRENT_PROFILE_DELETE")) {
                newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(newIntent);
        }


    }

    /***********************************************************************************************
     List Adapter
     **********************************************************************************************/

    final class EventConfigAdapter extends BaseAdapter {
        /**
         * Keeps the list reference it was given; getCount and getView read it directly.
         */
        List<EventConfigInformation> configs;
        EventConfigDescriptionHelper descriptionHelper;

        public EventConfigAdapter(List<EventConfigInformation> configs) {
            this.configs = configs;
        }

        @Override
        public int getCount() {
            return configs.size();
        }

        @Override
        public Object getItem(int position) {
            return configs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the config's own id, not the row position.
            return ((EventConfigInformation)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View listItem = getLayoutInflater().inflate(R.layout.v3_list_double_line_with_index, null);
            EventConfigInformation config = configs.get(position);

            // Name.
            TextView name = (TextView)listItem.findViewById(R.id.list_item_double_line_first_line_text);
            String nameString = config.getName();
            // A null or empty name shows the default config name instead.
            if (nameString == null || nameString.equals("")){
                nameString = getString(R.string.config_default_name);
            }
            name.setText(nameString);

            // Details.
            TextView details = (TextView)listItem.findViewById(R.id.list_item_double_line_second_line_text);
            String summaryString = config.getConfig().getSummary();
            // When a config has no stored summary, a description is generated from its contents;
            // the helper field is replaced for each such row.
            if (summaryString == null) {
                descriptionHelper = new EventConfigDescriptionHelper(config.getConfig(), getApplicationContext());
                summaryString = descriptionHelper.getConfigDescription();
            }
            details.setText(summaryString);

            // Index.
            TextView index = (TextView)listItem.findViewById(R.id.list_item_double_line_index);
            // The index is 1-based, so position 0 displays "1".
            index.setText(String.valueOf(position + 1));

            return listItem;
        }
    }
}
