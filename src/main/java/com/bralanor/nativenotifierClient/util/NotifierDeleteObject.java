/*
 * Parses a delete notice into the zone and id it names, and keeps the raw JSON text. Unlike
 * NotifierAddObject it does not swallow errors: malformed JSON or a missing zone or id key throws
 * out of the constructor, and NotifierAdapter catches and logs that.
 */
package com.bralanor.nativenotifierClient.util;

import org.json.JSONObject;

public class NotifierDeleteObject {
	
	private String zone;
	private String id;
	private String ntfrMsgsInJsonFmt;
	@Override
	public String toString() {
		return "NotifierDeleteObject [zone=" + zone + ", id=" + id + ", ntfrMsgsInJsonFmt=" + ntfrMsgsInJsonFmt + "]";
	}
	
	public String getNtfrMsgsInJsonFmt() {
		return ntfrMsgsInJsonFmt;
	}

	public void setNtfrMsgsInJsonFmt(String ntfrMsgsInJsonFmt) {
		this.ntfrMsgsInJsonFmt = ntfrMsgsInJsonFmt;
	}

	public NotifierDeleteObject(String jsonMessageToParse) {
		this.ntfrMsgsInJsonFmt = jsonMessageToParse;
		JSONObject obj;
		try {
			obj = new JSONObject(jsonMessageToParse);
			// Values are taken with toString, so a numeric zone such as 5 becomes "5".
			this.zone = obj.get("zone").toString();
			this.id = obj.get("id").toString();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	// Rethrows the exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	

}
