/*
 * Shows the authorizations tied to the current kit's vehicle as a list, and lets the kit owner add
 * new ones or revoke existing ones. onCreateView builds an empty list and wraps it in an
 * AuthorizationListAdapter. Each onResume refetches through WebProxy using the VehicleId from the
 * hosting KitActivity's kit info, and refills that same list in place. The add button, the add
 * menu item and the per-row revoke button all depend on the kit info's IsOwner flag. Revoking asks
 * for confirmation, calls the server, and removes the row only after a successful response.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.ui.activity.KitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationListFragment extends GpsIrisListFragment {


    private Button btnAddUser;
    /**
     * Backing list shared with the adapter. The adapter holds this exact instance, so
     * getAuthorizations and revoke change its contents and notify the adapter rather than
     * replacing the list. It is null until onCreateView runs.
     */
    private List<JSONObject> authorizations = null;
    public AuthorizationListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        btnAddUser = (Button) view.findViewById(R.id.btn_add_user);
        // Runs after btnAddUser is looked up, because setBtnAddUser hides it or wires it through
        // the field.
        setBtnAddUser(view);

        // Must exist before the adapter on the next line is built, since the adapter wraps this
        // reference. Assigning a new list later without a new adapter would leave the view showing
        // the old one.
        authorizations = new ArrayList<JSONObject>();
        setListAdapter(getAuthorizationListAdapter());
        // With false, the fragment contributes no menu items, so the two menu callbacks below take
        // effect only if this is switched to true. The add button does the same job.
        setHasOptionsMenu(false);
        setTitle();
        return view;
    }

    /**
     * Assumes the host is a KitActivity; any other host makes this cast throw ClassCastException.
     */
    private KitActivity getKitActivity() {
        return (KitActivity) getGpsIrisActivity();
    }


    /**
     * Reads CustomName from the kit info. The literal "null" is checked because a JSON null read
     * through getString comes back as that text, and it gets the default vehicle name instead. A
     * missing key throws JSONException, and the title is then left as it was.
     */
    private void setTitle(){
        try {
            String customName = getKitActivity().getKitInfo().getString("CustomName");

            if(customName!=null && !customName.equals("null")){
                setActivityTitle(customName);
            }
            else{
                setActivityTitle(getString(R.string.default_vehicle_name));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setBtnAddUser(View view){
        // Stays false when IsOwner is missing or not a boolean, so unreadable kit info hides the
        // button just as a non-owner does.
        Boolean isOwner = false;
        try {
            isOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!isOwner){
            btnAddUser.setVisibility(View.GONE);
        }
        else {
            // Owners get a click handler that pushes a fresh GenerateAuthorizationFragment through
            // the activity's navigation, under that tag.
            btnAddUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenerateAuthorizationFragment authFragment = new GenerateAuthorizationFragment();
                    getGpsIrisActivity().navigateTo(authFragment, "GenerateAuthorizationFragment");
                }
            });
        }
    }



    @Override
    public void onResume()
    {
        super.onResume();

        // Refetches on every resume, so returning from GenerateAuthorizationFragment shows a newly
        // created authorization without a manual refresh.
        getAuthorizations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_simple_add, menu);

        // Same IsOwner rule as setBtnAddUser: if the flag is missing, the add item is hidden.
        Boolean isOwner = false;
        try {
            isOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!isOwner){
            MenuItem item = menu.findItem(R.id.action_add);
            // Guards against a menu resource that lacks action_add.
            if(item!=null){
                item.setVisible(false);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.action_add) {
            GenerateAuthorizationFragment authFragment = new GenerateAuthorizationFragment();
            getGpsIrisActivity().navigateTo(authFragment, "GenerateAuthorizationFragment");
        }

        // Returns true for every item, including ones not handled here, so each selection is
        // treated as consumed.
        return true;
    }

    private ListAdapter getAuthorizationListAdapter(){

        return new AuthorizationListAdapter(this.getActivity(), R.layout.authorization_list_item, authorizations);
    }

    /**
     * The cast holds because the adapter set in onCreateView is an AuthorizationListAdapter. The
     * callbacks rely on it for remove and notifyDataSetChanged.
     */
    public ArrayAdapter<JSONObject> getListAdapter(){
        return (ArrayAdapter<JSONObject>)super.getListAdapter();
    }

    private void getAuthorizations() {
        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        // If VehicleId cannot be read, null is passed on to getKitAuthorizations.
        String vehicleId = null;

        try {
            vehicleId = getKitActivity().getKitInfo().getString("VehicleId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.getKitAuthorizations( vehicleId, new ICallback() {

                @Override
                public void onResult(CallResponse callResponse) {

                    // Clears the shared list and refreshes at once, so the view is empty while the
                    // response array is copied in.
                    AuthorizationListFragment.this.authorizations.clear();
                    getListAdapter().notifyDataSetChanged();

                    JSONObject item = null;
                    try {

                        // Copies each JSON object in response order. A JSONException stops the
                        // loop partway, keeping the items added so far, and the notify below still
                        // runs.
                        for (int i = 0; i < callResponse.getJSONArray().length(); i++) {
                            item = callResponse.getJSONArray().getJSONObject(i);
                            AuthorizationListFragment.this.authorizations.add(item);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getListAdapter().notifyDataSetChanged();


                }

                @Override
                public void onError(CallResponse callResponse) {
                    // On failure, shows a short error toast and finishes the hosting activity,
                    // leaving the kit screen rather than showing an empty list.
                    Toast.makeText(AuthorizationListFragment.this.getActivity(),
                            R.string.common_alert_information_error, Toast.LENGTH_SHORT).show();

                    AuthorizationListFragment.this.getActivity().finish();
                }
            });

        } catch (MissingCredentialsException e) {
            // Missing credentials are only logged; no request is made and the list keeps its
            // previous contents.
            e.printStackTrace();
        }
    }

    /**
     * Row adapter over the shared authorizations list. Each row shows either the person's name or
     * the pending activation code, plus owner-only controls.
     */
    class AuthorizationListAdapter extends ArrayAdapter<JSONObject> {
        private Context ctx;
        private int resourceId;
        private LayoutInflater inflater;

        public AuthorizationListAdapter(Context context, int resourceId, List<JSONObject> items) {
            super(context, resourceId, items);

            this.ctx = context;
            this.resourceId = resourceId;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View row;

            // Inflates a row only when there is no recycled view to reuse; recycled rows are
            // overwritten field by field below.
            if (view == null) {
                row = this.inflater.inflate(this.resourceId, viewGroup, false);
            } else {
                row = view;
            }

            final JSONObject item = getItem(i);

            TextView titleText = (TextView) row.findViewById(android.R.id.text1);
            TextView subtitleText = (TextView)row.findViewById(android.R.id.text2);
            final Button button = (Button)row.findViewById(R.id.button_authorization_revoke);
            TextView owner = (TextView)row.findViewById(R.id.text_owner);

            try {
                // Any missing field throws JSONException, which is caught below, and the row is
                // returned filled only as far as it got.
                final String id = item.getString("Id");
                final String firstName = item.getString("FirstName");
                final String lastName = item.getString("LastName");
                final String activationCode = item.getString("ActivationCode");
                Boolean isActivated = item.getBoolean("Activated");
                Boolean isOwner = item.getBoolean("Owner");
                Boolean canRevoke = item.getBoolean("CanRevoke");
                // The viewer's own owner flag comes from the kit info, not from the row, and is
                // read again for each row.
                Boolean isKitOwner = AuthorizationListFragment.this.getKitActivity().getKitInfo().getBoolean("IsOwner");

                // Activated entries show "first last". Pending ones show the activation code split
                // into groups of three, e.g. "ABCDEFGHI" becomes " ABC-DEF-GHI" with a leading
                // space. The code must have at least six characters or substring throws. The code
                // text is selectable so it can be copied.
                if(isActivated){
                    titleText.setText(String.format("%s %s", firstName, lastName));
                    titleText.setTextIsSelectable(false);
                }
                else{
                    titleText.setText(String.format(" %s-%s-%s",
                            activationCode.substring(0, 3),
                            activationCode.substring(3, 6),
                            activationCode.substring(6, activationCode.length())));

                    titleText.setTextIsSelectable(true);
                }

                // The subtitle appears only for pending codes and labels whether the code grants
                // owner or conductor access.
                subtitleText.setVisibility(isActivated ? View.GONE : View.VISIBLE);

                if(isOwner){
                    subtitleText.setText(AuthorizationListFragment.this.getString(R.string.AuthorizationsTableViewController_voucher_owner));
                }
                else{
                    subtitleText.setText(AuthorizationListFragment.this.getString(R.string.AuthorizationsTableViewController_voucher_conductor));
                }

                // Revoke shows only when the viewer owns the kit, the entry is activated and the
                // entry is not an owner. For example, a viewer who owns the kit sees Revoke on an
                // activated conductor's row but not on an owner's row. INVISIBLE keeps the row
                // layout stable.
                button.setVisibility(isKitOwner && isActivated && !isOwner ? View.VISIBLE : View.INVISIBLE);
                owner.setVisibility(isKitOwner && isOwner ? View.VISIBLE : View.INVISIBLE);

                // Visibility and enabled state are separate: a visible button is still disabled
                // unless the server marked the entry CanRevoke.
                button.setEnabled(canRevoke && isKitOwner);

                button.setText(R.string.AuthorizationsTableViewController_revoke_button);
                // The click handler uses the id and item captured for this row, so it targets the
                // right entry even though the row view is reused.
                button.setTag(i);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        revoke(id, item);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return row;
        }
    }

    /**
     * Shows a Yes/No confirmation. Only Yes calls revokeKitAuthorization with the authorization
     * id; No just closes the dialog.
     */
    private void revoke(final String id, final JSONObject item ) {

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.AuthorizationsTableViewController_alert_revoke_title))
                .setMessage(getResources().getString(R.string.AuthorizationsTableViewController_alert_revoke_message))
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
                        try {
                            webProxy.revokeKitAuthorization(id, new ICallback() {
                                @Override
                                public void onResult(CallResponse callResponse) {

                                    // ArrayAdapter.remove also takes the item out of the
                                    // authorizations list the adapter wraps. JSONObject does not
                                    // override equals, so only the exact object captured for the
                                    // row is removed.
                                    getListAdapter().remove(item);
                                    getListAdapter().notifyDataSetChanged();

                                    Toast.makeText(AuthorizationListFragment.this.getActivity(),
                                            getResources().getString(R.string.AuthorizationsTableViewController_revoke_successfull_message),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(CallResponse callResponse) {
                                    // On error, the row stays in place and a long toast reports
                                    // the failure.
                                    Toast.makeText(AuthorizationListFragment.this.getActivity(),
                                            getResources().getString(R.string.AuthorizationsTableViewController_revoke_error_message),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (MissingCredentialsException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null).show();
    }
}
