/*
 * Packs an activation code and a display name for registering a kit into a JSON object. The name
 * is stored as unitName but sent under CustomName, next to ActivationCode.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** RegisterKitRequestQuery *************************
public class RegisterKitRequestQuery implements IQuery
{
	private String activationCode;

	private String unitName;

	public RegisterKitRequestQuery()
	{

	}

	/**
	 * The second argument becomes unitName, so it is the value sent as CustomName.
	 */
	public RegisterKitRequestQuery(String code, String displayName)
	{
		this.activationCode = code;
		this.unitName = displayName;
	}

	public String getActivationCode()
	{
		return activationCode;
	}

	public void setActivationCode(String _code)
	{
		this.activationCode = _code;
	}

	public void setUnitName(String _name)
	{
		this.unitName = _name;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			localJsonObj.put("ActivationCode", activationCode);
			// Leaving the name unset drops CustomName from the output, because put with a null
			// value removes the key.
			localJsonObj.put("CustomName", unitName);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}

}
// **************** //RegisterKitRequestQuery *************************
