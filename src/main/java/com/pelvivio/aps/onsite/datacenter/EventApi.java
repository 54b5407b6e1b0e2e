/*
 * Declares the event data operations. Cached event reports are pushed to an RxJava Observer. Live
 * inventory for an event and product is returned through the nested InventoryCallback. Event
 * reports and offline registrations are synced from the arguments given.
 */
package com.pelvivio.aps.onsite.datacenter;

import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.service.pojo.EventInfoIndex;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;

import io.reactivex.Observer;

import java.util.List;

public interface EventApi extends BaseApi {

    void loadEventReport(Observer<List<EventReport>> cache);

    /**
     * Instant inventory data getting
     *
     * @param eventId   event id
     * @param productId product id
     * @param cache     data input
     */
    void loadInventory(String eventId, String productId, InventoryCallback cache);

    void syncEventReport(List<EventInfoIndex> eventInfoIndexList);

    void syncRegistrationsForOffline(String agencyId, int workId,  String rootEventId, boolean useSilence);

    /**
     * Has one method for failure and one for receiving the sub-event inventory list.
     */
    interface InventoryCallback {

        void onError();

        void onInventory(List<InventoryResult.SubEventInventory> subEventInventories);
    }

}
