/*
 * Connection for a tag with no specific handling: it only passes the reader to the base Connection
 * and reports no tag.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.UnknownConnection;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;

import org.apache.log4j.Logger;

public class UnknownConnectionImpl extends Connection implements ITagConnection, UnknownConnection {
	private static final Logger LOGGER = Logger.getLogger(UnknownConnectionImpl.class);
	
	public UnknownConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	/**
	 * Ignores level and always returns null, so callers must handle a null Tag.
	 */
	@Override
	public Tag GetTag(int level) {
		return null;
	}

}
