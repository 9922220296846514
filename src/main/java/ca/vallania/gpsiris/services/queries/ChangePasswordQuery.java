/*
 * Holds an old and a new password for a password change and writes them as a JSON body under the
 * keys OldPassword and Password. Both are kept Base64-encoded from the moment they are set, and
 * that encoded text is what queryString sends. The getters decode it back to plain text.
 */
package ca.vallania.gpsiris.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

// **************** ChangePasswordQuery *************************
public class ChangePasswordQuery implements IQuery
{
	private String oldPassword;
	private String newPassword;

	public ChangePasswordQuery()
	{

	}

	/**
	 * Goes through the setters so the stored values are already encoded.
	 */
	public ChangePasswordQuery(String oldPwd, String newPwd)
	{
		setOldPassword(oldPwd);
		setNewPassword(newPwd);
	}

	public String getOldPassword()
	{
		return (new String(Base64.decode(this.oldPassword.getBytes(), Base64.DEFAULT))).trim();
	}

	public void setOldPassword(String _pwd)
	{
		// Base64.DEFAULT ends its output with a newline, which trim removes; getBytes here and new
		// String in the getter both use the platform charset.
		this.oldPassword = Base64.encodeToString(_pwd.getBytes(), Base64.DEFAULT).trim();
	}

	public String getNewPassword()
	{
		return (new String(Base64.decode(this.newPassword.getBytes(), Base64.DEFAULT))).trim();
	}

	public void setNewPassword(String _pwd)
	{
		this.newPassword = Base64.encodeToString(_pwd.getBytes(), Base64.DEFAULT).trim();
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			localJsonObj.put("OldPassword", oldPassword);
			localJsonObj.put("Password", newPassword);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
// **************** //ChangePasswordQuery *************************
