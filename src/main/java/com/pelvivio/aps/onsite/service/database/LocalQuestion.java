package com.pelvivio.aps.onsite.service.database;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One question answer {label, answer} of a registration stored in the local database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LocalQuestion
{
   private String label;
   private String answer;

   public String getLabel()
   {
      return label;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public String getAnswer()
   {
      return answer;
   }

   public void setAnswer(String answer)
   {
      this.answer = answer;
   }
}
