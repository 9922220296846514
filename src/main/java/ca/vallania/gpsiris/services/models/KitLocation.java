/*
 * Carries one location fix, tied to an activity by RefActivityId and to a beacon by UUID, major
 * and minor, and writes it to JSON under matching key names.
 */
package ca.vallania.gpsiris.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitLocation {
    public String RefActivityId;
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String Date;
    public Double Latitude;
    public Double Longitude;
    public int Accuracy;

    /**
     * A null boxed field drops out of the JSON because put removes the key. Accuracy is a
     * primitive, so it is always written, and as 0 if it was never set.
     */
    public JSONObject toJSONObject(){
        JSONObject object = new JSONObject();

        try {
            object.put("RefActivityId", RefActivityId);
            object.put("UUID", UUID);
            object.put("Major", Major);
            object.put("Minor", Minor);
            object.put("Date", Date);
            object.put("Latitude", Latitude);
            object.put("Longitude", Longitude);
            object.put("Accuracy", Accuracy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
