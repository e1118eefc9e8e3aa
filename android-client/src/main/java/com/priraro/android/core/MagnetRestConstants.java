/*
 * Holds the shared string constants for REST exchanges: a header name, status and info path names,
 * content types, encoding names and JSON keys. Several values are composed from others, so
 * changing CONTENT_TYPE_JSON also changes the controller content types and the default.
 */
package com.priraro.android.core;

public interface MagnetRestConstants {
  /**
   * Marker for an empty string response body.
   */
  public static final String EMPTY_STRING_BODY = "__empty_string_body__";
  /**
   * Marker for a null reference response.
   */
  public static final String NULL_REFERENCE = "__null_reference__";
  public static final String HEADER_MAGNET_BASE = "X-Magnet-Base";
  public static final String PATH_MAGNET_SERVER_STATUS = "_magnet_server_status";
  public static final String PATH_MAGNET_SERVER_INFO = "_magnet_server_info";
  public static final String CONTENT_TYPE_JSON = "application/json";
  public final static String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
  public final static String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
  public final static String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
  
  public static final String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
  /**
   * The boundary token is the fixed text BOUNDARY, so parts must be delimited with that exact
   * string.
   */
  public static final String MULTIPART_RELATED_CONTENT_TYPE_BOUNDARY = "multipart/related; boundary=BOUNDARY";
  /**
   * Appends a magnet-type parameter, giving "application/json; magnet-type=controller-params"; the
   * parameter name matches JSON_KEY_MAGNET_TYPE.
   */
  public static final String CONTENT_TYPE_JSON_CONTROLLER_PARAMS = CONTENT_TYPE_JSON + "; magnet-type=controller-params";
  public static final String CONTENT_TYPE_JSON_CONTROLLER_RESULT = CONTENT_TYPE_JSON + "; magnet-type=controller-result";
  /**
   * Resolves to the controller-params content type built two lines above.
   */
  public static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_JSON_CONTROLLER_PARAMS;
  public static final String MIME_ENCODING_NONE = "none";
  public static final String MIME_ENCODING_BASE64 = "base64";
  
  public static final String JSON_KEY_MAGNET_TYPE = "magnet-type";
  public static final String JSON_KEY_CONTROLLER_RESULT = "result";
  public static final String JSON_KEY_CONTROLLER_RESULT_TYPE = "type";
  public static final String JSON_KEY_CONTROLLER_RESULT_COMPONENT_TYPE = "component-type";
  
  /**
   * These three keys name the size, media type and content fields of one JSON data object.
   */
  public static final String JSON_KEY_BDATA_SIZE = "size";
  public static final String JSON_KEY_BDATA_MEDIA_TYPE = "mediaType";
  public static final String JSON_KEY_BDATA_CONTENT = "content";
}
