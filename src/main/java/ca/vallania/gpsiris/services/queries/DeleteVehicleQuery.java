/*
 * Wraps a single kit id and sends it as a JSON object under the key VehicleId.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// ************** DeleteVehicleQuery ****************
public class DeleteVehicleQuery
{
	private String kitId;

	public String getKitId()
	{
		return kitId;
	}

	public void setKitId(String _kitId)
	{
		this.kitId = _kitId;
	}

	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// If kitId was never set it is null, and put leaves the key out, giving {}.
			localJsonObj.put("VehicleId", kitId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// ************** //DeleteVehicleQuery ****************
