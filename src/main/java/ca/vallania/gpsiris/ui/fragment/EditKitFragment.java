/*
 * Edits one kit (vehicle) whose data is a JSONObject held by the host KitActivity and read through
 * getKitInfo. loadKitDetails fills the views from that object through Vehicle. Saving sends an
 * UpdateKitRequestQuery through WebProxy, and on success writes the same values back into that
 * shared object so the activity's copy matches what was sent. Deleting goes through two
 * confirmation dialogs, then a DeleteVehicleQuery; on success the vehicle's stored positions are
 * emptied and the activity finishes. The speed-alert switch controls whether the speed slider is
 * shown, and the slider's progress is an offset above MINIMUM_SPEED_LIMIT.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.models.KitPosition;
import ca.vallania.gpsiris.services.models.Vehicle;
import ca.vallania.gpsiris.services.queries.DeleteVehicleQuery;
import ca.vallania.gpsiris.services.queries.UpdateKitRequestQuery;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.WebViewActivity;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The fragment is its own checked-change listener, registered only on the speed-alert switch.
 */
public class EditKitFragment extends GpsIrisFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Lowest selectable speed. Slider progress 0 maps to it, and both the progress-to-speed sum
     * and the speed-to-progress difference use it.
     */
    public static int MINIMUM_SPEED_LIMIT = 105;

    private EditText customNameTextView;
    private TextView txtActivationCode;
    private TextView txtSerialNumber;
    private Switch switchGeoFenceAlert;
    private Switch switchSpeedAlert;
    private SeekBar seekBarSpeedAlert;
    private TextView txtViewSpeedAlert;
    private TextView textViewSpeedLimit;
    private Button btnAuthorizations;
    private Button btnDeleteUnit;
    private TableLayout notificationsLayout;
    private TextView notificationSectionHeader;

    /**
     * Absolute speed limit, equal to slider progress plus MINIMUM_SPEED_LIMIT. This is the value
     * sent on save and written back into the kit info.
     */
    private int speedLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_kit, container, false);


        customNameTextView = (EditText) rootView.findViewById(R.id.custom_name_edittext);
        txtActivationCode = (TextView) rootView.findViewById(R.id.unit_activation_code);
        txtSerialNumber = (TextView) rootView.findViewById(R.id.unit_serial_number);
        btnAuthorizations = (Button) rootView.findViewById(R.id.view_authorizations_button);
        btnDeleteUnit= (Button) rootView.findViewById(R.id.delete_unit_button);
        // Kept as locals, because these two buttons only need their click listeners.
        Button btnReportProblem = (Button) rootView.findViewById(R.id.report_problem_button);
        Button btnHelpCenter = (Button) rootView.findViewById(R.id.help_center_button);
        switchGeoFenceAlert = (Switch) rootView.findViewById(R.id.switch_geo_fence_alert);
        switchSpeedAlert = (Switch) rootView.findViewById(R.id.switch_speed_alert);
        seekBarSpeedAlert = (SeekBar) rootView.findViewById(R.id.speed_alert_seek_bar);
        txtViewSpeedAlert = (TextView) rootView.findViewById(R.id.speed_alert_textview);
        textViewSpeedLimit = (TextView) rootView.findViewById(R.id.speed_limit_textview);
        notificationSectionHeader = (TextView) rootView.findViewById(R.id.notifications_settings_header);
        notificationsLayout = (TableLayout) rootView.findViewById(R.id.notifications_settings_table_layout);

        seekBarSpeedAlert.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 15 gives 15 + 105 = 120, and the label shows "120" followed by
                // the speed-unit string.
                speedLimit = progress + MINIMUM_SPEED_LIMIT;
                textViewSpeedLimit.setText(String.format("%d %s",speedLimit, getString(R.string.KitDetailViewController_speed_metric)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Default before the kit is read. loadKitDetails replaces it with the vehicle's own limit.
        speedLimit = MINIMUM_SPEED_LIMIT;

        btnAuthorizations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L2.d("EditKitFragment-Open Authorization List");
                AuthorizationListFragment fragment = new AuthorizationListFragment();
                getGpsIrisActivity().navigateTo(fragment, "AuthorizationListFragment");
            }
        });

        btnDeleteUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Deletion starts only after both dialogs in askQuestion are confirmed.
               askQuestion();
            }
        });

        btnReportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L2.d("EditKitFragment-Open Report Problem");
                ReportProblemFragment fragment = new ReportProblemFragment();
                getGpsIrisActivity().navigateTo(fragment, "ReportProblemFragment");
            }
        });

        btnHelpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L2.d("EditKitFragment-Open Support Web PAge");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("URL", R.string.KitDetailViewController_help_url);
                startActivity(intent);
            }
        });

        // Registered before loadKitDetails, so setChecked there also refreshes visibility when the
        // state changes. The explicit refresh in loadKitDetails covers the case where it does not
        // change.
        switchSpeedAlert.setOnCheckedChangeListener(EditKitFragment.this);

        loadKitDetails();

        setHasOptionsMenu(true);

        // editText need to stay visible
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_simple_save, menu);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard the name field may have opened, before leaving the screen.
        getGpsIrisActivity().hideKeyboard();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveKitDetails();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // for checked changed compound btn
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The button and new state are ignored. refreshControlVisibility reads the speed switch
        // directly.
        refreshControlVisibility();
    }

    /**
     * The slider and its two labels are always shown or hidden together.
     */
    private void refreshControlVisibility(){
        if(switchSpeedAlert.isChecked()){
            seekBarSpeedAlert.setVisibility(View.VISIBLE);
            txtViewSpeedAlert.setVisibility(View.VISIBLE);
            textViewSpeedLimit.setVisibility(View.VISIBLE);
        }
        else{
            seekBarSpeedAlert.setVisibility(View.GONE);
            txtViewSpeedAlert.setVisibility(View.GONE);
            textViewSpeedLimit.setVisibility(View.GONE);
        }
    }

    private KitActivity getKitActivity(){
        // The host must be a KitActivity, or this cast throws ClassCastException.
        return (KitActivity) getGpsIrisActivity();
    }

    private void loadKitDetails(){
        // Vehicle is built from the activity's kit JSON, so the views show the activity's current
        // copy, including values written back by a previous save.
        Vehicle vehicle = new Vehicle(getKitActivity().getKitInfo());
        StringBuilder txt = new StringBuilder();

        String customName = vehicle.getName();
        String kitIdentifier = vehicle.getActivationCode();

        // The literal "null" counts as no name. saveKitDetails stores "null" when the name is
        // cleared, and such a kit shows the default name with the title left unchanged.
        if(customName != null && !customName.equals("null")){
            customNameTextView.setText(customName);
            this.setActivityTitle(customName);
        }
        else{
            customNameTextView.setText(R.string.default_vehicle_name);
        }

        //Activation code
        String activationCode = String.format(" %s-%s-%s", kitIdentifier.substring(0, 3), kitIdentifier.substring(3, 6), kitIdentifier.substring(6, kitIdentifier.length()));

        // The activation code above is split into groups of 3, 3 and the rest, so it needs at
        // least 6 characters. Example: "ABC123XYZ" becomes " ABC-123-XYZ".
        txt.append(getResources().getString(R.string.KitDetailViewController_activation_code_txt)).append(activationCode);
        txtActivationCode.setText(txt);

        //Serial Number
        txtSerialNumber.setText(String.format(" %s%d", getString(R.string.KitDetailViewController_serial_number_txt),vehicle.getSerialNumber()));

        switchGeoFenceAlert.setChecked(vehicle.getIsGeoFenceActive());
        switchSpeedAlert.setChecked(vehicle.getIsSpeedLimited());

        // Example: a stored limit of 120 gives progress 15. The slider listener then recomputes 15
        // + 105 = 120, so speedLimit is unchanged.
        speedLimit = vehicle.getVehicleSpeedLimit();
        int value = speedLimit - MINIMUM_SPEED_LIMIT;
        seekBarSpeedAlert.setProgress(value);
        // Progress 0 is no change, so the listener doesn't fill the label for the minimum.
        textViewSpeedLimit.setText(String.format("%d %s",speedLimit, getString(R.string.KitDetailViewController_speed_metric)));

        refreshControlVisibility();

        // Notification settings are shown only to the owner.
        if(!vehicle.getIsOwner()){
            notificationSectionHeader.setVisibility(View.GONE);
            notificationsLayout.setVisibility(View.GONE);
        }
        else{
            notificationSectionHeader.setVisibility(View.VISIBLE);
            notificationsLayout.setVisibility(View.VISIBLE);
        }

        // Company vehicles hide both the authorizations list and the delete button.
        if(vehicle.getIsCompanyVehicle()){
            btnAuthorizations.setVisibility(View.GONE);
            btnDeleteUnit.setVisibility(View.GONE);
        }
        else{
            btnAuthorizations.setVisibility(View.VISIBLE);
            btnDeleteUnit.setVisibility(View.VISIBLE);
        }
    }

    private void saveKitDetails() {

        L2.d("EditKitFragment-Save kit details");
        final UpdateKitRequestQuery updateKitRequestQuery = new UpdateKitRequestQuery();

        try {
            updateKitRequestQuery.setKitId(getKitActivity().getKitInfo().getString("VehicleId"));
            // An empty name leaves the custom name unset in the query.
            if(customNameTextView.getText().length() > 0){
                updateKitRequestQuery.setCustomName(customNameTextView.getText().toString());
            }

            updateKitRequestQuery.setIsGeofenceActive(switchGeoFenceAlert.isChecked());
            updateKitRequestQuery.setIsSpeedLimited(switchSpeedAlert.isChecked());
            updateKitRequestQuery.setSpeedLimit(speedLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy proxyService = new WebProxy(getGpsIrisActivity());
        try {
            proxyService.updateKit(updateKitRequestQuery, new ICallback() {

                @Override
                public void onResult(CallResponse response) {
                    try {
                        // Writing back into the activity's kit JSON lets later reads see the saved
                        // values without reloading. An empty name is stored as "null", which
                        // loadKitDetails reads as no name.
                        if(customNameTextView.getText().length() > 0){
                            getKitActivity().getKitInfo().put("CustomName", customNameTextView.getText());
                        }
                        else{
                            getKitActivity().getKitInfo().put("CustomName", "null");
                        }
                        getKitActivity().getKitInfo().put("IsGeofenceActive", switchGeoFenceAlert.isChecked());
                        getKitActivity().getKitInfo().put("IsSpeedLimited", switchSpeedAlert.isChecked());
                        // The speed limit is stored even when the speed alert is off.
                        getKitActivity().getKitInfo().put("SpeedLimit", speedLimit);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    L2.d("EditKitFragment-saveKitDetails-onResult " + response.toString());
                    Toast.makeText(getActivity(), R.string.KitDetailViewController_updated_kit_message, Toast.LENGTH_LONG).show();
                    getGpsIrisActivity().onBackPressed();
                }

                @Override
                public void onError(CallResponse response) {
                    L2.d("EditKitFragment-saveKitDetails-onError " + response);
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException mce) {
            mce.printStackTrace();
            // Here, missing credentials also show the error toast, and the screen stays open.
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first Yes only opens the second dialog. deleteKit runs only on the second Yes, and
     * either No closes its dialog without a listener. The texts depend on whether the user owns
     * the kit.
     */
    public void askQuestion(){

        Boolean isOwner = false;

        try {
            // If IsOwner is missing or not a boolean, isOwner stays false and the non-owner texts
            // are used.
            isOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String title = getResources().getString(R.string.RemoveUnitController_alert_Title);
        String message = getResources().getString(R.string.RemoveUnitController_confirmation_message);
        String dialogMessage;
        String dialogQuestion;

        if(isOwner){
            dialogMessage = getResources().getString(R.string.RemoveUnitController_message_owner);
            dialogQuestion = getResources().getString(R.string.RemoveUnitController_alert_Message);
        }else{
            dialogMessage = getResources().getString(R.string.RemoveUnitController_message_notowner);
            dialogQuestion = getResources().getString(R.string.RemoveUnitController_alert_Message_notowner);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(dialogMessage)
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.RemoveUnitController_alert_Remove))
                                .setMessage(dialogQuestion)
                                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        deleteKit();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                                .show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                .show();
    }

    public void deleteKit() {
        L2.d("EditKitFragment-deleteKit");
        final DeleteVehicleQuery query = new DeleteVehicleQuery();

        try {
            query.setKitId(getKitActivity().getKitInfo().getString("VehicleId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy proxyService = new WebProxy(getGpsIrisActivity());
        try {
            proxyService.deleteKit(query, new ICallback() {

                // This is initialized when the callback object is built, before
                // proxyService.deleteKit is called. If VehicleId cannot be read, the JSONException
                // is caught at the end and no delete request is sent.
                final String vehicleId = getKitActivity().getKitInfo().getString("VehicleId");

                @Override
                public void onResult(CallResponse response) {
                    L2.d("EditKitFragment-deleteKit-onResult " + response.toString());
                    Toast.makeText(getActivity(), getResources().getString(R.string.RemoveUnitController_confirmation_message), Toast.LENGTH_SHORT).show();

                    // The stored positions are emptied before the activity finishes.
                    clearPositionInMemory(vehicleId);

                    getGpsIrisActivity().finish();
                }

                @Override
                public void onError(CallResponse response) {
                    L2.d("EditKitFragment-deleteKit-onError " + response);
                    Toast.makeText(getActivity(), getResources().getString(R.string.RemoveUnitController_error_message), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (MissingCredentialsException mce) {
            mce.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.RemoveUnitController_error_message), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the position list stored under the vehicle id as an empty list, so the key stays
     * present but holds nothing.
     */
    public void clearPositionInMemory(String vehicleId){
        L2.d("EditKitFragment-clear position in memory");
        final SharedPreferencesHelper sharedPrefs;

        sharedPrefs = new SharedPreferencesHelper(getActivity());
        ArrayList<KitPosition> arrayList = sharedPrefs.getArrayListForKey(vehicleId, KitPosition.class);

        arrayList.clear();

        sharedPrefs.setArrayListForKey(vehicleId, arrayList);
    }
}
