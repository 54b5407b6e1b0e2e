/*
 * Holds URL paths and query fragments that the service interfaces concatenate inside Retrofit
 * annotations, so every value here has to stay a compile-time constant.
 */
package com.pelvivio.aps.onsite.datacenter.service;

public interface BaseServiceConstants {

    String PATH_API              = "/api?";
    String PATH_NOTIFICATION     = "/notification?";
    String PATH_COMMON           = "/rest/common/";
    String PATH_SECURE_NOTIFICATION     = "/secure_notification/";

    String QUERY_KEY_ACTION       = "action";
    String QUERY_KEY_TARGET       = "target";
    String QUERY_KEY_TICKET       = "ticket";
    String QUERY_AND              = "&";
    String QUERY_EQUAL            = "=";
    String QUERY_VALUE_AWE        = "awe";
    /**
     * Ends with "action=" so callers append an action name; for example adding "onSiteRegister"
     * gives "/api?target=awe&action=onSiteRegister".
     */
    String POST_AWE_BASE          = PATH_API + QUERY_KEY_TARGET + QUERY_EQUAL + QUERY_VALUE_AWE + QUERY_AND + QUERY_KEY_ACTION + QUERY_EQUAL;

}
