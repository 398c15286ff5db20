/*
 * Declares an empty public class with no fields or methods.
 */
package com.tormetec.smartHome.Util;

public class MyDateFormatter {
}
