/*
 * Holds the counts for one sub-event: registrations, registrations still available and check-ins.
 * The counts come from JSON through setValue or from an EventSummaryBase, while fromSubEvent
 * copies the identity fields from a SubEvent.
 */
package com.pelvivio.aps.onsite.data;

import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubEventReport extends ActiveJSON implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = SubEventReport.class.getSimpleName();

    private int checkins;
    private long id;
    private String name;
    private long productId;
    private int registrations;
    private int registrationsAvailable;

    public SubEventReport()
    {
        super();
    }

    public SubEventReport(JSONObject rawData) throws JSONException
    {
        super(rawData);
    }

    /**
     * Copies only id, productId and name and leaves the counts as they are. It returns this so
     * that it can be chained, for example new SubEventReport().fromSubEvent(subEvent).
     */
    public SubEventReport fromSubEvent(SubEvent subEvent)
    {
        this.id = subEvent.getId();
        this.productId = subEvent.getProductId();
        this.name = subEvent.getName();
        return this;
    }

    public int getCheckins()
    {
        return checkins;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public long getProductId()
    {
        return productId;
    }

    public int getRegistrations()
    {
        return registrations;
    }

    public int getRegistrationsAvailable()
    {
        return registrationsAvailable;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    protected void setValue(String key, JSONObject object) throws JSONException
    {
        // Only the three count keys are read; any other key is ignored, so id and name must come
        // from fromSubEvent or the setters.
        if (key.equals("totalRegistrations"))
        {
            this.registrations = object.getInt("totalRegistrations");
        }
        else if (key.equals("registrationsAvailable"))
        {
            this.registrationsAvailable = object.getInt("registrationsAvailable");
        }
        else if (key.equals("totalCheckins"))
        {
            this.checkins = object.getInt("totalCheckins");
        }
    }

    /**
     * Overwrites all three counts with the summary's totals.
     */
    public void updateByEventReport(EventSummaryBase report)
    {
        this.registrations = report.getTotalRegistration();
        this.registrationsAvailable = report.getRegistrationLeft();
        this.checkins = report.getTotalCheckedIn();
    }

}
