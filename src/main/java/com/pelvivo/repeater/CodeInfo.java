/*
 * Empty public class with no fields or methods, holding no state.
 */
package com.pelvivo.repeater;

public class CodeInfo {
}
