/*
 * Collects a kit's editable settings and writes them, together with the kit id, as one JSON
 * object. The settings are its custom name, its geofence flag, and its speed-limit flag and value.
 * The id goes out under VehicleId.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** UpdateKitRequestQuery *************************
public class UpdateKitRequestQuery implements IQuery
{
	private String kitId;
	private String customName;
	/**
	 * Boxed, so a flag that was never set is null and put leaves IsGeofenceActive out instead of
	 * sending false; isSpeedLimited behaves the same way.
	 */
	private Boolean isGeofenceActive;

	private Boolean isSpeedLimited;
	/**
	 * A primitive, so it is always written, as 0 when setSpeedLimit was never called.
	 */
	private int speedLimit;

	public String getKitId()
	{
		return kitId;
	}

	public void setKitId(String _kitID)
	{
		this.kitId = _kitID;
	}

	public String getCustomName()
	{
		return customName;
	}

	public void setCustomName(String _name)
	{
		this.customName = _name;
	}

	public void setIsGeofenceActive(Boolean _isGeofenceActive)
	{
		this.isGeofenceActive = _isGeofenceActive;
	}

	public void setIsSpeedLimited(Boolean _isSpeedLimited)
	{
		this.isSpeedLimited = _isSpeedLimited;
	}

	public void setSpeedLimit(int _speedLimit)
	{
		this.speedLimit = _speedLimit;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			localJsonObj.put("VehicleId", kitId);
			localJsonObj.put("CustomName", customName);
			localJsonObj.put("IsGeofenceActive", isGeofenceActive);
			localJsonObj.put("IsSpeedLimited", isSpeedLimited);
			localJsonObj.put("SpeedLimit", speedLimit);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}
}
// **************** //UpdateKitRequestQuery *************************
