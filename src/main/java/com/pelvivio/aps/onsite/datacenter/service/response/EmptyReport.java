package com.pelvivio.aps.onsite.datacenter.service.response;

/**
 * Used to indicate there is no report.
 */
public class EmptyReport {
}
