package ca.vallania.gpsiris.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitActivity {
    public String RefId;
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String Date;
    public Boolean IsEnterRegion;
    public Boolean IsBreadcrumbing;
    public Integer AuthenticationLevel;
    public KitLocation kitLocation;

    /**
     * A null boxed field is left out of the result, because put with a null value removes that
     * key. A JSONException is printed, and the partly filled object is still returned.
     */
    public JSONObject toJSONObject(){
        JSONObject object = new JSONObject();

        try {
            object.put("RefId", RefId);
            object.put("UUID", UUID);
            object.put("Major", Major);
            object.put("Minor", Minor);
            object.put("Date", Date);
            object.put("IsEnterRegion", IsEnterRegion);
            object.put("IsBreadcrumbing", IsBreadcrumbing);
            object.put("AuthenticationLevel", AuthenticationLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
