/*
 * Packs the registration id, system language and version name into one JSON object. The fields
 * come from the three-argument constructor or the setters and are sent unchanged under
 * RegistrationId, SystemLanguage and VersionName.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

// **************** UpdateRegistrationIdAndLanguageQuery *************************
public class UpdateRegistrationIdAndLanguageQuery implements IQuery
{
	private String registrationId;

	private String systemLanguage;
	private String versionName;

	public UpdateRegistrationIdAndLanguageQuery()
	{

	}

	/**
	 * The arguments map in order to registrationId, systemLanguage and versionName.
	 */
	public UpdateRegistrationIdAndLanguageQuery(String registrationId, String language, String version)
	{
		this.registrationId = registrationId;
		this.systemLanguage = language;
		this.versionName = version;
	}

	public String getRegistrationId()
	{
		return registrationId;
	}

	public void setRegistrationId(String _registrationId)
	{
		this.registrationId = _registrationId;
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

	public void setVersionName(String _version)
	{
		this.versionName = _version;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			// Any field still null is dropped from the object by put, so a partly filled instance
			// yields fewer keys instead of JSON nulls.
			localJsonObj.put("RegistrationId", registrationId);
			localJsonObj.put("SystemLanguage", systemLanguage);
			localJsonObj.put("VersionName", versionName);

		} catch (JSONException e)
		{
			// On a JSON error the object built so far is still returned.
			e.printStackTrace();
		}

		return localJsonObj.toString();
	}

}
// **************** //UpdateRegistrationIdAndLanguageQuery *************************
