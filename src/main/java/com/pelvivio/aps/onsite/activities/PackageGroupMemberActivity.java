/*
 * Lists the registrations in the package group chosen from search results and opens check-in for
 * the member the user taps. Every onResume asks the check-in manager for the members by the
 * group's name under request 1022, and onPause clears the adapter. On success the manager's member
 * list is either shown through RegListAdapter or replaced by an "empty" alert. Tapping a member
 * requests that registration's details under 1013. Success on that request opens either the
 * check-in detail screen or the fulfilment-completed screen, and in both cases the intent is
 * flagged as coming from package check-in.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.PackageGroupRegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.widgets.RegListAdapter;

import app.log.Logger;

import java.util.List;

public class PackageGroupMemberActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
  private PackageGroupRegistrationDisplay packageGroup;
  private List<RegistrationDisplayObject> members;
  private ListView listView;

  private void populateMembers()
  {
    RegListAdapter adapter = new RegListAdapter(this, members);
    listView.setAdapter(adapter);
  }

  private void requestMembers()
  {
    // The package group name is the only key sent, so the header and the request both depend on
    // the group picked in search.
    getCheckInManager().getPackageGroupMembersAsync(this, packageGroup.getPackageGroupName(), 1022);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Methods overrides
  ///////////////////////////////////////////////////////////////////////////////
  @Override
  protected void setupHeader()
  {
    super.setupHeader();
    ((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
    String pgName = packageGroup.getPackageGroupName().toUpperCase();
    ((TextView) findViewById(R.id.header_title)).setText(pgName);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.team_member_layout);

    // get params
    packageGroup = getCheckInManager().getSelectedPackageGroupFromSearchResult();
    if (packageGroup == null)
    {
      Logger.debug(getClass(), "missing essential param: packageGroupRegistration");
      handleMissingParam();
    }

    listView = (ListView) findViewById(R.id.teamMemberRegListView);
    listView.setOnItemClickListener(this);
    setupHeader();
  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
  {
    // The position indexes the members list kept from the last 1022 success, and the entry is cast
    // to RegistrationDisplay.
    RegistrationDisplay regDisplay = (RegistrationDisplay) members.get(pos);
    // The id string is parsed and then turned back into a string, which normalizes it: for example
    // "0042" is sent as "42". A non-numeric id throws NumberFormatException.
    long regId = Long.parseLong(regDisplay.getId());
    Logger.info(this.getClass(), "onItemClick: Registration: " + regId);
    getCheckInManager().getDetailRegistrationAsync(this, String.valueOf(regId), 1013);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The adapter is dropped on pause; onResume requests the members again and sets a new adapter
    // when they arrive.
    listView.setAdapter(null);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    requestMembers();
  }

  public void requestFailed(int reason, int requestCode)
  {
    // For request 1022 the progress dialog is dismissed, an alert is shown and the screen is left.
    // Every other failure goes to the base handler.
    if (requestCode == 1022)
    {
      dismissProgressDialog();
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setMessage("server issue").setPositiveButton(R.string.dialog_button_ok, null);
      AlertDialog alert = alertBuilder.create();
      alert.show();
      this.onBackPressed();
      return;
    }
    else
    {
      super.requestFailed(reason, requestCode);
    }
  }

  public void requestSucceeded(int requestCode)
  {
    super.requestSucceeded(requestCode);
    if (requestCode == 1022)
    {
      // The activity's list is replaced with the manager's latest result on each success, so taps
      // always index the list currently shown.
      members = getCheckInManager().getPackageGroupMembers();
      int memberCount = members.size();
      if (memberCount == 0)
      {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.check_in_search_empty_result);
        alertBuilder.setPositiveButton(R.string.dialog_button_ok, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
      }
      else
      {
        populateMembers();
      }
    }
    else if (requestCode == 1013)
    {
      Intent nextIntent = new Intent();
      // The detail screen opens when fast check-in is on, or when fast merchandise fulfilment is
      // off. Only fast check-in off together with fast fulfilment on leads to the
      // fulfilment-completed screen.
      if (getConfigModel2().getEventConfig().isFastCheckIn() || !getCheckInManager().isFastMerchandiseFulfillment()) {
        nextIntent.putExtra("EXTRA_FROM_PACKAGE_CHECK_IN", true);
        nextIntent.setClass(this, CheckInDetailActivity.class);
        startActivity(nextIntent);
      } else {
        nextIntent.putExtra("EXTRA_FROM_PACKAGE_CHECK_IN", true);
        nextIntent.setClass(this, CheckInFulfillCompletedActivity.class);
        startActivity(nextIntent);
      }
    }
  }
}
