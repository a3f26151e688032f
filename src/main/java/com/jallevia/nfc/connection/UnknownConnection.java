/*
 * Marker interface that adds no methods of its own to ITagConnection.
 */
package com.jallevia.nfc.connection;

public interface UnknownConnection extends ITagConnection {
}
