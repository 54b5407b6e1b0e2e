package com.pelvivio.aps.onsite.activities;

import com.pelvivio.aps.onsite.service.model.AgencyModel;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;

import app.log.Logger;

/**
 * The screen base under its older member names: the same as OnSiteBaseActivity.
 */
public class BaseActivity extends OnSiteBaseActivity
{
  protected AgencyModel getAgencyManager()
  {
    return getAgencyModel2();
  }

  protected CheckInModel getCheckInManager()
  {
    return getCheckInModel2();
  }

  /** A screen opened without the data it shows starts the app over, like every other screen. */
  protected void handleMissingParam()
  {
    Logger.debug(getClass(), "Missing parameter, restarting.");
    restartApp();
  }

  /** Back on the first screen after sign-in leaves the app in the background. */
  protected void onRootBackPressed()
  {
    moveTaskToBack(true);
  }
}
