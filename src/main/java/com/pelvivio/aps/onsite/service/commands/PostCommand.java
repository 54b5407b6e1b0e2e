/*
 * Holds a request action with an optional JSON body, which is returned as JSON text, or as an
 * empty string when the body is null; only this package can construct it.
 */
package com.pelvivio.aps.onsite.service.commands;

import org.json.JSONObject;

class PostCommand implements Command
{
   private String action;
   private JSONObject jsonObject;

   PostCommand(String action, JSONObject jsonObject)
   {
      this.action = action;
      this.jsonObject = jsonObject;
   }

   @Override
   public String getCommandAction()
   {
      return action;
   }

   @Override
   public String getCommandParams()
   {
      if (jsonObject == null){
         return "";
      }
      return jsonObject.toString();
   }
}
