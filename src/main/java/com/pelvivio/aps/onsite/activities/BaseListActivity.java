package com.pelvivio.aps.onsite.activities;

/**
 * Base for screens that show one list of their own (the list view is in each screen's layout).
 */
public class BaseListActivity extends OnSiteBaseActivity
{
}
