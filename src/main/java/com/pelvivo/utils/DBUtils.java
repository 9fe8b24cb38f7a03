/*
 * Declares an empty utility class with no fields or methods.
 */
package com.pelvivo.utils;

public class DBUtils {
}
