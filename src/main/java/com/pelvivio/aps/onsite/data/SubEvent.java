/*
 * Models one sub-event that can be registered for, filled from JSON through the setValue callback
 * of ActiveJSON or through its setters. equals and hashCode compare id, name, productId,
 * restrictions and type, and leave out available. Two sub-events that differ only in availability
 * are therefore equal, for example when ShoppingCart checks for duplicates through Registration.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubEvent extends ActiveJSON implements Serializable
{
    private static final long serialVersionUID = 1L;
    private boolean available;
    private long id;
    private String name;
    private long productId;
    private String restrictions;
    private String type;

    public SubEvent()
    {
        super();
    }

    public SubEvent(JSONObject subEventJsonObject) throws JSONException
    {
        super(subEventJsonObject);
    }

    /**
     * The fields compared here match the fields hashed in hashCode, which keeps equal objects in
     * the same hash bucket.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SubEvent other = (SubEvent) obj;
        if (id != other.id)
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        if (productId != other.productId)
        {
            return false;
        }
        if (restrictions == null)
        {
            if (other.restrictions != null)
            {
                return false;
            }
        }
        else if (!restrictions.equals(other.restrictions))
        {
            return false;
        }
        if (type == null)
        {
            if (other.type != null)
            {
                return false;
            }
        }
        else if (!type.equals(other.type))
        {
            return false;
        }
        return true;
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

    public String getType()
    {
        return type;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the long into an int by XOR-ing its high and low halves; an id of 1 contributes 1.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (int) (productId ^ (productId >>> 32));
        result = prime * result + (restrictions == null ? 0 : restrictions.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    protected void setValue(String key, JSONObject object) throws JSONException
    {
        // The JSON key names do not match the fields one-to-one, and keys that are not listed here
        // are ignored.
        if (key.equals("id"))
        {
            this.id = nullSafeGetId(key, object);
        }
        else if (key.equals("name"))
        {
            // The JSON "name" value fills type, while "secondaryEventName" below fills name.
            this.type = object.getString(key);
        }
        else if (key.equals("productId"))
        {
            this.productId = nullSafeGetId(key, object);
        }
        else if (key.equals("secondaryEventName"))
        {
            this.name = object.getString(key);
        }
        else if (key.equals("eventDate"))
        {
            // When an eventDate key is present, restrictions is read from the separate
            // "description" key, so that key must exist or getString throws.
            this.restrictions = object.getString("description");
        }
    }

}
