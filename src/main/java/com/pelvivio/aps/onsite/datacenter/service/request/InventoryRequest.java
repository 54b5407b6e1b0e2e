/*
 * Body for EventService.getInventory, carrying only the root event id. It has no @JsonProperty, so
 * its key follows the property name.
 */
package com.pelvivio.aps.onsite.datacenter.service.request;

public class InventoryRequest {

    private String rootEventId;

    public String getRootEventId() {
        return rootEventId;
    }

    public void setRootEventId(String rootEventId) {
        this.rootEventId = rootEventId;
    }
}
