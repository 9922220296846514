package ca.vallania.gpsiris.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the credentials of the last successful login in the app's private preferences, so the
 * login screen can fill them in and log in by itself next time.
 */
public class CredentialsManager {
    private static final String PREFERENCES = "Credentials";

    private final SharedPreferences preferences;
    private Credentials credentials;

    public CredentialsManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when both a user name and a password are stored.
     */
    public boolean loadStoredCredentials() {
        String username = preferences.getString("Username", null);
        String password = preferences.getString("Password", null);
        credentials = (username != null && password != null) ? new Credentials(username, password) : null;
        return credentials != null;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void saveCredentials(Credentials value) {
        credentials = value;
        preferences.edit().putString("Username", value.getUsername()).putString("Password", value.getPassword()).apply();
    }

    public void clearCredentials() {
        credentials = null;
        preferences.edit().clear().apply();
    }
}
