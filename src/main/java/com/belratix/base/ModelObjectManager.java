/*
 * Converts parsed org.json values into plain Java structures: arrays become ArrayLists, objects
 * become StormHashMaps, and scalars whose text is numeric become Integer, Long or Float. An object
 * whose "type" matches a key in AppConfig.nameClassMap is instead built as an instance of the
 * mapped class, filled through set<Key> methods or public fields. Conversion recurses through
 * parseTree, so nested values are converted before they are stored or passed to a setter, and no
 * state is kept between calls.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelObjectManager
{
	/**
	 * Scans the map's keys for an exact, case-sensitive match and returns the mapped class, or
	 * null when no key matches.
	 */
	Class<?> findType(String name)
	{
		Class<?> classType = null;

		Iterator<String> iter = AppConfig.nameClassMap.keySet().iterator();
		while (iter.hasNext())
		{
			String className = iter.next();
			if (className.equals(name))
			{
				classType = AppConfig.nameClassMap.get(className);
				break;
			}
		}
		return classType;
	}

	/**
	 * Returns null unless the top-level value converts to an untyped map, so a top-level array or
	 * typed object yields null.
	 */
	public StormHashMap parseHashMap(Object jsonResult)
	{
		Object tree = parseTree(jsonResult);
		return tree instanceof StormHashMap ? (StormHashMap) tree : null;
	}

	public Object parseTree(Object jsonResult)
	{
		Object rtn = jsonResult;
		if (jsonResult != null)
		{
			if (jsonResult instanceof JSONArray)
			{
				rtn = parseJSONArray((JSONArray) jsonResult);
			} else if (jsonResult instanceof JSONObject)
			{
				JSONObject obj = (JSONObject) jsonResult;
				Class<?> classType = null;
				String typeName = obj.optString("type");
				if (typeName != null)
				{
					classType = findType(typeName);
				}
				if (classType != null)
				{
					rtn = parseTypedJSONObject((JSONObject) jsonResult, classType);
				} else
				{
					rtn = parseJSONObject((JSONObject) jsonResult);
				}
			} else
			{
				// Scalars try the narrowest type first: "42" becomes Integer, "3000000000"
				// overflows int and becomes Long, "1.5" becomes Float; text such as "abc" or a
				// Boolean fails all three and is returned unchanged.
				try
				{
					rtn = new Integer(rtn.toString());
				} catch (NumberFormatException e)
				{
					try
					{
						rtn = new Long(rtn.toString());
					} catch (NumberFormatException e2)
					{
						try
						{
							rtn = new Float(rtn.toString());
						} catch (NumberFormatException e3)
						{
						}
					}
				}
			}
		}
		return rtn;
	}

	ArrayList<Object> parseJSONArray(JSONArray array)
	{
		ArrayList<Object> output = new ArrayList<Object>();

		for (int i = 0; i < array.length(); i++)
		{
			output.add(parseTree(array.opt(i)));
		}

		return output;
	}

	/**
	 * Needs a public no-argument constructor; if instantiation fails, null is returned and the
	 * object's keys are ignored.
	 */
	Object parseTypedJSONObject(JSONObject obj, Class<?> classType)
	{
		Object item = null;
		try
		{
			item = classType.newInstance();
		} catch (IllegalAccessException e)
		{
		} catch (InstantiationException e)
		{
		}
		if (item != null)
		{
			Iterator<String> iter = obj.keys();
			StringBuilder methodName = new StringBuilder();
			while (iter.hasNext())
			{
				String key = iter.next();
				// The type key only selects the class and an empty key cannot form a setter name,
				// so both are skipped.
				if (key.equals("type") || key.length() == 0)
				{
					continue;
				}
				Object value = obj.opt(key);
				if (value != null)
				{
					value = parseTree(value);
					methodName.setLength(0);
					// For key "level" this builds "setLevel"; the builder is shared across keys,
					// hence the reset above.
					methodName.append("set").append(Character.toUpperCase(key.charAt(0))).append(key.substring(1));
					try
					{
						Method method;
						// The setter overload is picked by the converted value's exact runtime
						// class, so anything other than a map or list, numbers included, is passed
						// as its string form, for example Integer 5 as "5".
						if (value.getClass() == StormHashMap.class)
						{
							method = classType.getMethod(methodName.toString(), StormHashMap.class);
							method.invoke(item, (StormHashMap) value);
						} else if (value.getClass() == ArrayList.class)
						{
							method = classType.getMethod(methodName.toString(), ArrayList.class);
							method.invoke(item, (ArrayList<?>) value);
						} else
						{
							method = classType.getMethod(methodName.toString(), String.class);
							method.invoke(item, value.toString());
						}
						// A successful setter skips the field fallback; any failure, logged or
						// not, falls through to it.
						continue;
					} catch (NoSuchMethodException e)
					{
					} catch (Exception e)
					{
						Log.d(AppConfig.LOG_TAG, "error on calling " + classType.getName() + "." + methodName.toString(), e);
					}
					// No usable setter: fall back to a public field of the same name
					try
					{
						Field field = classType.getField(key);
						if (field != null)
						{
							Class<?> fieldClassType = field.getType();
							if (fieldClassType == Integer.TYPE)
							{
								field.setInt(item, Integer.parseInt(value.toString()));
							} else if (fieldClassType == Long.TYPE)
							{
								field.setLong(item, Long.parseLong(value.toString()));
							} else if (fieldClassType == Float.TYPE)
							{
								field.setFloat(item, Float.parseFloat(value.toString()));
							} else if (fieldClassType == Double.TYPE)
							{
								field.setDouble(item, Double.parseDouble(value.toString()));
							} else if (fieldClassType == Boolean.TYPE)
							{
								// Beyond what Boolean.parseBoolean accepts, text starting with a
								// nonzero digit counts as true: "1" and "7" give true, while "0",
								// "-1" and "yes" give false.
								String valueString = value.toString();
								boolean result = Boolean.parseBoolean(valueString);
								if (result == false && valueString.length() > 0)
								{
									char c = valueString.charAt(0);
									if (Character.isDigit(c) && c != '0')
									{
										result = true;
									}
								}
								field.setBoolean(item, result);
							} else if (fieldClassType == String.class)
							{
								field.set(item, value.toString());
							} else
							{
								// Other field types receive the converted value as is; a type
								// mismatch throws and is logged below.
								field.set(item, value);
							}
						}
					} catch (NoSuchFieldException e1)
					{
					} catch (Exception e1)
					{
						Log.d(AppConfig.LOG_TAG, "error on setting " + classType.getName() + "." + key, e1);
					}
				}
			}
		}
		return item;
	}

	StormHashMap parseJSONObject(JSONObject obj)
	{
		StormHashMap output = new StormHashMap();

		Iterator<String> iter = obj.keys();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object value = obj.opt(key);
			if (value != null)
			{
				output.put(key, parseTree(value));
			}
		}

		return output;
	}
}
