/*
 * Holds the profile fields through getters and setters and turns them into a JSON body in
 * queryString; AccountQuery parses that text again and adds the login fields.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** UpdateUserQuery *************************
public class UpdateUserQuery implements IQuery
{
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private boolean zoneAlert;
	private boolean speedAlert;

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String _firstName)
	{
		this.firstName = _firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String _lastName)
	{
		this.lastName = _lastName;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String _phoneNumber)
	{
		this.phoneNumber = _phoneNumber;
	}

	public boolean getZoneAlert()
	{
		return zoneAlert;
	}

	public void setZoneAlert(boolean _zoneAlert)
	{
		this.zoneAlert = _zoneAlert;
	}

	public boolean getSpeedAlert()
	{
		return speedAlert;
	}

	public void setSpeedAlert(boolean _speedAlert)
	{
		this.speedAlert = _speedAlert;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// A name field left null is missing from the object, since put with a null value
			// removes the key.
			localJsonObj.put("FirstName", firstName);
			localJsonObj.put("LastName", lastName);
			localJsonObj.put("PhoneNumber", phoneNumber);
			// The alert flags go out under other names, zoneAlert as IsGeofenceActive and
			// speedAlert as IsSpeedLimited, for example
			// {"FirstName":"Ann",...,"IsGeofenceActive":true,"IsSpeedLimited":false}.
			localJsonObj.put("IsGeofenceActive", zoneAlert);
			localJsonObj.put("IsSpeedLimited", speedAlert);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// **************** //UpdateUserQuery *************************
