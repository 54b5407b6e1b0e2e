package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.CommonApi;
import com.pelvivio.aps.onsite.datacenter.data.VersionUpgrade;
import com.pelvivio.aps.onsite.datacenter.service.CommonService;
import com.pelvivio.aps.onsite.datacenter.service.response.VersionUpgradeResult;

import g.a.n_2;
import g.a.p;

import java.util.HashMap;

import onsite.module.retrofit.RestClient;

public class CommonApiImpl extends BaseApiImpl implements CommonApi {

    private n_2<VersionUpgrade> flatVersionUpgradeResult(VersionUpgradeResult result) {
        return n_2.create(subscriber -> {
            // A failed upgrade check becomes a RuntimeException, so subscribers get a
            // VersionUpgrade only when it reports success.
            if(result.getResultData().isSuccess()) {
                subscriber.onNext(result.getResultData());
            }else{
                subscriber.onError(new RuntimeException());
            }
            subscriber.onComplete();
        });
    }

    @Override
    public n_2<VersionUpgrade> checkVersionUpgrade(final HashMap<String, Object> param) {
        // No token is passed, so the version check does not depend on a session.
        CommonService commonService = RestClient.createPrimaryService(CommonService.class, null);
        return commonService.checkVersionUpgrade(param).flatMap(this::flatVersionUpgradeResult);
    }
}
