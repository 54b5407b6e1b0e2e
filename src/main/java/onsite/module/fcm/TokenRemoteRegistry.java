/*
 * Registers and unregisters a push token with the remote mobile service, and records the outcome
 * in a FailedTokenStore. Registration runs as a two-step chain. register sends the token through
 * registerToken, and only when isRegistrationActive accepts that reply does registerOnAweService
 * post the config id through registerConfigId. A success there saves the agency and config pair as
 * a success token. Unregister is a single call: success clears stored failures for the pair, and
 * failure records the token for it. Both requests are enqueued, so results arrive later, and every
 * outcome ends in one onResult call.
 */
package onsite.module.fcm;

import app.log.Logger;
import onsite.module.fcm.rest.MobileResults;
import onsite.module.fcm.rest.MobileService;
import onsite.module.fcm.rest.MobileTokenRequest;
import onsite.module.fcm.rest.MobileTokenResults;
import onsite.module.fcm.rest.MobileUnTokenRequest;
import onsite.module.retrofit.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TokenRemoteRegistry implements RemoteTokenService {

    /**
     * Created once per instance and shared by all enqueued callbacks, which write to it before
     * reporting to the caller.
     */
    private FailedTokenStore tokenStore = FcmServiceLocator.createFailedTokenStore();

    /**
     * Requires an HTTP success plus a non-null body, registerAndroid and status before it compares
     * anything. For example, status ACTIVE passes, pending fails, and a 500 reply fails without
     * reading the body.
     */
    private boolean isRegistrationActive(Response<MobileTokenResults> response) {
        MobileTokenResults results = response.body();
        return response.isSuccessful() && results != null &&
                results.getRegisterAndroid() != null &&
                results.getRegisterAndroid().getStatus() != null &&
                results.getRegisterAndroid().getStatus().equalsIgnoreCase("active");
    }

    // Calls the second awe service in order to register the new profile
    private void registerOnAweService(final long agencyId, final long configId, final String cookie, final TokenRegistry.RegisterCallback callback) {
        // A new service is built per call; the cookie goes to RestClient for its cookie hook and
        // is also sent as the Cookie header parameter.
        MobileService service = RestClient.createPrimaryService(MobileService.class, cookie);
        Logger.debug("{FcmModule::TokenRemoteRegistryImpl} register token in remote awe service agencyId=" + agencyId + ", configId=" + configId);
        // The config id is sent as profile_id in the body; no token is sent in this step.
        service.registerConfigId(cookie, new MobileTokenRequest(configId)).enqueue(new Callback<MobileResults<Void>>() {
            @Override
            public void onResponse(Call<MobileResults<Void>> call, Response<MobileResults<Void>> response) {
                MobileResults<Void> results = response.body();
                if (response.isSuccessful() && results != null && results.isSuccess()) {
                    Logger.debug("{FcmModule::TokenRemoteRegistryImpl} register onResponse of registerOnAweService success.");
                    // Only reached when both remote steps succeeded; the store is written before
                    // the callback runs.
                    tokenStore.saveSuccessToken(agencyId, configId);
                    callback.onResult(true);
                } else {
                    Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} register onResponse of registerOnAweService error.");
                    // A rejected second step reports false without recording anything in the
                    // store, even though the first step was accepted.
                    callback.onResult(false);
                }
            }
            @Override
            public void onFailure(Call<MobileResults<Void>> call, Throwable throwable) {
                Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} register onResponse of registerOnAweService error.", throwable);
                callback.onResult(false);
            }
        });
    }

    /**
     * Calls the service to unregister the given token
     *
     * @param token
     */
    @Override
    public void unregister(String appName, final String token, final long agencyId, final long configId, final String cookie, final TokenRegistry.UnregisterCallback callback) {
        MobileService service = RestClient.createPrimaryService(MobileService.class, cookie);
        // The app name and token travel in the body; agencyId and configId are used only as keys
        // into the store.
        service.unregisterToken(cookie, new MobileUnTokenRequest(token, appName)).enqueue(new Callback<MobileResults<Void>>() {
            @Override
            public void onResponse(Call<MobileResults<Void>> call, Response<MobileResults<Void>> response) {
                MobileResults<Void> results = response.body();
                if (response.isSuccessful() && results != null && results.isSuccess()) {
                    Logger.debug("{FcmModule::TokenRemoteRegistryImpl} unregister onResponse success.");
                    tokenStore.clearFailures(agencyId, configId);
                    callback.onResult(true);
                } else {
                    Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} unregister onResponse error.");
                    // A rejected reply and a transport failure both record the same agency, config
                    // and token triple.
                    tokenStore.recordFailedUnregister(agencyId, configId, token);
                    callback.onResult(false);
                }
            }
            @Override
            public void onFailure(Call<MobileResults<Void>> call, Throwable throwable) {
                Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} unregister onResponse error.", throwable);
                tokenStore.recordFailedUnregister(agencyId, configId, token);
                callback.onResult(false);
            }
        });
    }

    /**
     * Calls the mobile services in order to register
     * the given token in the push notification server.
     *
     * @param token
     */
    @Override
    public void register(String token, final long agencyId, final long configId, final String cookie, final TokenRegistry.RegisterCallback callback) {
        Logger.debug("{FcmModule::TokenRemoteRegistryImpl} register token in remote service");
        MobileService service = RestClient.createPrimaryService(MobileService.class, cookie);
        // configId, not agencyId, fills the ausId query parameter of registerToken.
        service.registerToken(cookie, configId, token).enqueue(new Callback<MobileTokenResults>() {
            @Override
            public void onResponse(Call<MobileTokenResults> call, Response<MobileTokenResults> response) {
                if (isRegistrationActive(response)) {
                    Logger.debug("{FcmModule::TokenRemoteRegistryImpl} register onResponse on Mobile Service success.");
                    // Hands off to the second step, which delivers the final result on the same
                    // callback.
                    registerOnAweService(agencyId, configId, cookie, callback);
                } else {
                    Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} register onResponse error.");
                    callback.onResult(false);
                }
            }
            @Override
            public void onFailure(Call<MobileTokenResults> call, Throwable throwable) {
                Logger.releaseError("{FcmModule::TokenRemoteRegistryImpl} register onResponse error.", throwable);
                callback.onResult(false);
            }
        });
    }

}
