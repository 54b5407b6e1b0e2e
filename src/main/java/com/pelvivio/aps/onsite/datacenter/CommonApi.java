/*
 * Declares one call that takes a map of request parameters and emits a VersionUpgrade result
 * through an Observable.
 */
package com.pelvivio.aps.onsite.datacenter;

import com.pelvivio.aps.onsite.datacenter.data.VersionUpgrade;

import io.reactivex.Observable;

import java.util.HashMap;

public interface CommonApi extends BaseApi {

    Observable<VersionUpgrade> checkVersionUpgrade(HashMap<String, Object> requestParam);
}
