package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.TeamRegistrationDisplay;
import com.pelvivio.aps.onsite.widgets.RegListAdapter;

import app.log.Logger;

import java.util.List;

/**
 * Shows the members of the team selected in the check-in search. Tapping a member loads its
 * detail registration, then opens a check-in screen that comes back here when done.
 */
public class TeamMemberActivity extends OnSiteBaseActivity implements AdapterView.OnItemClickListener
{
  private TeamRegistrationDisplay team;
  private List<RegistrationDisplayObject> members;
  private ListView listView;

  @Override
  protected void setupHeader()
  {
    super.setupHeader();
    ((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());
    ((TextView) findViewById(R.id.header_title)).setText(team.getTeamName().toUpperCase());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (isFinishing()) return;
    team = getCheckInModel2().getSelectedTeamFromSearchResult();
    if (team == null || selectedEvent == null)
    {
      Logger.debug(getClass(), "missing essential param: teamRegistration");
      restartToEventHome();
      return;
    }
    setContentView(R.layout.team_member_layout);
    listView = (ListView) findViewById(R.id.teamMemberRegListView);
    listView.setOnItemClickListener(this);
    setupHeader();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
  {
    RegistrationDisplay regDisplay = (RegistrationDisplay) members.get(pos);
    Logger.info(getClass(), "onItemClick: Registration: " + regDisplay.getId());
    getCheckInModel2().getDetailRegistrationAsync(this, regDisplay.getId(), 1013);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    listView.setAdapter(null);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The members come back through requestSucceeded or requestFailed under code 1018.
    getCheckInModel2().getTeamMembersAsync(this, team.getTeamName(), 1018);
  }

  @Override
  public void requestSucceeded(int requestCode)
  {
    super.requestSucceeded(requestCode);
    if (requestCode == 1018)
    {
      members = getCheckInModel2().getTeamMembers();
      if (members.isEmpty())
      {
        new AlertDialog.Builder(this).setMessage(R.string.check_in_search_empty_result)
            .setPositiveButton(R.string.dialog_button_ok, null).create().show();
      }
      else
      {
        listView.setAdapter(new RegListAdapter(this, members));
      }
    }
    else if (requestCode == 1013)
    {
      // As for package groups: the detail screen unless only fast merchandise fulfilment applies.
      Intent nextIntent = new Intent();
      nextIntent.putExtra("EXTRA_FROM_TEAM_CHECK_IN", true);
      if (getConfigModel2().getEventConfig().isFastCheckIn() || !getCheckInModel2().isFastMerchandiseFulfillment())
      {
        nextIntent.setClass(this, CheckInDetailActivity.class);
      }
      else
      {
        nextIntent.setClass(this, CheckInFulfillCompletedActivity.class);
      }
      startActivity(nextIntent);
    }
  }
}
