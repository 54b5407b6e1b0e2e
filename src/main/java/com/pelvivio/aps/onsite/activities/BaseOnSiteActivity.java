/*
 * Base activity that the app's screens extend. On creation it sends users without a valid session
 * to the login screen, relaunches through the event home screen if the process was not marked as
 * started from there, copies the selected event and organization from the agency model, creates a
 * dim-screen wake lock and records the current country and language codes. The wake lock is held
 * between onStart and onStop. onResume compares the recorded codes with the live configuration,
 * and changeLocale updates both the configuration and the recorded codes. Model getters read from
 * the application's model manager on every call.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.Organization;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.service.VersionUpgradeListener;
import com.pelvivio.aps.onsite.service.model.AgencyModel;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;
import com.pelvivio.aps.onsite.service.model.ConfigModel;
import com.pelvivio.aps.onsite.service.model.EventModel;
import com.pelvivio.aps.onsite.service.model.RegistrationModel;
import com.pelvivio.aps.onsite.service.model.ThumbnailDownloadModel;
import com.pelvivio.aps.onsite.util.language.LanguageHelper;

import app.log.Logger;

import java.util.Locale;

import onsite.module.user.UserSession;

public class BaseOnSiteActivity extends Activity implements VersionUpgradeListener
{
    /**
     * Shared by every activity in the process. The only write in this class sets it to true, so it
     * stays true until the process ends, which restartApp does on purpose.
     */
    private static boolean sLaunchedFromHome = false;

    /**
     * Both accessors are static synchronized and lock the class object, so a write from one thread
     * is seen by reads on another.
     */
    public synchronized static boolean isLaunchedFromHome()
    {
        return sLaunchedFromHome;
    }

    public synchronized static void markLaunchedFromHome()
    {
        sLaunchedFromHome = true;
    }

    /**
     * Created in onCreate only when the login redirect does not return early, so it can be null.
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Recorded in onCreate and changeLocale, then compared case-insensitively in onResume.
     */
    protected String countryCode;
    protected String languageCode;

    /**
     * Read once in onCreate from the agency model and not refreshed on resume.
     */
    protected Organization selectedOrganization;

    protected RootEvent selectedEvent;

    /**
     * Adds up each row's measured height, then adds one divider per gap between rows. For example,
     * three 40 px rows with a 2 px divider give 120 + 2 × 2 = 124 px. Each row is built new by
     * passing a null convertView. measure(0, 0) passes UNSPECIFIED specs, so each row reports its
     * natural size.
     */
    public static void setListViewHeightToContent(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    /**
     * Each call asks the application singleton's model manager again, so nothing is cached in the
     * activity. onCreate calls this method directly, so overriding getAgencyModel does not change
     * what onCreate reads.
     */
    protected AgencyModel getAgencyModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
    }

    protected CheckInModel getCheckInModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getCheckInModel();
    }

    protected ConfigModel getConfigModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getConfigModel();
    }

    protected EventModel getEventModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getEventModel();
    }

    protected RegistrationModel getRegistrationModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getRegistrationModel();
    }

    protected ThumbnailDownloadModel getThumbnailDownloadModel2()
    {
        return OnSiteApplication.getInstance().getModelManager().getThumbnailDownloadModel();
    }

    protected AgencyModel getAgencyModel() { return getAgencyModel2(); }

    protected CheckInModel getCheckInModel() { return getCheckInModel2(); }

    protected ConfigModel getConfigModel() { return getConfigModel2(); }

    protected EventModel getEventModel() { return getEventModel2(); }

    protected RegistrationModel getRegistrationModel() { return getRegistrationModel2(); }

    protected ThumbnailDownloadModel getThumbnailDownloadModel() { return getThumbnailDownloadModel2(); }

    /**
     * Starts the event home screen, then ends the whole process with System.exit. That also resets
     * the static launched-from-home flag.
     */
    protected void restartApp()
    {
        Intent newIntent = new Intent(this, EventHomeActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(newIntent);
        Logger.debug(getClass(), "OnCreate self killed.");
        System.exit(0);
    }

    /**
     * Finishes this screen and replaces the whole task with the event home screen through
     * CLEAR_TASK. Unlike restartApp, the process keeps running.
     */
    protected void restartToEventHome()
    {
        finish();
        Intent newIntent = new Intent(this, EventHomeActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(newIntent);
        Logger.debug(getClass(), "OnCreate self killed.");
    }

    protected void recreateActivity()
    {
        recreate();
    }

    @Override
    public void onCheckVersionUpgradeCompleted(String title, String message)
    {
        // The dialog cannot be cancelled, so only a button closes it. Cancel just closes it. OK
        // opens the app's store listing through an ACTION_VIEW intent.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String url = "https://play.google.com/store/apps/details?id=com.pelvivio.aps.onsite";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        }).create();

        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.info(getClass(), "OnCreate started.");
        // super.onCreate must run first. If the redirect returns early, the wake lock, the locale
        // codes and the selected event stay unset for this instance.
        super.onCreate(savedInstanceState);

        if (redirectToLoginIfNeeded())
        {
            return;
        }

        // Translucent status bar on API 19 and newer only.
        if (Build.VERSION.SDK_INT >= 19)
        {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (!isLaunchedFromHome())
        {
            Logger.debug(getClass(), "App didn't launch from home, need to relaunch!");
            restartApp();
        }

        // Uses a 32-bit window format with dithering.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        AgencyModel agencyModel = getAgencyModel2();
        this.selectedEvent = agencyModel.getSelectedRootEvent();
        this.selectedOrganization = agencyModel.getSelectedOrganization();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "OnSite::ScreenLock");
        // Not reference counted, so the single release in onStop frees it however many times it
        // was acquired. It is acquired in onStart, so a screen shown again holds it again.
        this.screenWakeLock.setReferenceCounted(false);

        Configuration config = getResources().getConfiguration();
        countryCode = config.locale.getCountry();
        languageCode = config.locale.getLanguage();
        Logger.info(getClass(), "OnCreate end.");
    }

    /**
     * The session is checked again here because it can become invalid while the screen is in the
     * background.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (redirectToLoginIfNeeded())
        {
            return;
        }

        Configuration config = getResources().getConfiguration();
        // The activity is rebuilt when the country or the language differs from the recorded
        // ones. The new codes are stored afterwards.
        if (!countryCode.equalsIgnoreCase(config.locale.getCountry()) || !languageCode.equalsIgnoreCase(config.locale.getLanguage()))
        {
            recreateActivity();
            countryCode = config.locale.getCountry();
            languageCode = config.locale.getLanguage();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The null check covers an onCreate that returned early before creating the lock.
        if (this.screenWakeLock != null)
        {
            this.screenWakeLock.acquire();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        this.screenWakeLock.release();
    }

    protected void logout()
    {
        // Signs out and clears the cart before starting login. NEW_TASK with CLEAR_TASK removes
        // every earlier screen, including this one, from the back stack.
        OnSiteApplication.getInstance().signOutAll();
        ShoppingCart.destroy();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Sets the process default locale, updates the resource configuration in place and stores the
     * new codes. It then tells LanguageHelper and recreates the activity so that views are
     * inflated again with the new locale's resources.
     */
    protected void changeLocale(String language, String country)
    {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        countryCode = country;
        languageCode = language;

        LanguageHelper.setNewLocal(locale);
        recreateActivity();
    }

    /**
     * Returns true if access to this activity requires a person to be logged in.
     * 
     * <p>
     * Override this method on {@link Activity}s to which you intend to have anonymous access.
     */
    protected boolean isLoginRequired()
    {
        return true;
    }

    private boolean redirectToLoginIfNeeded()
    {
        // All three conditions must hold. The class-name comparison stops the login screen from
        // redirecting to itself even if it keeps isLoginRequired returning true. A true result
        // tells the caller to stop its own work.
        if (isLoginRequired() && !UserSession.getInstance().isAuthValid() && !LoginActivity.class.getName().equals(getClass().getName()))
        {
            LoginActivity.relaunch(this);
            return true;
        }

        return false;
    }
}
