/*
 * Reads a kit's target type and its optional last position from a server JSON object.
 */
package ca.vallania.gpsiris.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitInformation {

	private KitPosition kitPositionLog;
	private int targetType;

	public KitInformation(JSONObject jsonObject){
		try {

			// isNull is also true for an absent key, so the position stays null unless
			// KitPositionLog holds an object.
			if(!jsonObject.isNull("KitPositionLog"))
				this.kitPositionLog = new KitPosition(jsonObject.getJSONObject("KitPositionLog"));

			// If TargetType is missing, the exception is printed and targetType keeps its default
			// of 0.
			this.targetType = jsonObject.getInt("TargetType");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public KitPosition getKitPosition(){
		return kitPositionLog;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

}
