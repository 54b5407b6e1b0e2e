/*
 * Shows a read-only report for the selected event: overall totals from the root event report,
 * counts made on this device from default shared preferences keyed by event id, and a list of
 * sub-events with their remaining capacity. onCreate restarts the app when the report or the event
 * is missing. onResume resizes the list to its content.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.RootEventReport;
import com.pelvivio.aps.onsite.data.SubEventReport;

import app.log.Logger;

import java.util.List;

public class ReportActivity extends OnSiteBaseActivity {
    private RootEventReport rootEventReport;

    @Override
    protected void setupHeader() {
        super.setupHeader();

        ((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
        ((TextView) findViewById(R.id.header_title)).setText(R.string.report_report_title);

        findViewById(R.id.header_left_button).setVisibility(View.GONE);
        findViewById(R.id.header_right_button).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.header_date_week)).setText(selectedEvent.getFormattedWeekday());
        ((TextView)findViewById(R.id.header_date_day)).setText(selectedEvent.getFormattedDay());
        ((TextView)findViewById(R.id.header_date_month)).setText(selectedEvent.getFormattedMonth());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited onCreate may already have finished the activity, and then no layout is
        // set.
        if (isFinishing()) return;
        setContentView(R.layout.report_layout);

        rootEventReport = getEventModel2().getRootEventReport();

        if (rootEventReport == null || selectedEvent == null) {
            Logger.debug(getClass(), "missing essential param rootEventReport or rootEvent");
            restartApp();
            return;
        }

        ListView subEventListView = (ListView) findViewById(R.id.reportViewListView);

        TextView completedRegistrationTextView = (TextView) findViewById(R.id.reportViewCompletedRegistration);
        TextView completedCheckinTextView = (TextView) findViewById(R.id.reportViewCompletedCheckin);
        TextView availableRegistrationTextView = (TextView) findViewById(R.id.reportViewAvailableRegistration);
        TextView availableCheckinTextView = (TextView) findViewById(R.id.reportViewAvailableCheckin);

        // Totals of zero or below, or of 900000 and above, are shown as unlimited. For example, 0
        // or 900000 shows the unlimited text and 250 shows "250".
        if(rootEventReport.getTotalAvailable() <= 0 || rootEventReport.getTotalAvailable() >= 900000){
            availableRegistrationTextView.setText(R.string.event_home_unlimited);
        }else{
            availableRegistrationTextView.setText(String.valueOf(rootEventReport.getTotalAvailable()));
        }

        // The completed counts end with "/", and the check-in count is shown against total
        // registrations. For example, 40 check-ins out of 120 registrations gives "40/" beside
        // "120".
        completedRegistrationTextView.setText(rootEventReport.getTotalRegistrations() + "/");
        completedCheckinTextView.setText(rootEventReport.getTotalCheckins() + "/");
        availableCheckinTextView.setText(String.valueOf(rootEventReport.getTotalRegistrations()));

        TextView totalRegistrationOnDevice = (TextView) findViewById(R.id.reportViewTotalRegistrationOnThisDevice);
        TextView totalCheckinOnDevice = (TextView) findViewById(R.id.reportViewTotalCheckinsOnThisDevice);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Keys are the fixed prefix plus the event id, for example "key_total_registration7" for
        // event 7, and they read 0 when nothing has been stored.
        totalRegistrationOnDevice.setText(sharedPref.getInt("key_total_registration" + selectedEvent.getId(),0)+ " " + getString(R.string.report_on_this_device));
        totalCheckinOnDevice.setText(sharedPref.getInt("key_total_checkin" + selectedEvent.getId(),0)+ " " + getString(R.string.report_on_this_device));



        SubEventAdapter subEventAdapter = new SubEventAdapter(rootEventReport.getSubEventReports());
        subEventListView.setAdapter(subEventAdapter);

        setupHeader();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ListView list =  (ListView) findViewById(R.id.reportViewListView);
        // The list is null when onCreate stopped before setContentView.
        if(list != null){
            BaseOnSiteActivity.setListViewHeightToContent(list);
        }
    }

    private class SubEventAdapter extends BaseAdapter {

        private SubEventAdapter(List<SubEventReport> subEventReports) {
            this.subEventReports = subEventReports;
        }

        List<SubEventReport> subEventReports;

        @Override
        public int getCount() {
            // A null report list counts as empty, so the list shows no rows instead of failing.
            return subEventReports == null ? 0 : subEventReports.size();
        }

        @Override
        public Object getItem(int position) {
            return subEventReports.get(position);
        }

        @Override
        public long getItemId(int position) {
            SubEventReport report = (SubEventReport) getItem(position);
            return report.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new cell for every position and ignores convertView.
            View view = getLayoutInflater().inflate(R.layout.v3_event_report_single_line_cell_with_number, null);

            TextView eventNameTextView = (TextView) view.findViewById(R.id.reportListItemSubEventName);

            SubEventReport subEventReport = (SubEventReport) getItem(position);

            eventNameTextView.setText(subEventReport.getName());

            int availableCount = subEventReport.getRegistrationsAvailable();

            TextView eventCapacityTextView = (TextView) view.findViewById(R.id.reportListItemSubEventCapacity);
            // Here zero counts as a real number, unlike the total above. For example, 0 reads "0"
            // with the available label, -1 reads unlimited, and 900000 reads unlimited.
            if(availableCount <0 || availableCount >= 900000){
                eventCapacityTextView.setText(getString(R.string.report_capacity_unlimited2));
            }else{
                eventCapacityTextView.setText(String.valueOf(availableCount) + " " + getString(R.string.event_addons_view_available_count_label));
            }

            return view;
        }
    }

}
