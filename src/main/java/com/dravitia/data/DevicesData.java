/*
 * Declares an empty data class with no fields or methods.
 */
package com.dravitia.data;

public class DevicesData {
}
