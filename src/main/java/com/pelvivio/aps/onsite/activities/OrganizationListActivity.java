/*
 * Shows the organizations of the current agency in a list and opens the event list for the one the
 * user picks. On resume, if no list has been loaded yet, the agency manager is asked for it under
 * request code 1002. When that request succeeds, populateOrganizations builds the adapter and
 * picks the entry at once if there is exactly one. Picking stores the chosen index in the agency
 * manager before EventListActivity starts, so that screen can read the choice. On create, the FCM
 * registration tied to the session cookie is also removed.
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
import com.pelvivio.aps.onsite.data.Organization;

import java.util.List;

import onsite.module.fcm.FcmFacade;
import onsite.module.user.UserSession;

public class OrganizationListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
  private ListView listView;
  /**
   * Stays null until request 1002 succeeds; onResume uses null to decide between fetching and
   * reusing the cached list.
   */
  private List<Organization> organizations;

  private void selectOrganization(int index)
  {
    // set the selected org
    getAgencyManager().setSelectedOrgIndex(index);
    // open the event selection window
    Intent intent = new Intent();
    intent.setClass(this, EventListActivity.class);
    startActivity(intent);
  }

  private void initListView()
  {
    setContentView(R.layout.org_view_layout);
    listView = (ListView) findViewById(R.id.orgViewListView);
    listView.setOnItemClickListener(this);
    setupHeader();
  }

  private void populateOrganizations()
  {
    organizations = getAgencyManager().getAgencyOrganizationsList();
    OrganizationAdapter orgAdapter = new OrganizationAdapter(organizations);
    this.listView.setAdapter(orgAdapter);

    // With exactly one organization there is nothing to choose, so the screen goes straight on to
    // the event list. For example, a size of 1 calls selectOrganization(0).
    if (organizations.size() == 1)
      selectOrganization(0);
    if (progressDialog != null)
      progressDialog.dismiss();
  }

  @Override
  protected void setupHeader()
  {
    super.setupHeader();
    ((TextView) findViewById(R.id.header_context_title)).setText(R.string.org_select_subtitle);
    ((TextView) findViewById(R.id.header_title)).setText(R.string.org_select_title);
  }

  @Override
  protected void recreateActivity()
  {
    // This sets a fresh layout and list view with no adapter; the list is filled again only when
    // onResume or a later request success attaches one.
    initListView();
  }

  public void onBackPressed()
  {
    onRootBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // If the base onCreate has already finished the activity, the layout and FCM work are skipped.
    if (isFinishing()) return;
    initListView();
    // The call needs the cookie from the current UserSession, so it runs after the base setup in
    // onCreate.
    FcmFacade.unregister(getApplication(), UserSession.getInstance().getCookie());
  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id)
  {
    selectOrganization(index);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // When the list is already cached, a new adapter is built from it with no new request.
    if (organizations == null)
      getAgencyManager().getAgencyOrganizations(this, 1002);
    else
    {
      OrganizationAdapter orgAdapter = new OrganizationAdapter(organizations);
      listView.setAdapter(orgAdapter);
    }
  }

  public void requestStarted(int requestCode)
  {
    // Only the organization request is passed on to the base start handling; other request codes
    // are ignored here.
    if (requestCode == 1002)
      super.requestStarted(requestCode);
  }

  public void requestSucceeded(int requestCode)
  {
    super.requestSucceeded(requestCode);
    // The base handler runs first, and then the list is filled for the organization request only.
    if (requestCode == 1002)
      populateOrganizations();
  }

  final class OrganizationAdapter extends BaseAdapter
  {
    /**
     * Holds the list it was built with; it is the same list object the activity caches.
     */
    List<Organization> organizations;

    public OrganizationAdapter(List<Organization> organizations)
    {
      this.organizations = organizations;
    }

    public int getCount()
    {
      return this.organizations.size();
    }

    public Object getItem(int arg0)
    {
      return this.organizations.get(arg0);
    }

    public long getItemId(int arg0)
    {
      Organization o = (Organization) this.getItem(arg0);
      // The row id is the organization's own id, not its position.
      return o.getId();
    }

    public View getView(int arg0, View arg1, ViewGroup arg2)
    {
      // A new cell is inflated on every call, and any recycled view passed in is replaced.
      arg1 = getLayoutInflater().inflate(R.layout.v3_list_single_line_cell, null);
      TextView textView = (TextView) arg1.findViewById(R.id.list_item_single_line_text);
      textView.setText(organizations.get(arg0).getName());
      return arg1;
    }
  }
}
