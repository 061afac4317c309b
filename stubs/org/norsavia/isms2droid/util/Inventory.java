/*
 * Stand-in for the in-app billing helper's inventory (the billing helper classes are not part of
 * this source). The app reads owned items from the billing service itself, so it holds nothing.
 */
package org.norsavia.isms2droid.util;

public class Inventory {
}
