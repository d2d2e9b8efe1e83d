/*
 * put, putAll, remove and clear each throw UnsupportedOperationException, while every read passes
 * through to StormHashMap unchanged.
 */
package com.belratix.base;

import java.util.Map;

/**
 * A StormHashMap that refuses every change. StormHashMap.EMPTY_MAP is one, handed out as a shared
 * default, so nobody may fill it.
 */
public class ImmutableStormHashMap extends StormHashMap {

	// Unique serialization key for implementations of Serializable
	private static final long serialVersionUID = 4862273902785386237L;

	@Override
	public Object put(String key, Object value) {
		// Throwing rather than ignoring the write makes a stray change to the shared default fail
		// at the call that made it.
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException("immutable map");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("immutable map");
	}
}
