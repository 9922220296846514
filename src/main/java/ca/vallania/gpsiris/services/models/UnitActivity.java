/*
 * Records when a beacon, identified by UUID, major and minor, was seen, and turns it into a JSON
 * object. A null Major or Minor leaves its key out, since put removes the key for a null value.
 */
package ca.vallania.gpsiris.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitActivity {
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String SeenDate;

    public JSONObject toJSONObject(){
        JSONObject object = new JSONObject();

        try {
            object.put("UUID", UUID);
            object.put("Major", Major);
            object.put("Minor", Minor);
            object.put("SeenDate", SeenDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
