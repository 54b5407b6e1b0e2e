/*
 * A singleton that asks the server whether this app version needs upgrading and passes any notice
 * to one registered listener. The request runs on the io scheduler and the result arrives on the
 * main thread. A notice is shown when its id differs from the last stored id, or when it is not
 * marked display-once. A new id is stored even when no listener is registered, so a display-once
 * notice that arrives with no listener is treated as seen.
 */
package com.pelvivio.aps.onsite.service;

import android.os.Build;

import com.pelvivio.aps.onsite.datacenter.CommonApi;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.data.VersionUpgrade;

import app.log.Logger;

import io.reactivex.internal.observers.BlockingBaseObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class VersionUpgradeManager {

    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_PARAMS = "params";
    private static final String VALUE_APP_NAME = "EnduranceOnSite";
    private static final String VALUE_PLATFORM = "ANDROID";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_ANDROID_VERSION = "androidVersion";
    private static final String PREF_VERSION_UPGRADE_MESSAGE_ID = "pref_version_upgrade_message_id";

    private static VersionUpgradeManager instance = new VersionUpgradeManager();

    private VersionUpgradeListener mListener;
    private LocalRegistrationsSharedPreferenceHelper sharedPreferenceHelper;
    private boolean isChecked;

    private VersionUpgradeManager(){
    }

    public static VersionUpgradeManager getInstance() {
        return instance;
    }

    public void checkVersionUpgrade() {
        // Set before the request starts, so it stays true whether the call succeeds or fails.
        isChecked = true;
        sharedPreferenceHelper = new LocalRegistrationsSharedPreferenceHelper();
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        map.put(KEY_APP_NAME, VALUE_APP_NAME);
        map.put(KEY_PLATFORM, VALUE_PLATFORM);
        // The app version is sent as a fixed literal, along with the Android release string.
        params.put(KEY_APP_VERSION, "5.0.3");
        params.put(KEY_ANDROID_VERSION, Build.VERSION.RELEASE);
        map.put(KEY_PARAMS, params);
        DataCenter.getInstance().getApi(CommonApi.class).checkVersionUpgrade(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BlockingBaseObserver<VersionUpgrade>() {

                    @Override
                    public void onNext(VersionUpgrade upgrade) {
                        Logger.info(getClass(), "checkVersionUpgrade completed: " + upgrade.isSuccess());
                        if (upgrade.isNeedUpgrade()) {
                            boolean show = false;
                            sharedPreferenceHelper = new LocalRegistrationsSharedPreferenceHelper();
                            String preId = sharedPreferenceHelper.getFromAppLocal(PREF_VERSION_UPGRADE_MESSAGE_ID);
                            // Example: stored "7", notice id 8 → "8" is saved and the notice is
                            // shown. With "8" stored and the notice display-once, it is not shown
                            // again.
                            if (!preId.equals(String.valueOf(upgrade.getId()))) {
                                sharedPreferenceHelper.saveToAppLocal(PREF_VERSION_UPGRADE_MESSAGE_ID, String.valueOf(upgrade.getId()));
                                show = true;
                            } else {
                                if (!upgrade.isDisplayOnce()) {
                                    show = true;
                                }
                            }
                            if ((mListener !=  null) && show) {
                                mListener.onCheckVersionUpgradeCompleted(upgrade.getTitle(), upgrade.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is only logged. The listener is not called.
                        Logger.debug(getClass(), "checkVersionUpgrade failed: " + e.getMessage());
                    }
                });
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Holds a single listener, so registering replaces any previous one.
     */
    public void registerListener(VersionUpgradeListener listener) {
        mListener = listener;
    }

    public void unRegisterListener() {
        mListener = null;
    }
}
