/*
 * Parses a server message that carries a zone data list into a flat map from message id to message
 * text, and keeps the raw JSON as well. Each entry of the list names a zone and holds a data list
 * of id and message pairs. Every pair across all entries lands in one insertion-ordered map. Parse
 * errors are logged rather than thrown, so a caller may get an object with null fields.
 */
package com.bralanor.nativenotifierClient.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierAddObject {
	private final Logger logger = LoggerFactory.getLogger(NotifierAddObject.class);
	private String source;
	private String zone;
	private Map<String, String> messages;
	private String ntfrMsgsInJsonFmt;
	
	
	public String getNtfrMsgsInJsonFmt() {
		return ntfrMsgsInJsonFmt;
	}
	public void setNtfrMsgsInJsonFmt(String ntfrMsgsInJsonFmt) {
		this.ntfrMsgsInJsonFmt = ntfrMsgsInJsonFmt;
	}
	
	@Override
	public String toString() {
		return "NotifierAddObject [source=" + source + ", zone=" + zone + ", messages=" + messages
				+ ", ntfrMsgsInJsonFmt=" + ntfrMsgsInJsonFmt + "]";
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public NotifierAddObject(String jsonMessageToParse) {
		try 
		{
			this.ntfrMsgsInJsonFmt = jsonMessageToParse;
			JSONObject obj = new JSONObject(jsonMessageToParse);
			// Without this key, messages stays null rather than empty.
			if (obj.has(NotifierConstants.ZONE_DATA_LIST)) {
				messages = new LinkedHashMap<String, String>();
				JSONArray zoneDataList = null;
	
				try {
	
					zoneDataList = new JSONArray(obj.get(NotifierConstants.ZONE_DATA_LIST).toString());
	
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				for (int i = 0; i < zoneDataList.length(); i++) {
	
					JSONObject zoneDataObj = zoneDataList.getJSONObject(i);
	
					JSONArray dataList = zoneDataObj.getJSONArray(NotifierConstants.DATA_LIST);
	
					// zone and source are overwritten for each entry, so with several zones they
					// end as the last entry's values. A repeated id keeps its first position in
					// the map but takes the later message text.
					zone = zoneDataObj.get(NotifierConstants.ZONE).toString();
					source = NotifierConstants.SOURCE_EDS;
					for (int j = 0; j < dataList.length(); j++) 
					{
						JSONObject dataListObj = dataList.getJSONObject(j);
						messages.put(dataListObj.get(NotifierConstants.ID).toString(),
								dataListObj.get(NotifierConstants.MESSAGE)
										.toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
		}
	}

}
