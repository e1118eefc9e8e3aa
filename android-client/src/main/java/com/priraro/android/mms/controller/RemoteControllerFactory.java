/*
 * Creates a controller factory from a JSON schema. The schema is parsed into a RequestSchema for
 * the superclass, and the raw JSON is kept as well.
 */
package com.priraro.android.mms.controller;

import com.priraro.android.mms.MagnetMobileClient;

import org.json.JSONObject;

public class RemoteControllerFactory<T> extends ControllerFactory<T> {
  @SuppressWarnings("unused")
  private final JSONObject jsonSchema;

  public RemoteControllerFactory(Class<T> controller, JSONObject jsonSchema, MagnetMobileClient magnetClient) {
    super(controller, RequestSchema.fromJson(jsonSchema), magnetClient);
    this.jsonSchema = jsonSchema;
  }
}
