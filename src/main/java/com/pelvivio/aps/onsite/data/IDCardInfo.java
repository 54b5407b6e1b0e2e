/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.pelvivio.aps.onsite.data;

public class IDCardInfo {
}
