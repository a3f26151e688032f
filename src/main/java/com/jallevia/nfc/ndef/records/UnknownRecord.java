/*
 * Declares a Record subtype that adds no fields or behaviour of its own.
 */
package com.jallevia.nfc.ndef.records;

public class UnknownRecord extends Record {
}
