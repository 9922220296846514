/*
 * Shows one kit, starting with KitLocationFragment, and holds the kit's data as a JSONObject that
 * its fragments read through getKitInfo and change in place. The JSON arrives as the "kitInfo"
 * intent string and is saved as a string under "KitInfo" when the activity's state is saved. It is
 * parsed back on restore, so a recreated activity keeps edits such as a changed TargetType rather
 * than the intent's original values.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.EditKitFragment;
import ca.vallania.gpsiris.ui.fragment.KitLocationFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class KitActivity extends GpsIrisActivity {

    private JSONObject kitInfo;
    private EditKitFragment editKitFragment;

    public JSONObject getKitInfo() {
        return kitInfo;
    }

    /**
     * Writes into the shared object, so anything holding getKitInfo() sees the new type; a JSON
     * error is only printed.
     */
    public void setKitInfoTargetType(int targetType) {
        try {
            kitInfo.put("TargetType", targetType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setKitInfo(JSONObject kitInfo) {
        this.kitInfo = kitInfo;
    }

    public void setEditKitFragment(EditKitFragment editKitFragment) {
        this.editKitFragment = editKitFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit);

        try {
            // A parse failure is only printed and leaves kitInfo as it was.
            final String kitInfo = getIntent().getStringExtra("kitInfo");
            setKitInfo(new JSONObject(kitInfo));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRoot = (ViewGroup) findViewById(R.id.kit_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitLocationFragment()).commit();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored as text because a JSONObject cannot go into a Bundle directly.
        savedInstanceState.putString("KitInfo", getKitInfo().toString());

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        try {
            final String jsonAsString = savedInstanceState.getString("KitInfo");
            // Runs after onCreate has parsed the intent, so the saved copy replaces the intent's
            // version.
            setKitInfo(new JSONObject(jsonAsString));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
