/*
 * A key/value item bound to a Context by init, which returns the tag itself; the constants name
 * three implementation classes.
 */
package com.priraro.android.mms.async.tag;

import android.content.Context;

public interface Tag {

   Class<GeoLocationTag> GEOLOCATION = GeoLocationTag.class;
   Class<RequestTimeTag> REQUEST_TIME = RequestTimeTag.class;
   Class<NetworkTag> NETWORK = NetworkTag.class;

   Tag init(Context context);

   String getKey();

   String getValue();
}
