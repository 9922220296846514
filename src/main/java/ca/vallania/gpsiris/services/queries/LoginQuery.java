package ca.vallania.gpsiris.services.queries;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// **************** LoginQuery *************************
public class LoginQuery implements IQuery
{
	private String login;
	private String password;

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String _login)
	{
		this.login = _login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String _password)
	{
		this.password = _password;
	}

	/**
	 * Unlike its siblings this is no JSON: it is the URL query of the login call and of every
	 * authenticated call, for example "login=a%40b.example&password=secret".
	 */
	@Override
	public String queryString()
	{
		try
		{
			return "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
// **************** //LoginQuery *************************
