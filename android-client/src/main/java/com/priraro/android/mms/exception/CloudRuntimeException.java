/*
 * An unchecked exception that carries an error reported by the server: status code, status text,
 * remote exception class, remote stack trace and a map of detail properties, all set through
 * setters after construction. The public NAME_ constants are the JSON keys that CloudErrorParser
 * reads when it builds one of these from an error payload.
 */
package com.priraro.android.mms.exception;

import java.util.HashMap;

public class CloudRuntimeException extends RuntimeException {

	private int statusCode;
	private String exceptionClass;
	private String statusCodeText;

	/**
	 * When CloudErrorParser builds the exception, this map holds every top-level key of the
	 * payload, including the keys also copied into the dedicated fields. Adding a name that is
	 * already present replaces its value.
	 */
	private HashMap<String, String> detailProps = new HashMap<String, String>();
	public static String NAME_MESSAGE="message";
	public static String NAME_STACK_TRACE="stackTrace";
	public static String NAME_STATUS_CODE="statusCode";
	public static String NAME_STATUS_CODE_TEXT="statusCodeText";
	public static String NAME_EXCEPTION_CLASS_NAME = "exceptionClass";
	public static String NAME_OAUTH_EXCEPTION_CLASS="com.priraro.security.api.oauth.OAuthLoginException";
	public static String NAME_OAUTH_REDIRECT_URI = "authorizationUri";
	/**
	 * The server's stack trace as text, kept apart from this exception's own Java stack trace.
	 */
	private String cloudStackTrace;

	public CloudRuntimeException(String message) {
		super(message);
	}

	public CloudRuntimeException(String message, Exception e) {
		super(message, e);
	}

	public void setCloudStackTrace(String st) {
		cloudStackTrace = st;
	}

	public String getCloudStackTrace() {
		return cloudStackTrace;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int theStatusCode) {
		statusCode = theStatusCode;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	public void setExceptionClass(String exceptionClass) {
		this.exceptionClass = exceptionClass;
	}

	public String getStatusCodeText() {
		return statusCodeText;
	}

	public void setStatusCodeText(String statusCodeText) {
		this.statusCodeText = statusCodeText;
	}

	/**
	 * Returns the map itself, not a copy, so changes made by callers show up in this exception.
	 */
	public HashMap<String, String> getDetailProps() {
		return detailProps;
	}

	public void addDetailProp(String name, String value) {
		detailProps.put(name, value);
	}
}
