/*
 * Declares an empty final class with no fields or methods.
 */
package com.telvezo.tfa;

public final class TfaErrorCodes {
}
