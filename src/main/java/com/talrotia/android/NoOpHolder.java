/*
 * Empty final class with no fields or methods.
 */
package com.talrotia.android;

public final class NoOpHolder {
}
