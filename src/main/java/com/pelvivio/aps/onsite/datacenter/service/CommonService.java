/*
 * Declares one Retrofit POST to "/rest/common/checkVersionUpgrade" with an untyped key-value map
 * as its body; the reply is parsed straight into VersionUpgradeResult, with no StandardResponse
 * wrapper.
 */
package com.pelvivio.aps.onsite.datacenter.service;

import com.pelvivio.aps.onsite.datacenter.service.response.VersionUpgradeResult;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CommonService {

    String QUERY_ACTION_CHECK_VERSION_UPGRADE   = "checkVersionUpgrade";


    @POST(BaseServiceConstants.PATH_COMMON + QUERY_ACTION_CHECK_VERSION_UPGRADE)
    Observable<VersionUpgradeResult> checkVersionUpgrade(@Body HashMap<String, Object> requestMap);

}
