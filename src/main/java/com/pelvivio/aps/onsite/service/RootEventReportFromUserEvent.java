/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvivio.aps.onsite.service;

public class RootEventReportFromUserEvent {
}
