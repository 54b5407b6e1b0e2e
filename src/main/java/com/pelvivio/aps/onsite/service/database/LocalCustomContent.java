package com.pelvivio.aps.onsite.service.database;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One on-site custom content value {id, value} of a registration stored in the local database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LocalCustomContent
{
   private long id;
   private String value;

   public long getId()
   {
      return id;
   }

   public void setId(long id)
   {
      this.id = id;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }
}
