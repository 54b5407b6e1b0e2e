package com.pelvivio.aps.onsite.datacenter.service.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of event_info in a report request: the event and product ids, as strings.
 */
public class EventInfoIndex {

    @JsonProperty("event_id")
    private String eventId;

    @JsonProperty("product_id")
    private String productId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
