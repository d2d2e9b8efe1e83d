/*
 * Keeps a single lazily created registry that maps activity classes, by simple name, to a
 * StormHashMap of saved values for each activity. It also builds intents for registered activities
 * or for launching another installed app. An activity must be registered with
 * registerActivityClass before set, get or getActivityIntent can find it. set uses the class's
 * public fields to decide which names may be stored. The registry also holds the currently
 * registered GameActivity.
 */
package com.belratix.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.StormHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

public class CallCenter {

  private static CallCenter callCenter = null;
  /**
   * canFieldBeSaved refuses any field whose type is assignable to one of these classes.
   */
  private static final Class<?>[] unsavableClasses = 
  {
    View.class,
    Context.class,
  };
  
  protected GameActivity gameActivity = null;
  protected HashMap<String, StormHashMap> activityStates;
  protected HashMap<String, Class<?>> activityClasses;

  private CallCenter() {
    this.activityStates = new HashMap<String, StormHashMap>();
    this.activityClasses = new HashMap<String, Class<?>>();
  }

  public static CallCenter instance() {
    if (callCenter == null) {
      callCenter = new CallCenter();
    }
    return callCenter;
  }

  /**
   * Keys use the text after the last dot of the class name, so
   * com.belratix.app.activity.GameActivity becomes GameActivity. Registering the same class again
   * replaces its state map with an empty one, discarding the saved values.
   */
  public static void registerActivityClass(Class<?> cls) {
    String[] fields = cls.getName().split("\\.");
    
    Log.d(AppConfig.LOG_TAG, "register activity " + fields[fields.length-1]);
    instance().activityStates.put(fields[fields.length-1], new StormHashMap());
    instance().activityClasses.put(fields[fields.length-1], cls);
  }

  public static StormHashMap getActivityStates(Class<?> cls) {
    String[] fields = cls.getName().split("\\.");
    return getActivityStates(fields[fields.length-1]);
  }
  
  /**
   * Returns null for a name that was never registered.
   */
  public static StormHashMap getActivityStates(String cls) {
    return instance().activityStates.get(cls);
  }
  
  public static Intent getActivityIntent(Context context, String activity) throws ActivityNotFoundException {
    Intent intent = null;
    Class<?> targetClass = instance().activityClasses.get(activity);
    if (targetClass == null) {
      throw new ActivityNotFoundException();
    }
    intent = new Intent();
    intent.setClass(context, targetClass);
    return intent;
  }

	/**
	 * First builds a launcher intent limited to the package and pins it to the first matching
	 * activity. If the package has none, it returns a market details view intent instead, and
	 * throws only when nothing can handle that either.
	 */
	public static Intent getGameAppIntent(Context context, String packageName) throws ActivityNotFoundException {
	
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);

		// try to resolve intent to see whether app is installed
		List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intent, 0);

		if(ris != null && ris.size() > 0) {
			final ResolveInfo ri = ris.get(0);
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		} else {
			// try to resolve intent to see whether android market is installed
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			ris = context.getPackageManager().queryIntentActivities(intent, 0);
			
			if(ris == null || ris.size() == 0) {
				throw new ActivityNotFoundException();
			}
		}
		return intent;
	}
  
  public static void registerGameActivity(GameActivity gameActivity) {
    instance().gameActivity = gameActivity;
  }

  public static void unregisterGameActivity() {
    instance().gameActivity = null;
  }

  public static GameActivity getGameActivity() {
    return instance().gameActivity;
  }

  /**
   * A field qualifies only if it is public, non-static, non-final and non-transient, and its type
   * is not a View or Context subtype.
   */
  public static boolean canFieldBeSaved(Field field) {
    
    int modifiers = field.getModifiers();
    if ((modifiers & Modifier.STATIC) != 0 ||
        (modifiers & Modifier.FINAL)  != 0 || 
        (modifiers & Modifier.TRANSIENT)  != 0 ||
        (modifiers & Modifier.PUBLIC) == 0) 
    {
      return false;
    } 
    
    // Check if this field is not unsavable subclass
    Class<?> cls = field.getType();
    for (int i = 0; i < unsavableClasses.length; i++) {
      try {
        // asSubclass throws ClassCastException when the type is not assignable, so reaching the
        // next line means the type is a View or Context. A primitive type such as int always
        // throws, so it passes this check.
        cls.asSubclass(unsavableClasses[i]);
        return false;
      } catch (ClassCastException e) {
        continue;
      }
    }

    return true;
  }
  

  public static void set(String cls, String field, int value) {
    set(cls, field, new Integer(value));
  }
  
  public static void set(String cls, String field, float value) {
    set(cls, field, new Float(value));
  }
  
  public static void set(String cls, String field, boolean value) {
    set(cls, field, new Boolean(value));
  }
  
  /**
   * getField resolves only public fields, including inherited ones. The value is stored in the
   * activity's state map under the field name; it is not written into the field itself. Every
   * failure, including an unknown class or field, is logged and swallowed.
   */
  public static void set(String cls, String field, Object value) {
    try {
      Class<?> reflectionClass = instance().activityClasses.get(cls);
      if (reflectionClass == null) {
        throw new ClassNotFoundException("activity class \"" + cls + "\" not found");
      }
      Field reflectionField = reflectionClass.getField(field);
      if (!CallCenter.canFieldBeSaved(reflectionField)) {
        throw new IllegalArgumentException("\"" + value.getClass().toString() + "\"" + " cannot be saved" +
            " for field \"" + field + "\" in activity \"" + cls + "\"");
      }
      instance().activityStates.get(cls).put(field, value);
    } catch (Exception e) {
      Log.e(AppConfig.LOG_TAG, "setting " + cls + "." + field + "=" + (value == null ? "null" : value.toString()) + " error.", e);
    }
  }

  /**
   * Returns null when the class is unregistered or nothing was stored for the field.
   */
  public static Object get(String cls, String field) {
    Object ret = null;
    try {
      Class<?> reflectionClass = instance().activityClasses.get(cls);
      if (reflectionClass == null) {
        throw new ClassNotFoundException("activity class \"" + cls + "\" not found");
      }
      ret = instance().activityStates.get(cls).get(field);
    } catch (Exception e) {
      Log.e(AppConfig.LOG_TAG, "getting " + cls + "." + field + " error.");
    }
    return ret;
  }
}
