/*
 * Fetches a root event's inventory through the event API with the current session cookie and
 * reports the result to one listener; it can also show a sold-out alert. Each loadInventory call
 * replaces the stored callback, and a callback only reports if it is still the stored one, so only
 * the newest request reaches the listener. clearListener silences reporting but does not stop the
 * request.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Context;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.EventApi;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;

import java.util.List;

import ui.dialog.AlertDialogs;

import onsite.module.user.UserSession;

class InventoryLoader {
  private InventoryListener listener;
  private EventApi.InventoryCallback inventoryCallback;

  public void showSoldOutDialog(Context context) {
    AlertDialogs.createDialog(context, 0, //
        R.string.inventory_sold_out_msg, // msg
        R.string.button_ok, (dialog, which) -> {// listener
          dialog.dismiss();
        } // listener
    ).create().show();
  }

  public void loadInventory(final RootEvent event, InventoryListener listener) {
    this.listener = listener;
    this.inventoryCallback = new EventApi.InventoryCallback() {
      @Override
      public void onError() {
        // A callback replaced by a newer loadInventory call returns here, so only the latest
        // request reports its error.
        if (inventoryCallback != this) {
          return;
        }
        if (InventoryLoader.this.listener != null) {
          InventoryLoader.this.listener.onError();
        }
        // Clearing the field after reporting makes any further call on this same callback fall
        // into the check above and return.
        inventoryCallback = null;
      }

      @Override
      public void onInventory(List<InventoryResult.SubEventInventory> inventories) {
        // Runs before the staleness check, so even a replaced request still writes its inventory
        // into the event it was started for.
        event.setupAvailableInventory(inventories);
        if (inventoryCallback != this) {
          return;
        }
        if (InventoryLoader.this.listener != null) {
          InventoryLoader.this.listener.onInventory(inventories);
        }
        inventoryCallback = null;
      }
    };
    String cookie = UserSession.getInstance().getCookie();
    String eventId = String.valueOf(event.getId());
    DataCenter.getInstance().getEventApi().loadInventory(eventId, cookie, inventoryCallback);
  }

  public void clearListener() {
    listener = null;
  }

  public interface InventoryListener {
    void onInventory(List<InventoryResult.SubEventInventory> inventories);

    void onError();
  }
}
