/*
 * Holds a request action with an optional list of name-value pairs, and turns the pairs into a
 * UTF-8 form-encoded string each time the parameters are requested. The class and constructor are
 * package-private, so only code in this package can create one.
 */
package com.pelvivio.aps.onsite.service.commands;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

class GetCommand implements Command
{
   String action;
   List<NameValuePair> nameValuePairs;

   GetCommand(String action, List<NameValuePair> nameValuePairs)
   {
      this.action = action;
      this.nameValuePairs = nameValuePairs;
   }

   @Override
   public String getCommandAction()
   {
      return action;
   }

   @Override public String getCommandParams()
   {
      if (nameValuePairs == null){
         return "";
      }
      // The pairs are joined with '&' and spaces become '+', so (a,"1"),(b,"x y") gives
      // "a=1&b=x+y".
      String paramsStr = URLEncodedUtils.format(nameValuePairs, "utf-8");
      return paramsStr;
   }
}
