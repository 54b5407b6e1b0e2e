/*
 * Base activity that turns service request lifecycle events into UI: a progress dialog while a
 * request runs, an error dialog that closes the activity on failure, and a header icon for the
 * registrations cache status. It is registered on the default EventBus only between onResume and
 * onPause, so events posted while paused are not handled here. onRequestResult maps result codes
 * 1, 2 and 3 to requestStarted, requestFailed and requestSucceeded. Request code 1023 is the app
 * version check, issued on resume until it succeeds online; it fails silently and may show a
 * blocking dialog that sends the user to the store.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.network.NetworkStatusChangedEvent;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestResultEvent;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCache;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCachePerformanceReportEvent;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatus;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatusChangedEvent;

import app.log.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnSiteBaseActivity extends BaseOnSiteActivity implements
    OnSiteServiceRequestListener {
  protected AlertDialog alertDialog;

  /** Represents ongoing loading dialog **/
  protected Dialog progressDialog;
  int currentRequestCode;

  AlertDialog performanceDialog;

  DialogInterface.OnClickListener finishListener = null;

  /**
   * The dialog cannot be cancelled, so the OK button is the only way out.
   */
  private void showVersionUnsupportedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.version_support_title);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final String appPackageName = getPackageName();
        // The market URI is tried first; if no installed app handles it, ActivityNotFoundException
        // falls back to the web store URL.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // Open the store page then exit app
        System.exit(0);
        // App should exit and user will install the new one
      }
    }).setMessage(R.string.version_support_description);
    AlertDialog versionUnsupportedDialog = builder.create();
    versionUnsupportedDialog.show();
  }

  /**
   * While the status is UPDATING the header icon spins around its centre, one full turn per 1000
   * ms, repeating forever; any other status hides it. Layouts without the icon view are left
   * alone.
   */
  private void updateCacheStatusIndicator(RegistrationsCacheStatus status) {
    Logger.info(getClass(), "updateCacheStatusIndicator started.");
    ImageView cacheStatusView = (ImageView) findViewById(R.id.header_cache_status);
    if (cacheStatusView != null) {
      if (status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING) {
        RotateAnimation anim =
            new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);

        cacheStatusView.startAnimation(anim);
        cacheStatusView.setVisibility(View.VISIBLE);
      } else {
        cacheStatusView.setVisibility(View.GONE);
      }
    }
    Logger.info(getClass(), "updateCacheStatusIndicator exited.");
  }

  /**
   * @return listener to respond to error dialog. It closes the dialog and leaves the activity.
   */
  private DialogInterface.OnClickListener getFinishListener() {
    // Created lazily once and reused for every later failure dialog.
    if (finishListener == null) {
      initFinishListener();
    }
    return finishListener;
  }

  /**
   * Translates error reason code to error message
   * 
   * @param reason error reason
   * @return error message
   */
  private String getErrorMessage(int reason) {
    // Codes not listed here, such as 0, 5 or 6, leave the message empty, so the failure dialog
    // shows only its title.
    String errorMsg = "";
    switch (reason) {
      case 4:
        errorMsg = getString(R.string.sync_service_json_error);
        break;
      case 2:
        errorMsg = getString(R.string.sync_service_network_error);
        break;
      case 1:
        errorMsg = getString(R.string.sync_service_network_offline);
        break;
      case 3:
        errorMsg = getString(R.string.sync_service_bad_request);
        break;
      case 7:
        errorMsg = getString(R.string.sync_service_user_cancel);
        break;
    }
    return errorMsg;
  }

  /**
   * Initialize a listener that closes the currently displayed dialog and finishes the activity
   */
  private void initFinishListener() {
    finishListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Finishing depends on alertDialog still being set, and it is nulled here, so a second
        // click on the same dialog does nothing.
        if (alertDialog != null) {
          alertDialog.dismiss();
          alertDialog = null;
          finish();
        }
      }
    };
  }

  protected void showFailedDialog(int reason, DialogInterface.OnClickListener action) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.alert_dialog_title_failed);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.dialog_button_ok, action);
    builder.setMessage(getErrorMessage(reason));
    // Stored in the field so the finish listener can dismiss whichever failure dialog is current.
    alertDialog = builder.create();
    if (!isFinishing()) alertDialog.show();
  }

  protected void showProgressDialog(boolean shouldCancelRequest) {
    Logger.info(getClass(), "a progress dialog started: " + shouldCancelRequest);
    Logger.info(getClass(), "a progress dialog for: " + currentRequestCode);
    // The log lines above still run when the activity is finishing; only the dialog is skipped.
    if (isFinishing()) return;

    // At most one progress dialog exists. A later requestStarted while one is showing keeps it,
    // along with the cancel behaviour chosen by the first call.
    if (progressDialog == null) {
      OnSiteApplication app = OnSiteApplication.getInstance();
      if (shouldCancelRequest) {
        progressDialog =
            app.createLoadingDialog(this, getResources().getString(R.string.dialog_loading_msg),
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, for example with the back key, stops the running
                    // request for this activity, using the same -1 argument as cancelRequest.
                    OnSiteApplication.getInstance().getService().stopRequest(OnSiteBaseActivity.this, -1);
                  }
                });
      } else {
        progressDialog =
            app.createLoadingDialog(this, getResources().getString(R.string.dialog_loading_msg),
                null);
      }
      progressDialog.show();
    }

  }

  protected void updateCacheStatus(RegistrationsCacheStatus status) {
    updateCacheStatusIndicator(status);
  }

  protected void setupHeader() {
    if (Build.VERSION.SDK_INT >= 19) {
      LinearLayout titleLayout = (LinearLayout) findViewById(R.id.header_title_container);
      if (titleLayout != null) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
        // Each call multiplies the current top margin again, for example 8 becomes 24, so calling
        // this twice would give 72.
        lp.setMargins(lp.getMarginStart(), lp.topMargin * 3, lp.getMarginEnd(), lp.bottomMargin);
        titleLayout.setLayoutParams(lp);
      }
    }

    // These header views must exist in the layout; findViewById returning null would throw here.
    findViewById(R.id.header_left_button).setVisibility(View.GONE);
    findViewById(R.id.header_right_button).setVisibility(View.GONE);
    findViewById(R.id.header_date_pane).setVisibility(View.GONE);
    findViewById(R.id.header_title).requestFocus();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void cacheStatusChanged(RegistrationsCacheStatusChangedEvent event) {
    Logger.info(getClass(), "cacheStatusChanged started.");
    updateCacheStatus(event.getStatus());
    Logger.info(getClass(), "cacheStatusChanged exit.");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.info(getClass(), "OnCreate started.");
    super.onCreate(savedInstanceState);
    Logger.info(getClass(), "OnCreate exited.");
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onNetworkStatusChanged(final NetworkStatusChangedEvent event) {
    refreshNetworkState();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pausing cancels the running request and its progress dialog unless a subclass overrides
    // shouldCancelOnPause.
    if (shouldCancelOnPause()) {
      cancelRequest();
    }

    // Pairs with the register call in onResume; results posted while paused are not delivered to
    // this activity.
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final synchronized void onRequestResult(OnSiteServiceRequestResultEvent event) {
    if (event.getResult() == 3) {
      requestSucceeded(event.getRequestCode());
    } else if (event.getResult() == 1) {
      requestStarted(event.getRequestCode());
    } else if (event.getResult() == 2) {
      requestFailed(event.getReason(), event.getRequestCode());
    }
  }

  @Override
  protected void onResume() {
    Logger.info(getClass(), "onResume started.");
    super.onResume();

    refreshNetworkState();

    // The flag is set only after a successful check while online, so a failed or offline check is
    // tried again on the next resume.
    if (!OnSiteApplication.getInstance().getServiceData().isVersionChecked()) {
      if (OnSiteApplication.isOnline())
        OnSiteApplication.getInstance().getService().getIsVersionSupported(1023);
    }

    EventBus.getDefault().register(this);

    // Cache status changes are missed while paused, so the indicator is read from the cache
    // directly.
    refreshCacheStatus();

    Logger.info(getClass(), "onResume exited.");
  }

  @Override
  public void requestFailed(int reason, int requestCode) {
    if (isFinishing()) return;
    dismissProgressDialog();

    // the version check request fails silently
    if(requestCode == 1023) {
      return;
    }

    // The failure dialog's OK button dismisses it and finishes the activity.
    showFailedDialog(reason, getFinishListener());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void requestPerformanceInformationReceived(RegistrationsCachePerformanceReportEvent event) {
    if (isFinishing()) return;
    // Only one performance report is shown at a time; reports arriving while it is open are
    // dropped.
    if (performanceDialog != null && performanceDialog.isShowing()) return;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(event.getReport()).setPositiveButton(R.string.dialog_button_ok, null);
    performanceDialog = builder.create();
    performanceDialog.show();
  }

  @Override
  public void requestStarted(int requestCode) {
    if (isFinishing()) return;
    currentRequestCode = requestCode;
    // Request 1003 gets a progress dialog whose cancel does not stop the request; every other
    // code's dialog stops the request when cancelled.
    if (requestCode == 1003) {
      showProgressDialog(false);
    } else {
      showProgressDialog(true);
    }
  }

  @Override
  public void requestSucceeded(int requestCode) {
    if(!isFinishing())
      dismissProgressDialog();

    // If the device is offline when the check succeeds, the checked flag stays false and the check
    // runs again on the next resume.
    if(requestCode == 1023 && OnSiteApplication.isOnline()) {
      if(!OnSiteApplication.getInstance().getServiceData().isVersionSupported()) {
        showVersionUnsupportedDialog();
      }

      OnSiteApplication.getInstance().getServiceData().setIsVersionChecked(true);
    }
  }

  protected void cancelRequest() {
    dismissProgressDialog();
    OnSiteApplication.getInstance().getService().stopRequest(this, -1);
  }

  protected void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Nulled even when not showing, so the next showProgressDialog builds a fresh dialog.
    progressDialog = null;
  }

  protected void refreshCacheStatus() {
    // If no cache is returned, the indicator keeps its current state.
    RegistrationsCache cache = OnSiteApplication.getInstance().getService().getRegistrationsCache(null);
    if (cache != null) {
      updateCacheStatus(cache.getCurrentCacheStatus());
    }
  }

  /**
   * Empty hook, called on resume and on every network status event; subclasses override it to
   * update their UI.
   */
  protected void refreshNetworkState() {}

  /**
   * Check if an in process request should be cancelled when the activity is paused. By default it
   * is cancelled. Subclasses may override this to keep the request running.
   */
  protected boolean shouldCancelOnPause() {
    return true;
  }
}
