package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** AccountQuery *************************
/**
 * A new account: the profile fields of UpdateUserQuery, with the e-mail and password to log in.
 */
public class AccountQuery extends UpdateUserQuery
{
	private String email;
	private String password;

	public void setEmail(String _email)
	{
		this.email = _email;
	}

	public void setPassword(String _password)
	{
		this.password = _password;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = null;
		try
		{
			localJsonObj = new JSONObject(super.queryString());
			localJsonObj.put("Email", email);
			localJsonObj.put("Password", password);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// **************** //AccountQuery *************************
