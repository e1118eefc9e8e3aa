/*
 * Loads the XML resource named magnet_type_mapper from the app's package into a map from Java
 * class names to Magnet type names, and answers lookups in either direction. loadMagnetTypeMaps
 * must run before either lookup can return anything but null. parse walks the whole document and
 * hands each java-class start tag to parseItems, which reads the java_name and magnet_type
 * attributes of the item elements that follow it into the shared map. Parser failures are logged
 * and rethrown as MobileRuntimeException.
 */
package com.priraro.android.mms.request;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.utils.logger.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MagnetTypeDictionary {
  private static final String TAG = MagnetTypeDictionary.class.getSimpleName();
  /**
   * Held weakly so the dictionary does not keep the Context alive; each load checks it first and
   * does nothing if it has been collected.
   */
  private WeakReference<Context> mContextRef;
  private XmlResourceParser mXmlParser;

  // Tags and Attribute Keys
  private static final String MAP_FILE_NAME = "magnet_type_mapper";
  private static final String ITEM_TAG = "item";
  private static final String CLASS_TAG = "java-class";
  private static final String CLASS_NAME = "java_name";
  private static final String MAGNET_TYPE_NAME = "magnet_type";

  // Java Class Name => Magnet Type Name
  private HashMap<String, String> magnetTypeMap = new HashMap<String, String>();
  /**
   * Set only after parse finishes, so it stays false when the resource is absent or the context is
   * gone.
   */
  private boolean mMapLoaded = false;

  public MagnetTypeDictionary(Context context) {
    mContextRef = new WeakReference<Context>(context);
  }

  public void loadMagnetTypeMaps(boolean reset) {
    int resId = 0;
    Context context = mContextRef.get();
    if(context == null) {
      Log.w(TAG, "failed to load MagnetTypes. context is gone");
      return;
    }
    try {
      Log.d(TAG,"loading magnet type maps");
      
      // getIdentifier returns 0 when no xml resource of that name exists, in which case nothing is
      // loaded and no error is raised.
      resId = context.getResources().getIdentifier(MAP_FILE_NAME,"xml", context.getPackageName());
      if (resId > 0) { 
        // Without reset, new entries are merged in, and an existing class name is overwritten by a
        // later one.
        if(reset) {
          magnetTypeMap.clear();
        }
        mXmlParser = context.getResources().getXml(resId);
        if(mXmlParser != null) {
          parse(mXmlParser);
          mMapLoaded = true;
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "error loading magnet_type_mapper xml file expected in 'res' directory",e);
      // Any failure, including a MobileRuntimeException already thrown by parse, is wrapped again
      // with the resource id.
      throw new MobileRuntimeException("fatal error parsing resource id=" + resId,e);
    } finally {
      if (mXmlParser != null) {
        mXmlParser.close();
      }
    }
  }
  
  public boolean isMapLoaded() {
    return mMapLoaded;
  }

  /**
   * Lookup the magnet type name based on the java class name
   * 
   * @param javaClassName
   * @return magnet type name
   */
  public String lookupMagnetTypeName(String javaClassName) {
    return magnetTypeMap.get(javaClassName);
  }

  /**
   * Lookup the java class name based on magnet type
   * @param magnetTypeName
   * 
   * @return java class name
   */
  public String lookupJavaClassName(String magnetTypeName) {
    // Scans every entry with no early exit, so if several classes share a Magnet type, the one
    // seen last in HashMap iteration order is returned; null if none matches.
    String result = null;
    Set<Map.Entry<String,String>> entries = magnetTypeMap.entrySet();
    Iterator<Map.Entry<String,String>> ei = entries.iterator();
    while(ei.hasNext()) {
      Map.Entry<String, String> e = ei.next();
      if(e.getValue().equals(magnetTypeName)) {
        result = e.getKey();
      }
    }
    return result;
  }
  
  /**
   * Reads java-class elements whose item children carry the
   * java_name and magnet_type attributes.
   * 
   * @param parser
   */
  private void parse(XmlPullParser parser) {
    try {
      // Moves past the first event before reading its type.
      parser.next();
      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_DOCUMENT: {
            // nextTag skips whitespace up to the first start tag.
            eventType = parser.nextTag();
            continue;
          }
          case XmlPullParser.START_TAG: {
            String tagName = parser.getName();
            if (CLASS_TAG.equals(tagName)) {
              // When parseItems returns, the parser sits on the first event after the items, and
              // the next() below steps past it.
              parseItems(parser, magnetTypeMap);
            }
          }
        }
        eventType = parser.next();
      }

    } catch (XmlPullParserException e) {
      Log.w(TAG,"error parsing magnet type map file",e);
      throw new MobileRuntimeException("fatal error parsing magnet_type_mapper.xml", e);
    } catch (IOException e) {
      Log.w(TAG,"error parsing magnet type map file",e);
      throw new MobileRuntimeException("fatal error parsing magnet_type_mapper.xml", e);
    }
  }

  private void parseItems(XmlPullParser parser, HashMap<String,String> typeMap) {
    try {
      parser.next();
      int eventType = parser.getEventType();
      if(eventType == XmlPullParser.START_TAG) {
        String tagName = parser.getName();
        // Repeats while the current event is named item; getAttributeCount only reports attributes
        // on a start tag, so an item end tag adds nothing.
        while(ITEM_TAG.equals(tagName)) {
          int numOfAttributes = parser.getAttributeCount();
          String javaClassName = null;
          String magnetTypeName = null;
          // Reads attributes from last to first; order is irrelevant because each is matched by
          // name.
          while (numOfAttributes-- > 0) {
            String name = parser.getAttributeName(numOfAttributes);
            if (CLASS_NAME.equals(name)) {
              javaClassName = parser.getAttributeValue(numOfAttributes);
            } else if (MAGNET_TYPE_NAME.equals(name)) {
              magnetTypeName = parser.getAttributeValue(numOfAttributes);
            }
          }
          // Items lacking either attribute, or with an empty value, are skipped without a warning.
          if (!TextUtils.isEmpty(javaClassName) && !TextUtils.isEmpty(magnetTypeName)) {
            typeMap.put(javaClassName, magnetTypeName);
          }
          eventType = parser.next();
          tagName = parser.getName();
        }
      }
      Log.w(TAG,"expected item not found in " + MAP_FILE_NAME + ".xml");
    } catch (XmlPullParserException e) {
      Log.w(TAG,"error parsing item in magnet type map file",e);
      throw new MobileRuntimeException("fatal error parsing item in magnet_type_mapper.xml", e);
    } catch (IOException e) {
      Log.w(TAG,"error parsing magnet type map file",e);
      throw new MobileRuntimeException("fatal error parsing item in magnet_type_mapper.xml", e);
    }
  }

}
