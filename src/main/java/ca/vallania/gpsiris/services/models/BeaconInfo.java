/*
 * Identifies one beacon by its UUID plus optional major and minor numbers, either passed to the
 * constructor or read from a JSON object.
 */
package ca.vallania.gpsiris.services.models;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconInfo {
    public UUID BeaconUUID;
    public Integer Major;
    public Integer Minor;

    public BeaconInfo(UUID uuid, Integer major, Integer minor){
        this.BeaconUUID=uuid;
        this.Major=major;
        this.Minor=minor;
    }

    public BeaconInfo(){

    }

    /**
     * isNull is also true for an absent key, so a missing or JSON-null Major or Minor becomes
     * null. A missing UUID key is caught and printed, but a badly formed UUID string throws out of
     * this method.
     */
    public void fillFromJsonObject(JSONObject object) {
        try {
            this.BeaconUUID = UUID.fromString(object.getString("UUID"));
            this.Major = object.isNull("Major") ? null : object.getInt("Major");
            this.Minor = object.isNull("Minor") ? null : object.getInt("Minor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
