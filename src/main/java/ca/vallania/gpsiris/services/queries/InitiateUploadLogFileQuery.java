/*
 * Carries a kit id and a problem description and serializes them as a JSON object with the keys
 * VehicleId and Description. Values come from the two-argument constructor or the setters, and
 * there are no getters.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** InitiateUploadLogFileQuery *************************
public class InitiateUploadLogFileQuery implements IQuery
{
	private String kitId;
	private String problemDescription;

    public InitiateUploadLogFileQuery() {

    }

	public InitiateUploadLogFileQuery(String kitId, String description)
	{
		this.kitId = kitId;
		this.problemDescription = description;
	}
	
	public void setKitId(String kitId)
	{
		this.kitId = kitId;
	}
	
	public void setDescription(String description)
	{
		this.problemDescription = description;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// A null kitId or description is dropped by put rather than sent as a JSON null.
			localJsonObj.put("VehicleId", kitId);
			localJsonObj.put("Description", problemDescription);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}

}
// **************** //InitiateUploadLogFileQuery *************************
