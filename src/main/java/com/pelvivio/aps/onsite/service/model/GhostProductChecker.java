/*
 * Its package-private constructor takes registrations and price information and keeps nothing from
 * them.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.data.PriceInformation;
import com.pelvivio.aps.onsite.data.Registration;

import java.util.List;

public class GhostProductChecker {
    GhostProductChecker(List<Registration> registrations, PriceInformation priceInformation) {
    }
}
