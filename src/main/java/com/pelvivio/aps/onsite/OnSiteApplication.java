/*
 * Application subclass that sets up the process in onCreate: logging, REST and push clients,
 * Firebase, error reporting, a connectivity receiver, icon fonts, the service layer and a
 * persisted device UUID. The service and model manager are lazily created static singletons
 * reached through getService and getModelManager; signOutAll signs both out and clears them so the
 * next call rebuilds them. Static accessors expose the instance and an overridable context, both
 * null until onCreate or setAppContext runs. Helpers build a spinning loading dialog, store the
 * kiosk password and write byte arrays to external storage.
 */
package com.pelvivio.aps.onsite;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.push.PushListener;
import com.pelvivio.aps.onsite.network.NetworkStateReceiver;
import com.pelvivio.aps.onsite.service.RootEventReportFromUserEvent;
import com.pelvivio.aps.onsite.service.ServiceDataInterface;
import com.pelvivio.aps.onsite.service.ServiceImp;
import com.pelvivio.aps.onsite.service.ServiceInterface;
import com.pelvivio.aps.onsite.service.UserService;
import com.pelvivio.aps.onsite.service.diagnostics.ErrorReporter;
import com.pelvivio.aps.onsite.service.model.ModelManager;
import com.pelvivio.aps.onsite.util.NetworkUtil;
import com.pelvivio.aps.onsite.util.font.ActiveFontIconModule;
import com.google.firebase.FirebaseApp;
import com.joanzapata.iconify.Iconify;

import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import onsite.module.fcm.FcmFacade;
import onsite.module.retrofit.RestClient;

import org.greenrobot.eventbus.EventBus;

/**
 * @see android.app.Application
 * 
 *      Customize Base Application object of the system.
 *
 */
public class OnSiteApplication extends androidx.multidex.MultiDexApplication {
	private NetworkStateReceiver connectivityReceiver = null;
	/**
	 * When set through setAppContext, getAppContext returns this instead of the application
	 * instance.
	 */
	private static Context appContext = null;

	/**
	 * Static, so one service and one model manager are shared process-wide until signOutAll clears
	 * them.
	 */
	protected static ServiceInterface serviceInstance = null;
	protected static ModelManager modelManagerInstance = null;

	private static OnSiteApplication instance = null;

    /**
     * Computed once in onCreate from the screen size class; it is not recomputed on later
     * configuration changes.
     */
    private boolean isTablet = false;

	/**
	 * Applies a relaxed {@link StrictMode} policy.
	 */
    static void applyRelaxedStrictMode() {
		// Sets StrictMode.ThreadPolicy.LAX on whichever thread calls it.
		relaxStrictMode();
	}

	/**
	 * Relaxes {@link StrictMode} if the OS version is high enough. It is relaxed on
	 * API level 9 and up, and once more at the front of the message queue on API level 16 and up.
	 */
	private static void applyStrictModeByVersion() {
		final int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
			relaxStrictMode();
		}

		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			// The Handler is bound to the calling thread's looper (the main thread when called
			// from onCreate), so the runnable reapplies the lax policy there after onCreate
			// returns, ahead of other queued messages.
			new Handler().postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					applyRelaxedStrictMode();
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void relaxStrictMode() {
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

    protected void initDataCenter() {
        
        final Context context = this.getBaseContext();
        
        DataCenter dataCenter = DataCenter.getInstance();

        // getService runs this before constructing ServiceImp, so the DataCenter is initialized
        // before the service exists.
        dataCenter.init(context);
        
    }

	private boolean isTabletScreen(Context context) {
		// Masks out the size bits of screenLayout; only LARGE or XLARGE count as a tablet, so
		// NORMAL and SMALL phones return false.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

    private void generateUuid() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Stores a random UUID under "uuid" in the default preferences; apply writes
        // asynchronously, and the value persists across launches, so onCreate only generates one
        // when getUuid returns "".
        sharedPreferences.edit()
                .putString("uuid", UUID.randomUUID().toString())
                .apply();
    }

	// ////////////////////////// PUBLIC METHODS
	// ///////////////////////////////////////
	public static Context getAppContext() {
		// Falls back to the application instance, so this returns null only if neither
		// setAppContext nor onCreate has run.
		return appContext != null ? appContext : instance;
	}

    public static OnSiteApplication getInstance() {
        return instance;
    }

	public static boolean isOnline() {
		// Relies on getInstance, which is null before onCreate sets it.
		return NetworkUtil.isNetworkAvailable(getInstance());
	}

	public static void setAppContext(Context appContext) {
		OnSiteApplication.appContext = appContext;
	}


    @Override
    protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(base);
        } catch (RuntimeException e) {}
    }

    /**
	 * Gets a preferences object the app can use to persist information.
	 */
	public SharedPreferences getNamedPreferences(String name) {
		// MODE_PRIVATE keeps the file readable only by this app's uid.
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public Dialog createLoadingDialog(Context context, String msg,
			DialogInterface.OnCancelListener onCancelListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout's root LayoutParams are dropped; setContentView
		// below supplies MATCH_PARENT in both directions.
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.loading_dialog_layout, null);
		ImageView imgView = (ImageView) linearLayout.findViewById(R.id.img);
		TextView tipTextView = (TextView) linearLayout
				.findViewById(R.id.tipTextView);// 提示文字

		// Rotates the image about its own center, one full turn per 1000 ms at constant speed,
		// repeating without end.
		RotateAnimation animation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(1000);
		imgView.startAnimation(animation);
		tipTextView.setText(msg);// 设置加载信息
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		// Back/outside cancellation is allowed only when a listener is given, so a caller that
		// passes null must dismiss the dialog itself.
		if (onCancelListener != null) {
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(onCancelListener);
		} else {
			loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		}
		loadingDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));// 设置布局

		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 0.6 makes the whole dialog window 60% opaque.
		lp.alpha = 0.6f;
		window.setAttributes(lp);
		return loadingDialog;
	}

	
	public String getKioskPassword() {
        // Reads the value stored by setKioskPassword under the same "KioskPassword" key; calling
        // this creates the service if it does not exist yet.
        return getService().getLocalDataStorage().getFromAppLocal("KioskPassword");
	}
	
	public ModelManager getModelManager() {
        // Created on first use; after signOutAll clears it, the next call builds a fresh
        // ModelManager.
        if (modelManagerInstance == null) {
            modelManagerInstance = new ModelManager();
        }

		return modelManagerInstance;
	}

	public ServiceInterface getService() {

        // On the first call, and again after signOutAll, the DataCenter is reinitialized and a new
        // ServiceImp built.
        if (serviceInstance == null) {
            initDataCenter();

            serviceInstance = new ServiceImp();

        }

		return serviceInstance;
	}
	
	/**
	 * Both names return the same object; each goes through getService, so either may trigger
	 * service creation.
	 */
	public ServiceDataInterface getServiceData() { return getServiceData2(); }

	public ServiceDataInterface getServiceData2() {
	    ServiceInterface service = getService();
	    ServiceDataInterface serviceData = service.getServiceData();
	    return serviceData;
	}

    public String getUuid() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Returns "" when no UUID has been stored, which is the case onCreate checks for.
        return sharedPreferences.getString("uuid", "");
    }

    /**
     * Does nothing here; onCreate calls it right after FirebaseApp is initialized.
     */
    protected void initLibraries() {
    }

    /**
     * Do Application level initialization here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The Logger is initialized first, so later steps in onCreate can log.
        Logger.init(this, this.getString(R.string.app_name), false, DefaultCacheConfig.createDefault());

        //init push notify.
        RestClient.init(this);
        FcmFacade.initialize(this, new PushListener());

        // instance is assigned only here, after RestClient and FcmFacade are initialized; anything
        // those calls reach that uses getInstance, or that loads FontHelper, sees null.
        instance = this;
        FirebaseApp.initializeApp(this);
        initLibraries(); // initialize third libraries
		initErrorReporter();

		registerConnectivityReceiver();

        isTablet = isTabletScreen(this);

        Iconify.with(new ActiveFontIconModule());

        // Creates the DataCenter and the service eagerly so later getService calls return at once.
        initService();

		applyStrictModeByVersion();

        // The UUID is generated only once per install; later launches keep the stored value.
        if (getUuid().isEmpty()) {
            generateUuid();
        }

        UserService.init(this);
	}

	protected void registerConnectivityReceiver() {
		final IntentFilter connectivityFilter = new IntentFilter();
		// The receiver hears both general connectivity changes and Wi-Fi enable/disable changes.
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		connectivityReceiver = new NetworkStateReceiver();
		registerReceiver(connectivityReceiver, connectivityFilter);
	}

	protected void initService() {
		this.getService();
	}

	protected void initErrorReporter() {
		ErrorReporter er = ErrorReporter.getInstance();
		er.init(this.getApplicationContext());
	}

	public boolean hasKioskPassword() {
		final String kioskPassword = this.getKioskPassword();
		// An empty stored password counts the same as none.
		return kioskPassword != null && kioskPassword.length() > 0;
	}

    /**
     * Staff at work: the registrations cache drops its back-off and downloads at once, as after a
     * report the user asked for.
     */
    public void notifyUserActivity() {
        EventBus.getDefault().post(new RootEventReportFromUserEvent());
    }

    public boolean isTablet() {
        return isTablet;
    }



    public void saveToSdCard(byte[] data, String filename) {
        FileOutputStream fos = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Files go to a fixed "unknown" folder under the external storage root; mkdir creates
            // only that last directory.
            String sdCardDir = Environment.getExternalStorageDirectory().getPath() + "/unknown";

                            File file = new File(sdCardDir);
                            if (!file.exists()) {
                                file.mkdir();
                            }

                            file = new File(sdCardDir + "/" + filename);

                            try {
                                // append=false, so an existing file with the same name is
                                // overwritten.
                                fos = new FileOutputStream(file, false);
                                fos.write(data);
                                fos.flush();
                            } catch (Exception e) {
                                // A write failure is shown to the user as a long toast with the
                                // exception text and is not rethrown.
                                android.widget.Toast.makeText(this, e.toString(), android.widget.Toast.LENGTH_LONG).show();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        // A failure to close is only logged, since the data has
                                        // already been written and flushed.
                                        Logger.debugFormat(OnSiteApplication.class, "CloseSocketError", e);
                                    }
                                }
                            }

        } else {
                            android.widget.Toast.makeText(this, "no sd card found!", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    public void setKioskPassword(String kioskPassword) {
		getService().getLocalDataStorage().saveToAppLocal("KioskPassword", kioskPassword);
	}

    public void signOutAll() {
            // Each object is signed out before its static reference is cleared, so the next
            // getService or getModelManager call builds a new one.
            if ((serviceInstance != null) ) {
                serviceInstance.signOut();
                serviceInstance = null;
            }

			if (modelManagerInstance != null) {
			    modelManagerInstance.signOut();
			    modelManagerInstance = null;
    }
    }

}
