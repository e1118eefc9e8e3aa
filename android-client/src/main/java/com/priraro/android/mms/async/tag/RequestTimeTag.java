package com.priraro.android.mms.async.tag;

import android.content.Context;

/**
 * The time the request is made, in ms since the epoch (evaluated at
 * {@link com.priraro.android.mms.async.Call.When#SUBMIT}, the time the call is submitted).
 */
public class RequestTimeTag implements Tag {

   public static final String TAG_NAME = "Request-Time";

   @Override
   public Tag init(Context context) {
      return this;
   }

   @Override
   public String getKey() {
      return TAG_NAME;
   }

   @Override
   public String getValue() {
      return String.valueOf(System.currentTimeMillis());
   }
}
