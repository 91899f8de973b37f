/*
 * The arrival receipt a station page hands over for one visit intent. toJson gives the four values
 * under the station page's own fragment names.
 */
package cn.quasabex.mobile;

import org.json.JSONException;
import org.json.JSONObject;

final class ArrivalTicket {
	final String intentId;
	final String receipt;
	final String proof;
	final long stationId;
	ArrivalTicket(String intentId, String receipt, String proof, long stationId) {
		this.intentId = intentId;
		this.receipt = receipt;
		this.proof = proof;
		this.stationId = stationId;
	}
	JSONObject toJson() throws JSONException {
		return new JSONObject().put("intent_id", intentId).put("receipt", receipt).put("proof", proof).put("site_id", stationId);
	}
}
