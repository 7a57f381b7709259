/*
 * Declares an empty final class with no fields or methods.
 */
package com.yk.blufi;

public final class BlufiReservedTwo {
}
