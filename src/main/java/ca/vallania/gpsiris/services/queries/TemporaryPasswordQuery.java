/*
 * Builds the JSON body {"Email": ...} from the e-mail set through setEmail.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** TemporaryPasswordQuery *************************
public class TemporaryPasswordQuery implements IQuery
{
	private String email;

	public void setEmail(String _email)
	{
		this.email = _email;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// With no e-mail set, org.json's put with a null value removes the key, so the body is
			// "{}".
			localJsonObj.put("Email", email);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// **************** //TemporaryPasswordQuery *************************
