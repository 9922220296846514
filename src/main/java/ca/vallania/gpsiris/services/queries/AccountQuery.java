package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** AccountQuery *************************
public class AccountQuery implements IQuery
{
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String email;
	private String password;
	private boolean zoneAlert;
	private boolean speedAlert;

	public void setFirstName(String _firstName)
	{
		this.firstName = _firstName;
	}

	public void setLastName(String _lastName)
	{
		this.lastName = _lastName;
	}

	public void setPhoneNumber(String _phoneNumber)
	{
		this.phoneNumber = _phoneNumber;
	}

	public void setEmail(String _email)
	{
		this.email = _email;
	}

	public void setPassword(String _password)
	{
		this.password = _password;
	}

	public void setZoneAlert(boolean _zoneAlert)
	{
		this.zoneAlert = _zoneAlert;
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
			localJsonObj.put("FirstName", firstName);
			localJsonObj.put("LastName", lastName);
			localJsonObj.put("PhoneNumber", phoneNumber);
			localJsonObj.put("Email", email);
			localJsonObj.put("Password", password);
			localJsonObj.put("IsGeofenceActive", zoneAlert);
			localJsonObj.put("IsSpeedLimited", speedAlert);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// **************** //AccountQuery *************************
