/*
 * Declares the public class Actions, which has no fields or methods.
 */
package com.brisarix.zcast.utilities;

public class Actions {
}
