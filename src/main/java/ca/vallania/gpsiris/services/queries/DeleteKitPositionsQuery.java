/*
 * Builds a JSON array naming the kit positions to delete. For each KitPosition in the list it
 * writes one object holding only that position's KitActivityLogId, and leaves everything else out.
 */
package ca.vallania.gpsiris.services.queries;

import ca.vallania.gpsiris.services.models.KitPosition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ************** DeleteKitPositionsQuery ****************
public class DeleteKitPositionsQuery
{
	/**
	 * Null until the list constructor or setKitPositions sets it; addKitLocation and queryString
	 * both need it set.
	 */
	private ArrayList<KitPosition> kitPositions;

	public ArrayList<KitPosition> getKitPositions()
	{
		return kitPositions;
	}

	public void setKitPositions(ArrayList<KitPosition> kitPositions)
	{
		this.kitPositions = kitPositions;
	}

	public void addKitLocation(KitPosition kitLoc)
	{
		kitPositions.add(kitLoc);
	}

	public DeleteKitPositionsQuery()
	{
	}

	public DeleteKitPositionsQuery(ArrayList<KitPosition> kitLoc)
	{
		this.kitPositions = kitLoc;
	}

	public String queryString()
	{
		JSONArray localJsonArray = new JSONArray();
		try
		{
			for (KitPosition kitPos : this.kitPositions)
			{
				JSONObject localJsonObj = new JSONObject();
				localJsonObj.put("KitActivityLogId", kitPos.getKitActivityLogId());

				localJsonArray.put(localJsonObj);
			}
		} catch (JSONException ex)
		{
			// On a JSON error the array holds only the positions before the failing one.
			ex.printStackTrace();
		}
		return localJsonArray.toString();
	}
}
// **************//DeleteKitPositionsQuery ****************
