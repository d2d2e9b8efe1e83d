/*
 * Holds loosely typed values under string keys, with getters that turn the stored value into the
 * requested type. When there is nothing usable, they return a fixed default (0, false, "", "No
 * Name" or null) instead of throwing.
 */
package com.belratix.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StormHashMap extends HashMap<String, Object>{

	// Unique serialization key for implementations of Serializable
	private static final long serialVersionUID = -6716264854954954958L;

	public static final StormHashMap EMPTY_MAP = new ImmutableStormHashMap();

	/**
	 * Integers are returned as they are, and anything else is parsed from its text. So a Long 7
	 * gives 7, but a Float 3.0 becomes "3.0", fails to parse and gives 0, the same as a missing
	 * key.
	 */
	public int getInt(String key) {
		Object o = this.get(key);
		if (o != null) {
			if(o instanceof Integer) {
				return ((Integer) o).intValue();
			} else {
					try {
						return Integer.parseInt(o.toString());
					} catch (NumberFormatException nfe) {
					}
			}
		}
		return 0;
	}
	
	public long getLong(String key) {
		Object o = this.get(key);
		if (o != null) {
			if(o instanceof Integer) {
				return ((Integer) o).intValue();
			} else if (o instanceof Long) {
				return ((Long) o).longValue();
			} else {
				try {
					return Long.parseLong(o.toString());
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return 0;
	}
	
	/**
	 * A Double 2.5 matches none of the instanceof branches but still parses from its text "2.5".
	 */
	public float getFloat(String key) {
		Object o = this.get(key);
		if (o != null) {
			if(o instanceof Integer) {
				return ((Integer) o).intValue();
			} else if (o instanceof Long) {
				return ((Long) o).longValue();
			} else if (o instanceof Float) {
				return ((Float) o).floatValue();
			} else {					
				try {
					return Float.parseFloat(o.toString());
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return 0;
	}
	
	/**
	 * A missing key gives false, and the text "true" in any case keeps the initial true. Numeric
	 * text is true when non-zero, so "0" gives false, and other text goes to Boolean.parseBoolean,
	 * so "yes" gives false.
	 */
	public boolean getBoolean(String key) {
		boolean value = true;
		Object o = this.get(key);
		if (o != null) {
			if(o instanceof Boolean) {
				value = ((Boolean) o).booleanValue();
			} else if (o instanceof Integer) {
				value =  ((Integer) o).intValue() != 0;
			} else {
				if(!"true".equalsIgnoreCase(o.toString())) {
					try {
						value = Integer.parseInt(o.toString()) != 0;
					} catch (NumberFormatException nfe) {
						value = Boolean.parseBoolean(o.toString());
					}
				}
			}
		} else {
			value = false;
		}
		
		return value;
	}
	
	public String getString(String key) {
		Object o = this.get(key);
		return o != null ? o.toString() : "";
	}
	
	public String getName(String key) {
		String name = this.getString(key);
		if (name.length() == 0) {
			name = "No Name";
		}
		return name;
		
	}
	
	/**
	 * Returns null both when the key is absent and when the stored value is not a List; the
	 * two-argument form returns the supplied default instead.
	 */
	public List<?> getArray(String key) {
		Object o = this.get(key);
		if (o != null) {
			o = (o instanceof List<?>) ? ((List<?>) o) : null;
		}
		return (List<?>)o;
	}
	
	public List<?> getArray(String key, List<?> value) {
		List<?> v = value;
		Object o = this.get(key);
		if (o != null && (o instanceof List<?>)) {
			v = (List<?>) o;
		} 
		return v;
	}
	
	public StormHashMap getDictionary(String key) {
		Object o = this.get(key);
		if (o != null) {
			o = (o instanceof StormHashMap) ? ((StormHashMap) o) : null;
		}
		return (StormHashMap)o;
	}
	
	public StormHashMap getDictionary(String key, StormHashMap value) {
		StormHashMap v = value;
		Object o = this.get(key);
		if (o != null && (o instanceof StormHashMap)) {
			v = (StormHashMap) o;
		}
		return v;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only for an argument
	 * typed as StormHashMap. A null value matches a missing key on the other side: {a=null} equals
	 * {b=null}, because the sizes match and both lookups of a return null.
	 */
	public boolean equals(StormHashMap otherMap) {
		boolean equals = false;
		if (this.size() == otherMap.size()) {
			for(String key : this.keySet()) {
				Object value = this.get(key);
				if(value != null || otherMap.get(key) != null) {
					if(value == null || !value.equals(otherMap.get(key))) {
						return equals;
					}
				}
			}
			equals = true;
		}
		return equals;
	}
}
