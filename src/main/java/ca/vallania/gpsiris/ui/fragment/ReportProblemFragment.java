/*
 * Screen where the user describes a problem and uploads the app's logs in two server calls.
 * initiateSendLogs checks the description and builds an InitiateUploadLogFileQuery, adding the
 * kit's VehicleId when the host is a KitActivity. It then asks the server for a TaskId. sendLogs
 * uploads the file from LogHelper under that TaskId. The button and text field are disabled once
 * the first call is issued and enabled again on any failure; a successful upload shows a message
 * and goes back.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.queries.InitiateUploadLogFileQuery;
import ca.vallania.gpsiris.services.utils.LogHelper;
import ca.vallania.gpsiris.ui.activity.KitActivity;

import org.json.JSONException;

public class ReportProblemFragment extends GpsIrisFragment {

    private EditText txtProblemDescription;
    private Button btnSendLogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_report_problem, container, false);

        txtProblemDescription = (EditText)view.findViewById(R.id.problem_description_edittext);
        btnSendLogs = (Button) view.findViewById(R.id.send_logs_button);
        btnSendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateSendLogs();
            }
        });

        setTitle();

        // Keeps the layout from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return view;

    }

    /**
     * The cast holds only when the host is a KitActivity; both callers check instanceof first.
     */
    private KitActivity getKitActivity() {
        return (KitActivity)getGpsIrisActivity();
    }

    private void setTitle() {
        if (getActivity() instanceof KitActivity) {
            try {
                String customName = getKitActivity().getKitInfo().getString("CustomName");
                // org.json returns a JSON null from getString as the text "null", so that case
                // also gets the default vehicle name.
                if (customName == null || customName.equals("null")) {
                    setActivityTitle(getString(R.string.default_vehicle_name));
                }
                else {
                    setActivityTitle(customName);
                }
            } catch (JSONException e) {
                // If CustomName is missing, the title is left unchanged.
                e.printStackTrace();
            }

        }
    }

    /**
     * The description is locked together with the button, so the text cannot change while a report
     * is in progress.
     */
    public void setEnabledBtnSendLogs(Boolean enabled)
    {
        btnSendLogs.setEnabled(enabled);
        txtProblemDescription.setEnabled(enabled);
    }

    public void initiateSendLogs()
    {
        // Rejects empty and whitespace-only descriptions; "   " trims to "" and shows the
        // required-field toast.
        if (txtProblemDescription.getText().length() <= 0 ||
            txtProblemDescription.getText().toString().trim().isEmpty())
        {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return;
        }

        InitiateUploadLogFileQuery query = new InitiateUploadLogFileQuery();
        if (getActivity() instanceof KitActivity) {
            try {
                query.setKitId(getKitActivity().getKitInfo().getString("VehicleId"));
            } catch (JSONException e) {
                // If VehicleId is missing, the query keeps no kit id and the request is still
                // sent.
                e.printStackTrace();
            }
        }
        else {
            query.setKitId(null);
        }
        query.setDescription(txtProblemDescription.getText().toString());

        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        try {
            webProxy.initiateUploadLogFile(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        String taskId = response.getJSONObject().getString("TaskId");
                        // The TaskId from the first call ties the file upload to this report.
                        sendLogs(taskId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                        setEnabledBtnSendLogs(true);
                    }
                }

                @Override
                public void onError(CallResponse response) {

                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                    setEnabledBtnSendLogs(true);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
            // Returning here skips the disable below, so the controls stay usable after a
            // credential failure.
            return;
        }
        setEnabledBtnSendLogs(false);
    }

    public void sendLogs(String taskId)
    {
        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        try {
            webProxy.uploadLogFile(taskId, LogHelper.getInstance(getGpsIrisActivity()).getLogsFile(getGpsIrisActivity()), new ICallback() {
                @Override
                public void onResult(CallResponse response) {

                    // The fragment may be detached by the time the upload finishes; then
                    // getActivity() is null and nothing in the UI is touched.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    Toast.makeText(getActivity(),
                            R.string.report_problem_success_message, Toast.LENGTH_SHORT).show();
                    setEnabledBtnSendLogs(true);
                    getGpsIrisActivity().onBackPressed();
                }

                @Override
                public void onError(CallResponse response) {
                    if (getActivity() == null)
                    {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                    setEnabledBtnSendLogs(true);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            // On this path the controls are enabled again, but no toast is shown.
            setEnabledBtnSendLogs(true);
        }
    }

}
