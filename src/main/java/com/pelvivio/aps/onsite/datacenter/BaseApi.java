package com.pelvivio.aps.onsite.datacenter;

/**
 * Every API implementation should extend this BaseApi
 */
public interface BaseApi {
}
