/*
 * Decides which cached waivers apply to a registration. Event waivers are kept by their price
 * category ids and availability type, checked against the sub event id. Add-on waivers are then
 * appended when any of their product ids matches a registered product id. Every waiver returned is
 * a clone, and a waiver whose clone fails is skipped with a log entry.
 */
package com.pelvivio.aps.onsite.service.model;

import android.text.TextUtils;

import com.pelvivio.aps.onsite.data.RegistrationWaiver;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Selects the waivers that apply to a sub event and its registered products.
 */
class EventModelHelper {

    //waiver type to where it's enabled
    private static final String WAIVER_ACTIVE   = "active";
    private static final String WAIVER_TYPE_ALL = "ALL";
    private static final String WAIVER_TYPE_ON_SITE = "ON_SITE";

    /**
     * Check if the given waiver is available to the sub event
     *
     * @param priceCategoryIds  the list of price category
     * @param valueToBeChecked  the sub event price category id to be check
     *
     * @return                  valid
     */
    private boolean isPriceCategoryIdExists(String priceCategoryIds, String valueToBeChecked) {
        // Example: ids "12, 34" split into "12" and " 34", and trimming makes "34" match; the
        // checked value itself is not trimmed, and either input being empty gives false.
        if (!TextUtils.isEmpty(priceCategoryIds) && !TextUtils.isEmpty(valueToBeChecked)) {
            String[] arr = priceCategoryIds.split(",");
            for (String item : arr) {
                if (item.trim().equals(valueToBeChecked)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void appendAddonWaivers(List<RegistrationWaiver> waiversToBeAppended,
                                    List<RegistrationWaiver> addonWaivers,
                                    List<String> registeredAddonIds) {
        // With no registered product ids nothing is appended, which is the case whenever no
        // products were passed.
        if (addonWaivers == null || addonWaivers.isEmpty() || registeredAddonIds.isEmpty()) {
            return;
        }

        for (RegistrationWaiver waiver : addonWaivers) {
            List<String> productIds = waiver.getAvailableProductIds();
            // Collections.disjoint is false on any shared id, so products ["7","9"] against
            // registered ["9"] appends the waiver; contains compares by RegistrationWaiver.equals
            // against the list's entries.
            if (productIds != null && !Collections.disjoint(productIds, registeredAddonIds) && !waiversToBeAppended.contains(waiver)) {
                    try {
                        waiversToBeAppended.add(waiver.cloneSelf());
                    } catch (Exception e) {
                        Logger.debug(getClass(), "Clone waiver error: " + e.getMessage());
                    }
            }
        }
    }

    List<RegistrationWaiver> getRegistrationWaivers(List<RegistrationWaiver> eventWaivers,
                                                    List<RegistrationWaiver> addonWaivers,
                                                    Map<Long, Integer> registeredAddonProducts,
                                                    String subEventId, boolean onSiteWaiver) {
        // Without event waivers the result is empty and add-on waivers are not considered either.
        if (eventWaivers == null) {
            return new ArrayList<>(0);
        }

        List<RegistrationWaiver> waivers = new ArrayList<>(eventWaivers.size());
        for (RegistrationWaiver waiver : eventWaivers) {
            // Waivers missing either field are never returned.
            if (TextUtils.isEmpty(waiver.getAvailablePriceCategoryIds()) || TextUtils.isEmpty(waiver.getAvailableType())) {
                continue;
            }

            // A price category value of active admits the waiver for any sub event and type.
            // Otherwise the sub event must be among the listed ids, and the waiver type must be
            // ALL or ON_SITE unless onSiteWaiver is true, which accepts any type.
            boolean add = waiver.getAvailablePriceCategoryIds().equalsIgnoreCase(WAIVER_ACTIVE)
                    || (isPriceCategoryIdExists(waiver.getAvailablePriceCategoryIds(), subEventId)
                        && (onSiteWaiver
                            || waiver.getAvailableType().equalsIgnoreCase(WAIVER_TYPE_ALL)
                            || waiver.getAvailableType().equalsIgnoreCase(WAIVER_TYPE_ON_SITE)
                    )
                );

            if (add) {
                try {
                    waivers.add(waiver.cloneSelf());
                } catch (Exception e) {
                    Logger.debug(getClass(), "Clone waiver error: " + e.getMessage());
                }
            }
        }

        appendAddonWaivers(waivers, addonWaivers, getProductIds(registeredAddonProducts));
        return waivers;
    }

    /**
     * Keys become strings with Long.toString, so 9L becomes "9" and can match the string product
     * ids on waivers; a null or empty map gives an empty list.
     */
    private List<String> getProductIds(Map<Long, Integer> registeredAddonProducts) {
        List<String> registeredProductIds = new ArrayList<>();
        if (registeredAddonProducts != null && !registeredAddonProducts.isEmpty()) {
            for (Long id : registeredAddonProducts.keySet()) {
                registeredProductIds.add(id.toString());
            }
        }

        return registeredProductIds;
    }

}
