/*
 * Builds one JSON request body out of three model lists: kit activities, kit positions and unit
 * activities. Callers fill the lists through the setters, or leave the empty lists each field
 * starts with. They then call queryString, which turns each item into JSON with its own
 * toJSONObject and stores the three arrays under fixed keys.
 */
package ca.vallania.gpsiris.services.queries;

import ca.vallania.gpsiris.services.models.KitActivity;
import ca.vallania.gpsiris.services.models.KitLocation;
import ca.vallania.gpsiris.services.models.UnitActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ************** AddAllUnitsInformationRequest ****************
public class AddAllUnitsInformationRequestQuery implements IQuery
{
	/**
	 * Starts empty, so a list that was never set is sent as an empty array rather than left out.
	 */
	private ArrayList<KitActivity> kitActivities = new ArrayList<KitActivity>();

	private ArrayList<KitLocation> kitLocations = new ArrayList<KitLocation>();

	private ArrayList<UnitActivity> unitActivities = new ArrayList<UnitActivity>();

	public ArrayList<KitActivity> getKitActivities()
	{
		return kitActivities;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to it show up in the next
	 * queryString.
	 */
	public void setKitActivities(ArrayList<KitActivity> _activities)
	{
		this.kitActivities = _activities;
	}


	public ArrayList<KitLocation> getKitLocations()
	{
		return kitLocations;
	}

	public void setKitLocations(ArrayList<KitLocation> _kitLocLogs)
	{
		this.kitLocations = _kitLocLogs;
	}

	public ArrayList<UnitActivity> getUnitActivity()
	{
		return unitActivities;
	}

	public void setUnitActivity(ArrayList<UnitActivity> unitlogs)
	{
		unitActivities = unitlogs;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			JSONArray activityArray = new JSONArray();
			for (KitActivity activityLog : kitActivities)
			{
				activityArray.put(activityLog.toJSONObject());
			}
			localJsonObj.put("KitActivities", activityArray);

			JSONArray positionArray = new JSONArray();
			for (KitLocation kitLoc : kitLocations)
			{
				positionArray.put(kitLoc.toJSONObject());
			}
			// Kit locations go out under the key "KitPositions", not under a name that matches the
			// field.
			localJsonObj.put("KitPositions", positionArray);

			JSONArray unitArray = new JSONArray();
			for (UnitActivity unitLog : unitActivities)
			{
				unitArray.put(unitLog.toJSONObject());
			}
			localJsonObj.put("UnitActivities", unitArray);
		} catch (JSONException e)
		{
			// If any put throws, the stack trace is printed and the object is returned holding
			// only the keys added before the failure.
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}
}
// ************** //AddAllUnitsInformationRequest ****************
