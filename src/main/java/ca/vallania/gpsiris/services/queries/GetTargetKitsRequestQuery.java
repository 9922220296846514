package ca.vallania.gpsiris.services.queries;

import org.json.JSONObject;

// **************** GetTargetKitsRequestQuery *************************
public class GetTargetKitsRequestQuery implements IQuery
{
	/**
	 * The request carries no field: the server answers from the stored credentials, so the body
	 * is the empty object "{}".
	 */
	@Override
	public String queryString()
	{
		return new JSONObject().toString();
	}
}
// **************** //GetTargetKitsRequestQuery *************************
