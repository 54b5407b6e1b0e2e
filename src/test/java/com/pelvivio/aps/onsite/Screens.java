package com.pelvivio.aps.onsite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Drives the app as the host does: starts the activity the manifest names as launcher, then each activity that a
 * screen starts, with the real classes, and lets the main looper and the app's own threads run in real time.
 */
public final class Screens {

    private Screens() {
    }

    /** The launcher activity of the manifest, followed through the screens it starts on its own. */
    public static Activity startFromLauncher() {
        OnSiteApplication app = (OnSiteApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return followAll(start(launch));
    }

    /** From the launcher to the sign-in screen, where it types the email and password and taps sign in. */
    public static Activity signIn(String email, String password) {
        Activity login = startFromLauncher();
        ((EditText) login.findViewById(R.id.loginEmailAddressEditText)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordEditText)).setText(password);
        login.findViewById(R.id.loginSignInButton).performClick();
        return login;
    }

    /** Creates, starts and resumes the activity an intent names, as the host does. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // As on a device, an activity that finishes in onCreate is neither started nor resumed.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows each activity started from the current one until none is started for a while. */
    public static Activity followAll(Activity current) {
        Activity next;
        while ((next = next(3000)) != null) {
            current = next;
        }
        return current;
    }

    /** The next activity the app starts within the given time, created and resumed; null if none. */
    public static Activity next(long millis) {
        OnSiteApplication app = (OnSiteApplication) RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        waitFor(millis, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (started[0] == null) {
            return null;
        }
        ComponentName component = started[0].getComponent();
        return component == null ? null : start(started[0]);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's AsyncTasks queued so far have run, and handles their results on the main thread. */
    public static void awaitTasks() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!waitFor(20000, () -> done.getCount() == 0)) {
            throw new AssertionError("the app's tasks still run");
        }
        idle();
    }

    /** What a screen shows: one line a view with an id or a text, indented by depth. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? name(view) : "";
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (!id.isEmpty()) out.append(" #").append(id);
            if (text != null && text.length() > 0) out.append(" \"").append(text).append('"');
            if (hint != null && hint.length() > 0) out.append(" (").append(hint).append(')');
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Signs staff@example.com in from the app's start, then selects an organization and an event as the organization
     * and event lists do (parsing the server's answers into the app's AgencyModel, which stores the selection).
     * Returns the screen that signing in opened.
     */
    public static Activity signInToEvent() {
        // A new process starts with no service; the app's static one (and its pooled connections to an earlier
        // test's server) outlives a Robolectric test, so it is dropped as signing out does.
        OnSiteApplication.getInstance().signOutAll();
        signIn("staff@example.com", "Checkin2026");
        Activity opened = next(10000);
        com.pelvivio.aps.onsite.service.model.AgencyModel agency =
                OnSiteApplication.getInstance().getModelManager().getAgencyModel();
        agency.parseAgencyOrganizations("{\"success\":true,\"results\":{\"agencies\":"
                + "[{\"id\":501,\"name\":\"River Runners\",\"description\":\"Races by the river\"}]}}");
        agency.setSelectedOrgIndex(0);
        agency.parseAgencyEvents("{\"success\":true,\"results\":{\"events\":[{\"rootEvent\":"
                + "{\"id\":7001,\"name\":\"Spring 10K\",\"eventDate\":\"05/17/26\"},\"subEvents\":[]}]}}");
        agency.setSelectedRootEventIndex(0);
        return opened;
    }

    /** Starts a screen of the app by its class, as another screen would. */
    public static Activity start(Class<? extends Activity> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Hands an intent to the app's messaging service (the manifest's MESSAGING_EVENT service), as the platform does. */
    public static void pushToApp(Intent intent) {
        OnSiteApplication app = (OnSiteApplication) RuntimeEnvironment.getApplication();
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        android.content.pm.ResolveInfo service = app.getPackageManager().resolveService(messaging, 0);
        runService(intent.setClassName(app, service.serviceInfo.name));
    }

    /** Taps a notification: its content intent is sent, and the service it starts is run. */
    public static void tap(android.app.Notification notification) {
        OnSiteApplication app = (OnSiteApplication) RuntimeEnvironment.getApplication();
        try {
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            runService(started);
        }
    }

    /** Creates the service an explicit intent names and starts it with that intent, as the host does. */
    public static void runService(Intent intent) {
        try {
            Class<? extends android.app.Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            idle();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of a list screen whose text (in any of the row's text views) is the given text. */
    public static void pick(Activity screen, int listViewId, String text) {
        android.widget.ListView list = screen.findViewById(listViewId);
        waitFor(10000, () -> list.getAdapter() != null && rowOf(list, text) >= 0);
        int row = rowOf(list, text);
        if (row < 0) {
            throw new AssertionError("no row \"" + text + "\" in\n" + describe(screen));
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** The position of the list row that shows the text, or -1. */
    public static int rowOf(android.widget.ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The message of the dialog that shows (waiting up to 10 s for one). */
    public static String dialogMessage() {
        waitFor(10000, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.junit.Assert.assertNotNull("a dialog shows", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The texts a view and its children show. */
    public static java.util.List<String> texts(View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The next screen the app opens within twenty seconds, which must be of the given class. */
    public static <T extends Activity> T nextScreen(Class<T> cls) {
        Activity next = next(20000);
        if (next == null || next.getClass() != cls) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but got " + (next == null ? "none" : describe(next)));
        }
        return cls.cast(next);
    }

    /**
     * Signs in as staff@example.com and picks the organization, the event and the configuration as a user does; returns
     * the event dashboard once its report is shown. A null eventName or configName expects the app to choose the only one
     * itself.
     */
    public static com.pelvivio.aps.onsite.activities.EventHomeActivity openDashboard(String orgName, String eventName, String configName) {
        signIn("staff@example.com", "Checkin2026");
        Activity orgs = nextScreen(com.pelvivio.aps.onsite.activities.OrganizationListActivity.class);
        pick(orgs, R.id.orgViewListView, orgName);
        Activity events = nextScreen(com.pelvivio.aps.onsite.activities.EventListActivity.class);
        if (eventName != null) {
            pick(events, R.id.eventListViewListView, eventName);
        }
        Activity configs = nextScreen(com.pelvivio.aps.onsite.activities.EventConfigListActivity.class);
        if (configName != null) {
            pick(configs, R.id.eventListViewListView, configName);
        }
        return awaitReport(nextScreen(com.pelvivio.aps.onsite.activities.EventHomeActivity.class));
    }

    /** Waits until the dashboard shows the report it asked for (its report button is enabled then). */
    public static com.pelvivio.aps.onsite.activities.EventHomeActivity awaitReport(com.pelvivio.aps.onsite.activities.EventHomeActivity home) {
        if (!waitFor(15000, () -> home.findViewById(R.id.eventHomeViewDetailReportButton).isEnabled())) {
            throw new AssertionError("no report on\n" + describe(home));
        }
        return home;
    }

    /** Connects or cuts the device's network, and tells the app as the system does (CONNECTIVITY_ACTION). */
    public static void setNetwork(boolean connected) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * The app started again from the launcher after the user left the screen with back and its process ended: what it
     * held in memory is gone, what it stored (preferences, the session) is kept.
     */
    public static Activity startAgain(Activity current) {
        current.onBackPressed();
        idle();
        stopApp();
        return startFromLauncher();
    }

    /**
     * Ends what the app runs in the background (requests, the registrations sync and its timers, push models) and drops
     * its service, its models and its event bus, as its process ending would. The app keeps these in statics, which
     * outlive a test in this JVM: without this, a test's app works on the service (and the preferences) of an earlier
     * test's app, and the screens an earlier test left resumed still take this test's request results and start screens.
     * StandInRule calls it before and after each test.
     */
    public static void stopApp() {
        OnSiteApplication.getInstance().signOutAll();
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // The data center keeps the application it was first given, where the head shots are looked for: in a
            // new process that is this test's application.
            java.lang.reflect.Field context = com.pelvivio.aps.onsite.datacenter.DataCenter.class.getDeclaredField("sApplicationContext");
            context.setAccessible(true);
            context.set(null, OnSiteApplication.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result a finished screen set back to the screen that started it for a result, as the host does. */
    public static void returnResult(Activity caller, Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError("not finished: " + describe(finished));
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Lets the main looper's clock run on by the given time, running what falls due (delayed posts, layout passes). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Plays the card-encryption page in the WebView the app loaded it into (the test runs with PageWebView): Robolectric
     * loads no page and runs no script. The page is fetched from the stand-in as the WebView would, the page-load
     * callbacks run, and the encrypt(...) call the app then loads is answered as the page's script does: RSA (PKCS#1
     * v1.5) of "cardType|number|expMonth|expYY|nameOnCard|cvv" with the modulus and exponent given, handed as hex to
     * the app's JavaScript interface "JSInterface" on another thread (a WebView calls it on its JavaBridge thread).
     */
    public static void playCardEncryptionPage() {
        if (!waitFor(10000, () -> PageWebView.last != null && String.valueOf(shadowOf(PageWebView.last).getLastLoadedUrl()).startsWith("http"))) {
            throw new AssertionError("no page loaded");
        }
        android.webkit.WebView view = PageWebView.last;
        try {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(view).getLastLoadedUrl()).openConnection();
            if (page.getResponseCode() != 200 || !new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<script")) {
                throw new AssertionError("the page is not served");
            }
            shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
            idle();
            String call = shadowOf(view).getLastLoadedUrl();
            java.util.List<String> args = new java.util.ArrayList<>();
            java.util.regex.Matcher arg = java.util.regex.Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(call);
            while (arg.find()) args.add(arg.group(1).replaceAll("\\\\(.)", "$1"));
            if (!call.startsWith("javascript:encrypt(") || args.size() != 8) throw new AssertionError("not an encrypt call: " + call);
            java.math.BigInteger modulus = new java.math.BigInteger(args.get(6), 16);
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.RSAPublicKeySpec(modulus, new java.math.BigInteger(args.get(7), 16))));
            byte[] cipher = rsa.doFinal(String.join("|", args.subList(0, 6)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            String hex = String.format("%0" + ((modulus.bitLength() + 7) / 8 * 2) + "x", new java.math.BigInteger(1, cipher));
            Object bridge = shadowOf(view).getJavascriptInterface("JSInterface");
            Thread javaBridge = new Thread(() -> {
                try {
                    bridge.getClass().getMethod("onEncryptSuccess", String.class).invoke(bridge, hex);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, "JavaBridge");
            javaBridge.start();
            javaBridge.join(15000);
            idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The dashboard of an event as openDashboard reaches it, once the offline copy of its registrations is downloaded
     * (its check-in button is enabled then).
     */
    public static com.pelvivio.aps.onsite.activities.EventHomeActivity openSyncedDashboard(String orgName, String eventName, String configName) {
        com.pelvivio.aps.onsite.activities.EventHomeActivity home = openDashboard(orgName, eventName, configName);
        if (!waitFor(60000, () -> home.findViewById(R.id.eventHomeCheckinButton).isEnabled())) {
            throw new AssertionError("no offline copy on\n" + describe(home));
        }
        return home;
    }
}
