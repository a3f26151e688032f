package com.jallevia.nfc.connection;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.tag.Tag;

/**
 * Common base for the per-tag-type connection interfaces in this package.
 */
public interface ITagConnection extends IConnection {

	/**
	 * 참조된 셀프 태그 맵핑 반환
	 */
	public Tag GetTag(int level);
}
