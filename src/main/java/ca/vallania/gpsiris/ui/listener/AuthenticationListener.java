package ca.vallania.gpsiris.ui.listener;

import ca.vallania.gpsiris.services.queries.LoginQuery;

import org.json.JSONObject;

/**
 * Told of each successful login. Returning true means the listener handled it itself, so the
 * login screen stays.
 */
public interface AuthenticationListener {
    boolean onLogin(LoginQuery query, JSONObject json);
}
