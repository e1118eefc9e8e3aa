/*
 * Maps Java method names to two kinds of URL, read from an XML resource named magnet_url_mapper,
 * and answers lookups in both directions. loadURLMaps must run before lookups return anything: it
 * fetches the resource through a weakly held Context, walks it with parse and parseItems, and
 * fills the two maps that every lookup method reads. Forward lookups are hash lookups, while
 * reverse lookups scan all entries.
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

/**
 * Dictionary map for Java methods and Magnet endpoint URLs to enable 
 * enhanced code running on Android devices. 
 *
 */
public class MagnetURLDictionary {

    private static final String TAG = MagnetURLDictionary.class.getSimpleName();
    private static final String MAP_FILE_NAME = "magnet_url_mapper";
    private static final String ITEM_TAG = "item";
    private static final String METHOD_NAME = "java_method_name";
    private static final String MAGNET_URL = "magnet_url";
    private static final String DIRECT_URL = "direct_url";
    
    /**
     * Held weakly so the dictionary does not keep the Context alive; once it has been collected,
     * loadURLMaps logs and returns without touching the maps.
     */
    private WeakReference<Context> mContextRef;
    private XmlResourceParser mXmlParser;
    private HashMap<String, String> magnetURLMap = new HashMap<String, String>();
    private HashMap<String, String> directURLMap = new HashMap<String, String>();
    /**
     * Set only after a parse finishes without an exception; stays false when the resource does not
     * exist.
     */
    private boolean mMapLoaded = false;
    
    public MagnetURLDictionary(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }
    
    /**
     * Loads the url maps from the magnet_url_mapper xml resource.
     * 
     * @param reset whether to clear the maps before loading
     */
    public void loadURLMaps(boolean reset) {
        int resId = 0;
        
        Context context = mContextRef.get();
        if (context == null) {
            Log.w(TAG, "failed to load urls. context is gone");
            return;
        }
        
        try {
            Log.d(TAG, "loading url maps");
            resId =  context.getResources().getIdentifier(MAP_FILE_NAME, "xml", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists, in which case the maps keep
            // their previous contents and nothing is thrown.
            if (resId > 0) {
                // Without reset, a reload merges into the existing maps, and a method name present
                // in both loads takes the newer URL.
                if (reset) {
                    magnetURLMap.clear();
                    directURLMap.clear();
                }
                mXmlParser = context.getResources().getXml(resId);
                if (mXmlParser != null) {
                    parse(mXmlParser);
                    mMapLoaded = true;
                }
            }
        } catch (Exception ex) {
           Log.w(TAG, "error loading " + MAP_FILE_NAME + " xml file expected in 'res' directory", ex);
           // Any failure, including the MobileRuntimeException thrown by parse, is wrapped again
           // with the resource id, so callers see one exception type.
           throw new MobileRuntimeException("fatal error parsing resource id=" +resId, ex);
        } finally {
            // Closing in finally releases the resource parser whether parsing succeeded or failed.
            if (mXmlParser != null) {
                mXmlParser.close();
            }
        }
        
    }

    public boolean isMapLoaded() {
        return mMapLoaded;
    }

    /**
     * @param methodName assumed its passed in as the full classname "package.class"
     * @return the magnet url for a java method-class or null if none exists (user didn't config it.)
     */
    public String lookupMagnetURL(String methodName) {
        return magnetURLMap.get(methodName);
    }
    public String lookupDirectURL(String methodName) {
        return directURLMap.get(methodName);
    }
    
    public int magnetURLDictionarySize() {
        return magnetURLMap.size();
    }
    
    public int directURLDictionarySize() {
        return directURLMap.size();
    }
    
    /**
     * Scans every entry, so cost grows with map size; when several methods share a URL, the key
     * kept is the last one met in HashMap iteration order, which is unspecified. A URL with no
     * match, including null, yields null.
     */
    public String lookupMethodByMagnetURL(String magnetURL) {
        String result = null;
        Set<Map.Entry<String,String>> entries = magnetURLMap.entrySet();
        for (Iterator<Map.Entry<String, String>> iter = entries.iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getValue().equals(magnetURL)) {
                result = entry.getKey();
            }
        }
        return result;
    }
    
    /**
     * Same reverse scan as lookupMethodByMagnetURL, over the direct URL map.
     */
    public String lookupMethodByDirectURL(String directURL) {
        String result = null;
        Set<Map.Entry<String,String>> entries = directURLMap.entrySet();
        for (Iterator<Map.Entry<String, String>> iter = entries.iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getValue().equals(directURL)) {
                result = entry.getKey();
            }
        }
        return result;
    }

    /**
     * The first next() moves past the document start, so a START_TAG seen here is normally the
     * root element; parseItems then consumes its item children, and the loop resumes until
     * END_DOCUMENT.
     */
    private void parse(XmlPullParser parser) {
        try {
            parser.next();
            int evt = parser.getEventType();
            
            while (evt != XmlPullParser.END_DOCUMENT) {
                if (evt == XmlPullParser.START_DOCUMENT) {
                    evt = parser.nextTag();
                    continue;
                } else if (evt == XmlPullParser.START_TAG) {
                    parseItems(parser);
                }
                evt = parser.next();                    
            }
        } catch (XmlPullParserException e) {
            Log.w(TAG, "error parsing magnet type map file", e);
            throw new MobileRuntimeException("fatal error parsing magnet_type_mapper.xml", e);
        } catch (IOException e) {
            Log.w(TAG, "error parsing magnet type map file", e);
            throw new MobileRuntimeException("fatal error parsing magnet_type_mapper.xml", e);
        }
    }
    
    /**
     * Reads consecutive elements named item, starting at the event after the current tag.
     */
    private void parseItems(XmlPullParser parser) {
        String tagName;
        
        try {
            parser.next();
            int evt = parser.getEventType();
            if (evt == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            
                // The loop runs while the current event's name is item, so an item's end tag also
                // enters it; getAttributeCount returns -1 on anything but a start tag, so no
                // attributes are read and nothing is stored for that pass. The first event with
                // another name, such as the parent's end tag, ends the loop.
                while (ITEM_TAG.equals(tagName)) {
                    int count = parser.getAttributeCount();
                    String javaMethodName = null;
                    String magnetUrl = null;
                    String directUrl = null;
                    
                    // Attributes are visited from last index to first; order does not matter
                    // because each recognised name fills its own variable and other names are
                    // ignored.
                    while (count-- > 0) {
                        String attrib = parser.getAttributeName(count);
                        if (METHOD_NAME.equals(attrib)) {
                            javaMethodName = parser.getAttributeValue(count);
                        } else if (MAGNET_URL.equals(attrib)) {
                            magnetUrl = parser.getAttributeValue(count);
                        } else if (DIRECT_URL.equals(attrib)) {
                            directUrl = parser.getAttributeValue(count);
                        }
                    }
                    // An item needs a non-empty java_method_name, and each URL is stored only when
                    // present and non-empty; an item with java_method_name="p.C.m" and only
                    // magnet_url="/m" adds an entry to magnetURLMap alone.
                    if (!TextUtils.isEmpty(javaMethodName)) {
                        if (!TextUtils.isEmpty(magnetUrl)) {
                            magnetURLMap.put(javaMethodName,magnetUrl);
                        }
                        if (!TextUtils.isEmpty(directUrl)) {
                            directURLMap.put(javaMethodName,directUrl);
                        }
                    }
                    evt = parser.next();
                    tagName = parser.getName();
                }
            }
            Log.w(TAG, "expected item not found in " + MAP_FILE_NAME+".xml");
        } catch (XmlPullParserException e) {
            Log.w(TAG, "error parsing item in "+MAP_FILE_NAME+".xml", e);
            // XML and I/O errors become MobileRuntimeException, which loadURLMaps catches and
            // wraps once more.
            throw new MobileRuntimeException("fatal error parsing item in " + MAP_FILE_NAME+".xml", e);
        } catch (IOException e) {
            Log.w(TAG, "error parsing magnet type map file", e);
            throw new MobileRuntimeException("fatal error parsing item in " + MAP_FILE_NAME+".xml", e);
        }
    }
}
