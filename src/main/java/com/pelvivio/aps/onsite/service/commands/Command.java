/*
 * Defines a request as an action string plus its parameters rendered as one string.
 */
package com.pelvivio.aps.onsite.service.commands;

public interface Command
{
   public String getCommandAction();
   public String getCommandParams();
}
