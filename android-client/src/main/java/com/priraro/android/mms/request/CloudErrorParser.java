/*
 * Turns a server error payload into a CloudRuntimeException. A JSON object payload supplies the
 * message, status code, status text, stack trace and exception class through the NAME_ keys, and
 * every top-level key is also copied into the detail properties.
 */
package com.priraro.android.mms.request;

import com.priraro.android.mms.exception.CloudRuntimeException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudErrorParser {
	public CloudRuntimeException parseServerError(String errorPayload)
	{
		CloudRuntimeException cre = null;
		try {
			JSONObject errorObj = new JSONObject(errorPayload);
			cre = new CloudRuntimeException(errorObj.optString(CloudRuntimeException.NAME_MESSAGE));
			cre.setStatusCode(errorObj.optInt(CloudRuntimeException.NAME_STATUS_CODE));
			cre.setStatusCodeText(errorObj.optString(CloudRuntimeException.NAME_STATUS_CODE_TEXT));
			cre.setCloudStackTrace(errorObj.optString(CloudRuntimeException.NAME_STACK_TRACE));
			cre.setExceptionClass(errorObj.optString(CloudRuntimeException.NAME_EXCEPTION_CLASS_NAME));
			Iterator<String> itr = errorObj.keys();
			while (itr.hasNext())
			{
				String k = itr.next();
				cre.addDetailProp(k, errorObj.getString(k));
			}
		} catch (JSONException e) {
		}
		// A payload that is not a JSON object makes the JSONObject constructor throw before cre is
		// set, so the raw text becomes the exception message.
		if (cre == null)
		{
			cre = new CloudRuntimeException(errorPayload);
		}
		return cre;
	}
}
