/*
 * Empty final class with no fields, constructors or methods.
 */
package com.brilanex.app_sdk.data;

public final class DataHolder {
}
