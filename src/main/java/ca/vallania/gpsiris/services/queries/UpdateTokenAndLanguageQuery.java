/*
 * Holds a token, system language and version name and sends them as a JSON object keyed Token,
 * SystemLanguage and VersionName. Values come from the three-argument constructor or the setters.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** UpdateTokenAndLanguageQuery *************************
public class UpdateTokenAndLanguageQuery implements IQuery
{
	private String token;
	private String systemLanguage;
	private String versionName;

	public UpdateTokenAndLanguageQuery()
	{

	}

	/**
	 * The arguments go in order to token, systemLanguage and versionName.
	 */
	public UpdateTokenAndLanguageQuery(String token, String language, String version)
	{
		this.token = token;
		this.systemLanguage = language;
		this.versionName = version;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String value)
	{
		this.token = value;
	}

	public String getSystemLanguage()
	{
		return systemLanguage;
	}

	public void setSystemLanguage(String value)
	{
		this.systemLanguage = value;
	}

	public String getVersionName()
	{
		return versionName;
	}

	public void setVersionName(String value)
	{
		this.versionName = value;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// Null fields are left out of the object, since put removes the key for a null value.
			localJsonObj.put("Token", token);
			localJsonObj.put("SystemLanguage", systemLanguage);
			localJsonObj.put("VersionName", versionName);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}
}
// **************** //UpdateTokenAndLanguageQuery *************************
