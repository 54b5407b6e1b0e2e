package com.pelvivio.aps.onsite.datacenter.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The results of getSubEventsForRootEvent: {"subEvents":[{"productId":"..","inventoryAvailable":..}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InventoryResult extends BaseResult<List<InventoryResult.SubEventInventory>> {

    /**
     * Whether a sub-event (by product id) still has places.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubEventInventory {
        private String productId;
        private boolean inventoryAvailable;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public boolean isInventoryAvailable() {
            return inventoryAvailable;
        }

        public void setInventoryAvailable(boolean inventoryAvailable) {
            this.inventoryAvailable = inventoryAvailable;
        }
    }

    private List<SubEventInventory> subEvents;

    public List<SubEventInventory> getSubEvents() {
        return subEvents;
    }

    public void setSubEvents(List<SubEventInventory> subEvents) {
        this.subEvents = subEvents;
    }

    /**
     * May be null when the response held no subEvents.
     */
    @Override
    public List<SubEventInventory> getResultData() {
        return subEvents;
    }
}
