/*
 * Shows one tracked kit's last known position on a Google map, with a status badge and a position
 * list, and lets the user ask the server for a live fix. onCreateView binds the widgets and builds
 * a Vehicle from the hosting KitActivity's kit JSON. It also stores that vehicle's position in
 * shared preferences, and when the map is ready onMapReady reads the position back and draws the
 * first marker. A manual update goes through requestLivePosition, which starts a two-minute button
 * lockout from the vehicle's last manual sync time and, while the fix is stale, polls
 * getPositionFromServer every 16 seconds. Each poll result lands in callbackOnResult, which
 * redraws when the fix time changes and stops polling then, or once 65 seconds have passed since
 * the manual sync. onPause cancels both timers and onResume rebuilds them from the vehicle data,
 * so the lockout keeps running while the screen is away.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.models.KitPosition;
import ca.vallania.gpsiris.services.models.KitPositionListAdapter;
import ca.vallania.gpsiris.services.models.Vehicle;
import ca.vallania.gpsiris.services.queries.UpdateTargetTypeRequestQuery.TargetType;
import ca.vallania.gpsiris.services.utils.KitDetectionWrapper;
import ca.vallania.gpsiris.services.utils.KitStatusHelper;
import ca.vallania.gpsiris.services.utils.KitStatusHelper.KitStatusCode;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitDetectionActivity;
import ca.vallania.gpsiris.ui.activity.StatusLegendActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreateView hands the map to onMapReady;
 * until then googleMap is null and showLocationOnMap draws nothing.
 */
public class KitLocationFragment extends GpsIrisFragment implements OnMapReadyCallback {
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private KitStatusHelper kitStatusHelper;
    private Boolean isShowingGPSLocation = false;
    private Boolean kitInRange = isShowingGPSLocation;
    /**
     * Static, so one inflated layout outlives each fragment instance; onCreateView detaches it
     * from any previous parent before inflating again.
     */
    private static View view;

    // UI Components
    private Button buttonUpdatePosition, btnPositionHistory;
    private TextView statusBar, successTxtView;
    private FrameLayout statusFrameLayout;
    private ListView positionsList;
    private RelativeLayout vehicleStatusLayout;
    private ImageButton buttonReposition;
    private ProgressBar progressBar;

    // Values
    private List<KitPosition> kitPositions;
    /**
     * Parsed view of the kit JSON, replaced wholesale whenever a server response arrives; its fix
     * date drives both the uncertain badge and the polling decisions.
     */
    private Vehicle vehicleInfo;
    /**
     * Repeating poll started by checkVehiclePositionUpdate; non-null means polling is active, and
     * both checkVehiclePositionUpdate and callbackOnResult test for that.
     */
    private Timer getPositionFromServerTimer;
    /**
     * Non-null while the post-sync lockout runs; setCountDownToUpdate uses it to avoid starting a
     * second countdown.
     */
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left in the lockout at the moment the countdown was created; ticks do not
     * refresh it, so checkVehiclePositionUpdate compares against that starting value.
     */
    private long countDownTimeLeft = 0L;
    /**
     * True only while a poll started by checkVehiclePositionUpdate is running; it decides whether
     * callbackOnResult shows the success text or the timeout toast.
     */
    private Boolean didRequestUpdate = false;
    private TargetType kitTargetType;

    /**
     * Lockout after a manual sync, 120000 ms, or two minutes.
     */
    private final static int COUNTDOWN_DURATION = 120000;
    /**
     * 65000 ms, used both as the minimum fix age that justifies polling and as how long past the
     * manual sync polling may run without a new fix.
     */
    private static final Long SERVER_REFRESH_DURATION = 65000L;
    /**
     * 3900000 ms, or 65 minutes; a moving, speeding or idle kit with an older fix is marked
     * uncertain, while a stopped kit gets six times this, 6.5 hours.
     */
    private static final Long LAST_COMM_TIMEOUT_PERIOD = 3900000L;

    /**
     * The host must be a KitActivity, because the kit JSON used throughout this class comes from
     * it; in any other activity the cast fails.
     */
    private KitActivity getKitActivity(){
        return (KitActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an action bar on the host, and shows its up arrow.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu_simple_details, menu);
        // Detection ranges the kit's authentication beacons, so only a kit that has them offers it.
        menu.findItem(R.id.action_detection).setVisible(!getKitActivity().getKitInfo().isNull("AuthenticationBeacons"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the server record once, then rebuilds the countdown and polling that onPause
        // cancelled; setCountDownToUpdate must run before checkVehiclePositionUpdate, which reads
        // countDownTimer and countDownTimeLeft.
        getPositionFromServer();
        setCountDownToUpdate();
        checkVehiclePositionUpdate();
        setAdapterListDataToKitPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers are dropped so they stop updating the button while paused; onResume
        // recreates them from the stored manual sync time.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        cancelGetPositionFromServerTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The static view may still hang from the container of an earlier instance, and a view can
        // only have one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        // An InflateException is swallowed, and the previously held static view is then used for
        // every lookup below.
        try {
            view = inflater.inflate(R.layout.fragment_kit_locations, container, false);
        }
        catch (InflateException e){}

        buttonUpdatePosition = (Button) view.findViewById(R.id.update_position_button);
        statusBar = (TextView) view.findViewById(R.id.status_bar_textview);
        statusFrameLayout = (FrameLayout) view.findViewById(R.id.frameLayout_Status);
        btnPositionHistory = (Button) view.findViewById(R.id.view_position_history_button);
        btnPositionHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGpsIrisActivity().navigateTo(new KitPositionHistoryFragment(), "KitPositionHistoryFragment");
            }
        });
        positionsList = (ListView) view.findViewById(R.id.list_positions);
        progressBar = (ProgressBar) view.findViewById(R.id.updatePositionProgressBar);
        successTxtView = (TextView) view.findViewById(R.id.update_success_txtview);

        // The map fragment is looked up first in the activity's fragment manager and, failing
        // that, in the child manager below.
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.locations_map);

        vehicleStatusLayout = (RelativeLayout) view.findViewById(R.id.kit_location_status_layout);
        // Raised above the map so it stays tappable; tapping opens the status legend screen.
        vehicleStatusLayout.bringToFront();
        vehicleStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getGpsIrisActivity(), StatusLegendActivity.class);

                startActivity(intent);
            }
        });

        buttonReposition = (ImageButton) view.findViewById(R.id.imgbtn_reposition);
        buttonReposition.bringToFront();
        buttonReposition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored positions are loaded once the map is ready.
                if (!kitPositions.isEmpty())
                    showLocationOnMap(0);
            }
        });

        if (mapFragment == null) {
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.locations_map);
        }
        // The map arrives later through onMapReady.
        mapFragment.getMapAsync(this);

        buttonUpdatePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner in place of the button until a response decides whether the
                // button returns.
                KitLocationFragment.this.setUpdateButtonVisibility(false);
                KitLocationFragment.this.requestLivePosition();
            }
        });

        positionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KitLocationFragment.this.showLocationOnMap(position);
            }
        });

        // Set after the listeners are attached, since those read the fields only when clicked, and
        // before setKitDetails, which needs vehicleInfo and kitStatusHelper.
        kitPositions = new ArrayList<KitPosition>();
        kitTargetType = TargetType.None;
        kitStatusHelper = new KitStatusHelper();
        // The screen first reflects whatever the activity's kit JSON last held.
        vehicleInfo = new Vehicle(getKitActivity().getKitInfo());
        setKitDetails();

        return view;
    }

    private ListAdapter getKitListAdapter(Context context, List<KitPosition> kitPositions){
        return new KitPositionListAdapter(context, R.layout.kit_position_item, kitPositions);
    }

    /**
     * Refreshes the title, the status badge and the stored position from vehicleInfo; it runs at
     * creation and again whenever callbackOnResult sees a new fix.
     */
    private void setKitDetails(){

        String kitName = vehicleInfo.getName();
        // A null name or the literal text "null" both fall back to the default vehicle name.
        if(kitName == null || kitName.equals("null")){
            setActivityTitle(getString(R.string.default_vehicle_name));
        }else {
            setActivityTitle(kitName);
        }

        KitStatusCode statusCode = KitStatusCode.fromInt(vehicleInfo.getVehicleStatus());
        setKitStatusDrawable(statusCode);

        // Persists a one-element list under the vehicle id; onMapReady reads it back through
        // loadKitPositionFromMemory.
        List<KitPosition> kitPosition = new ArrayList<KitPosition>();
        kitPosition.add(getKitPosition());
        updateKitPositionInMemory(getVehicleId(), kitPosition);
    }

    /**
     * Adds the status code as the authentication level and a formatted address to the vehicle's
     * position, so list rows and the map have them.
     */
    private KitPosition getKitPosition(){
        KitPosition kitPosition = vehicleInfo.getVehiclePosition();
        kitPosition.setAuthenticationLevel(vehicleInfo.getVehicleStatus());
        kitPosition.setAddress(vehicleInfo.getFormattedAddress(getActivity()));
        return kitPosition;
    }

    private void setKitStatusDrawable(KitStatusCode statusCode) {

        TextView statusText=(TextView)vehicleStatusLayout.findViewById(R.id.txt_kit_status_type);
        TextView statusDetail = (TextView) vehicleStatusLayout.findViewById(R.id.txt_kit_status_detail);
        ImageView uncertainImage = (ImageView) vehicleStatusLayout.findViewById(R.id.imgview_uncertain_large);
        vehicleStatusLayout.setBackground(kitStatusHelper.getKitStatusDrawable(getActivity(),KitStatusHelper.DrawableSize.LARGE, statusCode));
        statusText.setText(kitStatusHelper.getStatus(getGpsIrisActivity(), statusCode));

        String statusSubText = kitStatusHelper.getStatusSymbol(getGpsIrisActivity(), statusCode);
        try {
            // A "0" symbol means the current speed is shown instead
            statusDetail.setText("0".equals(statusSubText) ? getKitActivity().getKitInfo().getString("Speed") : statusSubText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The age of the fix decides the uncertain overlay: a moving kit last fixed 70 minutes ago
        // (4,200,000 ms > 3,900,000) shows it at half opacity, while a stopped kit needs more than
        // 23,400,000 ms.
        long vehicleFixTime = vehicleInfo.getFixDate().getTime();
        long now = System.currentTimeMillis();

        if ((statusCode == KitStatusCode.MOVING || statusCode == KitStatusCode.SPEEDING || statusCode == KitStatusCode.IDLE) && (now - vehicleFixTime) > LAST_COMM_TIMEOUT_PERIOD) {
            uncertainImage.setVisibility(View.VISIBLE);
            uncertainImage.setAlpha(0.5f);
        }
        else if (statusCode == KitStatusCode.STOPPED && (now - vehicleFixTime) > LAST_COMM_TIMEOUT_PERIOD * 6){
            uncertainImage.setVisibility(View.VISIBLE);
            uncertainImage.setAlpha(0.5f);
        }
        else {
            uncertainImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the superclass sees the item, this returns true for every item, including ones
        // that neither case handles.
        super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            case R.id.action_details:

                EditKitFragment kitDetailsFragment = new EditKitFragment();

                getGpsIrisActivity().navigateTo(kitDetailsFragment, "EditKitFragment");
                break;
            case R.id.action_detection:
                // The detection wrapper is obtained with the current kit info before the detection
                // screen starts; the kit JSON travels as a string extra named kitInfo.
                KitDetectionWrapper.getInstance(getGpsIrisActivity(), getKitActivity().getKitInfo());
                Intent intent = new Intent(getGpsIrisActivity(), KitDetectionActivity.class);
                intent.putExtra("kitInfo", getKitActivity().getKitInfo().toString());
                startActivity(intent);
                break;
        }

        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);

        // Starts at zoom 1 over the centre of a box from 15 to 75 N and 165 to 50 W, which works
        // out to 45 N, 107.5 W.
        LatLngBounds boundsNorthAmerica = new LatLngBounds(new LatLng(15, -165), new LatLng(75, -50));
        LatLng target = boundsNorthAmerica.getCenter();

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 1));
        // Stored before positions load, because showLocationOnMap draws only once googleMap is
        // set.
        this.googleMap = map;
        loadKitPositionFromMemory(getVehicleId());
    }


    /**
     * Clears the map, adds a status marker and an accuracy circle for the chosen position, then
     * zooms to fit the circle. The status and bearing come from vehicleInfo, not from the chosen
     * position, so every row is drawn with the current status.
     */
    private void showLocationOnMap(int positionIndex){

        KitStatusCode kitStatusCode = KitStatusCode.fromInt(vehicleInfo.getVehicleStatus());

        KitPosition kitPosition = kitPositions.get(positionIndex);
        double lat = kitPosition.getLatitude();
        double lng = kitPosition.getLongitude();

        // An unknown location, or exactly 0,0, is treated as no fix and leaves the map untouched.
        if (kitStatusCode.equals(KitStatusCode.LOC_UNKNOWN) || (lat == 0 && lng == 0)) {
            return;
        }

        final LatLng latLng = new LatLng(lat, lng);

        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);

        if (googleMap != null) {

            googleMap.clear();
            Boolean hasDirection = false;
            float heading = 0;
            // A moving, speeding or idle kit gets a flat marker rotated to its bearing, so the
            // marker turns with the map; other kits stay upright with heading 0.
            if (kitStatusCode.equals(KitStatusCode.SPEEDING) || kitStatusCode.equals(KitStatusCode.MOVING) || kitStatusCode.equals(KitStatusCode.IDLE)) {
                heading = vehicleInfo.getBearing();
                hasDirection = true;
            }

            googleMap.addMarker(new MarkerOptions().position(latLng)
                                      .icon(BitmapDescriptorFactory.fromResource(kitStatusHelper.getMarkerDrawable(kitStatusCode)))
                                      .rotation(heading)
                                      .flat(hasDirection));

            googleMap.getUiSettings().setAllGesturesEnabled(true);
            // The radius is the position's accuracy in metres; the fill is orange at alpha 38 of
            // 255, about 15% opacity, with no outline.
            Circle circle = googleMap.addCircle(new CircleOptions()
                                                  .center(latLng)
                                                  .radius(kitPosition.getAccuracy())
                                                  .fillColor(Color.argb(38, 252, 144, 20))
                                                  .strokeWidth(0));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel(circle)));
        }
    }

    /**
     * Zoom = 16 - log2((2r + 50) / 500), truncated and capped at 15. For r = 975, the scale is
     * 2000/500 = 4, so 16 - 2 gives 14. For r = 100, the scale is 0.5, which gives 17 and is
     * capped to 15. A null circle gives 0.
     */
    public int getZoomLevel(Circle circle) {
        int zoom = 0;
        if (circle != null){
            double radius = circle.getRadius();
            double scale = (radius * 2 + 50) / 500;
            double gZoomDouble = 16 - Math.log(scale) / Math.log(2);
            zoom = (int) gZoomDouble;
        }
        return zoom > 15 ? 15 : zoom;
    }

    /**
     * Prefers VehicleId and falls back to KitId when VehicleId is absent or JSON null; on a JSON
     * error it returns null, and that null is then used as both the server id and the preferences
     * key.
     */
    public String getVehicleId(){
        String vehicleId = null;
        try {
            JSONObject jsonVehicle = getKitActivity().getKitInfo();
            if (jsonVehicle.isNull("VehicleId")) {
                vehicleId = jsonVehicle.getString("KitId");
            } else {
                vehicleId = jsonVehicle.getString("VehicleId");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return vehicleId;
    }

    /**
     * true shows the button and hides the spinner, false does the reverse, so exactly one of the
     * two is visible.
     */
    private void setUpdateButtonVisibility(Boolean value){

        if(value){
            progressBar.setVisibility(View.INVISIBLE);
            buttonUpdatePosition.setVisibility(View.VISIBLE);

        }
        else{
            progressBar.setVisibility(View.VISIBLE);
            buttonUpdatePosition.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Enabling also restores the default label over the countdown text; disabling leaves the label
     * alone so onTick can write to it.
     */
    private void setUpdateButtonAbility(Boolean value){
        if(value){
            buttonUpdatePosition.setText(getResources().getString(R.string.KitLocationViewController_button_update_position));
        }
        buttonUpdatePosition.setEnabled(value);
    }

    public void setCountDownToUpdate() {

        Date timeOfRequest = vehicleInfo.getLastManualSyncDate();

        // A countdown that is already running is kept; only the button is disabled again.
        if (countDownTimer != null) {
            setUpdateButtonAbility(false);
        }
        else {
            if (timeOfRequest == null)
                return;
            // Remaining time = sync time + 120000 - now. A sync 30 s ago leaves 90000 ms, so the
            // button counts 90, 89 and down once a second. A sync more than two minutes ago yields
            // zero or less and enables the button.
            if ((countDownTimeLeft = timeOfRequest.getTime() - System.currentTimeMillis() + COUNTDOWN_DURATION) > 0) {
                countDownTimer = new CountDownTimer(countDownTimeLeft, 1000){

                    @Override
                    public void onTick(long millisUntilFinished) {
                        buttonUpdatePosition.setText(String.format(getResources().getString(R.string.KitLocationViewController_button_update_position_wait),  String.valueOf(millisUntilFinished/1000)));
                    }

                    @Override
                    public void onFinish() {
                        // Lockout over: restore the label, clear the field so a later countdown
                        // can start, stop any polling and bring the button back.
                        setUpdateButtonAbility(true);
                        countDownTimer = null;
                        cancelGetPositionFromServerTimer();
                        setUpdateButtonVisibility(true);
                    }
                }.start();
                setUpdateButtonAbility(false);
            }
            else
                setUpdateButtonAbility(true);
        }
    }

    public void requestLivePosition() {
        L2.d("KitLocationFragment-requestLivePosition");
        String vehicleId = getVehicleId();
        WebProxy proxy = new WebProxy(getGpsIrisActivity());
        try {
            proxy.requestLiveVehiclePosition(vehicleId, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    L2.d("KitLocationFragment-getPositionFromServer-onResult: " + callResponse.toString());

                    // An empty body is ignored, and the spinner stays up.
                    if (callResponse.getRawResponse().equals("")) {
                        return;
                    }
                    Boolean updateSuccessful = false;
                    try {
                        // Any parse failure leaves updateSuccessful false, so the response is
                        // handled as an unsuccessful request.
                        updateSuccessful = callResponse.getJSONObject().getBoolean("Result");
                        JSONObject unitInfo = new JSONObject(callResponse.getJSONObject().getString("Vehicle"));
                        getKitActivity().setKitInfo(unitInfo);
                        vehicleInfo = new Vehicle(unitInfo);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // The response may arrive after the fragment has left its activity; then no
                    // views or resources are touched.
                    if (KitLocationFragment.this.getActivity() == null) {
                        return;
                    }
                    // Uses the manual sync time in the refreshed vehicle to start or keep the
                    // lockout before deciding whether to poll.
                    KitLocationFragment.this.setCountDownToUpdate();

                    if(updateSuccessful) {
                        // Starts 16-second polling when the countdown has more than 65 s left and
                        // the fix is older than 65 s; otherwise it fetches once.
                        KitLocationFragment.this.checkVehiclePositionUpdate();
                    }
                    else {
                        L2.d("KitLocationFragment-getPositionFromServer-onResult: update request unsuccessful");
                        // No fix is coming, so the button comes back (disabled while a lockout runs).
                        KitLocationFragment.this.setUpdateButtonVisibility(true);
                        Toast.makeText(getActivity(), getResources().getString(R.string.KitLocationViewController_request_position_update_timeout_msg), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(CallResponse callResponse) {
                    L2.d("KitLocationFragment-getPositionFromServer-onError: " + callResponse);
                    if (KitLocationFragment.this.getActivity() == null) {
                        return;
                    }
                    if (callResponse == null) {
                        Toast.makeText(KitLocationFragment.this.getActivity(), R.string.common_alert_service_unavailable, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.KitLocationViewController_request_position_update_timeout_msg), Toast.LENGTH_LONG).show();
                    }
                    // After an error, a plain fetch still refreshes the screen with whatever the
                    // server holds.
                    KitLocationFragment.this.getPositionFromServer();
                }
            });
        }catch(MissingCredentialsException ex){
            ex.printStackTrace();
            // Without credentials no request is sent, so the button replaces the spinner at once.
            setUpdateButtonVisibility(true);
        }
    }

    public void checkVehiclePositionUpdate() {
        L2.d("KitLocationFragment-checkVehiclePositionUpdate");
        // Polling needs all four conditions: a running lockout, more than 65 s of it left, a fix
        // older than 65 s, and no poll already running, so a second call never stacks another
        // timer.
        if (countDownTimer != null && countDownTimeLeft > SERVER_REFRESH_DURATION && (System.currentTimeMillis() - vehicleInfo.getFixDate().getTime()) > SERVER_REFRESH_DURATION && getPositionFromServerTimer == null) {
            setUpdateButtonVisibility(false);
            didRequestUpdate = true;
            getPositionFromServerTimer = new Timer();
            // The first run is immediate (delay 0), then one every 16000 ms; TimerTask runs on a
            // background thread, so the fetch is posted to the UI thread.
            getPositionFromServerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            KitLocationFragment.this.getPositionFromServer();
                        }
                    });
                }
            }, 0, 16000);
        } else {
            getPositionFromServer();
        }
    }

    /**
     * Does nothing when no poll is running; otherwise it stops the poll and clears
     * didRequestUpdate, so later results show neither the success text nor the timeout message.
     */
    public void cancelGetPositionFromServerTimer() {

        L2.d("KitLocationFragment-cancelGetPositionFromServerTimer");

        if(getPositionFromServerTimer != null){
            getPositionFromServerTimer.cancel();
            getPositionFromServerTimer = null;
            didRequestUpdate = false;
        }
    }

    /**
     * Fetches the vehicle's record once; a result reaches callbackOnResult only when its body is
     * non-empty and the fragment is attached. An error only shows a toast, and any active polling
     * keeps going.
     */
    public void getPositionFromServer() {
        L2.d("KitLocationFragment-getPositionFromServer");
        String vehicleId = getVehicleId();
        WebProxy proxy = new WebProxy(getGpsIrisActivity());
        try {
            proxy.getVehiclePosition(vehicleId, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    L2.d("KitLocationFragment-getPositionFromServer-onResult: " + callResponse.toString());

                    if (callResponse.getRawResponse().equals("")) {
                        return;
                    }

                    if (KitLocationFragment.this.getActivity() == null) {
                        return;
                    }

                    KitLocationFragment.this.callbackOnResult(callResponse);
                }

                @Override
                public void onError(CallResponse callResponse) {
                    L2.d("KitLocationFragment-getPositionFromServer-onError: " + callResponse);

                    if (KitLocationFragment.this.getActivity() == null) {
                        return;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.KitLocationViewController_request_position_update_timeout_msg), Toast.LENGTH_SHORT).show();
                }
            });
        }catch(MissingCredentialsException ex){
            ex.printStackTrace();
        }
    }

    public void callbackOnResult(CallResponse callResponse){

        L2.d("KitLocationFragment-CallBackOnResult");
        // A new fix is detected only by a changed fix timestamp, so this comparison has to happen
        // before vehicleInfo is replaced.
        final Boolean didUpdate = (new Vehicle(callResponse.getJSONObject()).getFixDate().getTime() != vehicleInfo.getFixDate().getTime());
        vehicleInfo = new Vehicle(callResponse.getJSONObject());
        getKitActivity().setKitInfo(callResponse.getJSONObject());

        if(didUpdate){
            L2.d("KitLocationFragment-CallBackOnResult-didUpdate");
            // The list is reset to the single newest position, which is then redrawn and persisted
            // by setKitDetails.
            kitPositions.clear();
            kitPositions.add(getKitPosition());
            setKitDetails();
            setAdapterListDataToKitPosition();
            showLocationOnMap(0);

            // Only a poll started by checkVehiclePositionUpdate flashes the success text, which is
            // hidden again after 3000 ms.
            if(didRequestUpdate) {
                L2.d("KitLocationFragment-CallBackOnResult-didRequestUpdate");
                successTxtView.setVisibility(View.VISIBLE);
                successTxtView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        successTxtView.setVisibility(View.INVISIBLE);
                    }
                }, 3000);
            }
            cancelGetPositionFromServerTimer();
            setUpdateButtonVisibility(true);
        }
        else{
            L2.d("KitLocationFragment-CallBackOnResult-reached end of server pings attempts");
            // Without a manual sync time there is nothing to time out against, so polling
            // continues.
            if(vehicleInfo.getLastManualSyncDate() == null)
                return;

            // If polling starts right after a sync at t = 0, polls land near 0, 16, 32, 48, 64 and
            // 80 s; the poll at 80 s is the first one past 65 s, so it ends polling without a new
            // fix.
            if ((System.currentTimeMillis() - vehicleInfo.getLastManualSyncDate().getTime()) > SERVER_REFRESH_DURATION && getPositionFromServerTimer != null) {
                setUpdateButtonVisibility(true);

                if (didRequestUpdate) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.KitLocationViewController_request_position_update_timeout_msg), Toast.LENGTH_SHORT).show();
                }

                cancelGetPositionFromServerTimer();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //####################################
    /////////// Position Listing //////////
    ////////////////////////////////////////
    public void setAdapterListDataToKitPosition(){
        // Builds a new adapter over the live kitPositions list on each call, so the list shows its
        // current contents.
        ListAdapter adapterList = getKitListAdapter(getActivity(), kitPositions);
        positionsList.setAdapter(adapterList);
    }

    public void updateKitPositionInMemory(String kitId, List<KitPosition> kitPositions ){
        L2.d("KitLocationFragment-Update Kit Position In Memory");
        // The positions are copied into a new ArrayList for the helper's setter; in this class the
        // method is only called with a one-element list.
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
        ArrayList<KitPosition> positionArrayList = new ArrayList<>(kitPositions);
        sharedPreferencesHelper.setArrayListForKey(kitId, positionArrayList);
    }


    public void loadKitPositionFromMemory(String kitId){
       // Skips the load when positions are already in memory, for example after a server fix
       // arrived before the map was ready.
       if(!kitPositions.isEmpty())
           return;

        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
        ArrayList<KitPosition> positionArrayList = sharedPreferencesHelper.getArrayListForKey(kitId,KitPosition.class);
        // A null entry is removed before the emptiness check, so a stored list holding only one
        // null counts as empty.
        positionArrayList.remove(null);
        if(!positionArrayList.isEmpty()){
            L2.d("KitLocationFragment-Load Kit Position From Memory");
            // Replaces the field with the loaded list, which the reposition button and row clicks
            // then index into.
            kitPositions = positionArrayList;
            setAdapterListDataToKitPosition();
            showLocationOnMap(0);
        }
    }

}
