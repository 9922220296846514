/*
 * Shows the user's kits either as a searchable list or as markers on a Google map, switched by the
 * left button of a custom action bar. On each resume, loadKits fetches the kits through WebProxy
 * and fills kits and filteredKits, the list the adapter shows.
 * extractBeaconsAndPositionsInfoFromResponse then rebuilds the beacon, vehicle and last-position
 * maps kept in shared preferences and starts GpsIrisService. loadKitsLastPositions reads the
 * stored positions back, spreads out kits that share a point and hands them to the ClusterManager.
 * Its renderer reads the stored vehicles again to choose each marker's icon, title and rotation,
 * and markers are drawn only after onMapReady has set isMapReady.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.GpsIrisApplication;
import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.models.BeaconInfo;
import ca.vallania.gpsiris.services.models.KitLastPosition;
import ca.vallania.gpsiris.services.models.KitPosition;
import ca.vallania.gpsiris.services.models.MapClusterItem;
import ca.vallania.gpsiris.services.models.Vehicle;
import ca.vallania.gpsiris.services.utils.KitStatusHelper;
import ca.vallania.gpsiris.services.utils.KitStatusHelper.KitStatusCode;
import ca.vallania.gpsiris.services.utils.LocationHelper;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;
import ca.vallania.gpsiris.ui.activity.AccountActivity;
import ca.vallania.gpsiris.ui.activity.DashboardActivity;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.RegisterKitActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the user's kits, either as a searchable list or as clustered markers on a map.
 * Rows of the list are built by the KitListAdapter class.
 */
public class KitListFragment extends GpsIrisListFragment implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<MapClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MapClusterItem>
{

  /* *************
   *
   * Fields
   */

  private List<JSONObject> kits = null;
  /**
   * The adapter shows this exact list instance, so it is filled and cleared in place and never
   * reassigned. Changes reach the rows through getListAdapter().notifyDataSetChanged().
   */
  private List<JSONObject> filteredKits = null;
  KitStatusHelper kitStatusHelper;
  private Button openDashboard;
  private Button showSearchLayoutBtn;
  EditText txtSearch;
  RelativeLayout kitsListLayout;
  RelativeLayout kitsMapLayout;
  RelativeLayout searchKitLayout;
  ImageButton mapViewBtn;
  ImageButton addUnit;
  ImageButton zoomOut;
  ImageButton accountBtn;
  private MapFragment mapFragment;
  private GoogleMap googleMap;
  private ClusterManager<MapClusterItem> mClusterManager;
  /**
   * Groups kit last positions by their exact coordinates, so kits at the same point can be fanned
   * out by updateClusterManager. It is rebuilt on every loadKitsLastPositions call.
   */
  private HashMap<LatLng, List<KitLastPosition>> positionHashMap;
  /**
   * True after each onCreateView and false after the first kit result. This lets a user with a
   * single kit be taken straight to it only once per view creation.
   */
  private Boolean isFirstLoad;
  /**
   * Set only in onMapReady. Until then googleMap and mClusterManager are null, so
   * loadKitsLastPositions skips clearing the map and draws nothing.
   */
  Boolean isMapReady = false;
  Boolean isMapView = false;
  /**
   * Holds every point put on the map by the latest loadKitsLastPositions call, and the zoom-out
   * button frames the map to it again. build() throws IllegalStateException when no point was
   * included, which the zoom-out handler catches.
   */
  LatLngBounds.Builder mapBuilder;
  /**
   * 65 × 60 × 1000 = 3,900,000 ms. The list row marks a moving, speeding or idle kit as uncertain
   * past this age of its fix, and a stopped kit past six times this value (23,400,000 ms, 390
   * minutes).
   */
  private final static Long LAST_COMM_TIMEOUT_PERIOD = 65*60*1000l;//65 minutes
  /* *************
   *
   * Initialisation
   */

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.fragment_kit_list, container, false);
    // Both lists must exist before getKitListAdapter runs, because the adapter keeps a reference
    // to filteredKits.
    kits = new ArrayList<>();
    filteredKits = new ArrayList<>();
    isFirstLoad = true;

    setListAdapter(getKitListAdapter());
    setHasOptionsMenu(true);

    openDashboard = (Button) v.findViewById(R.id.btn_adv_view);
    openDashboard.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        L2.d("KitListFragment-Open Dashboard");
        Intent intentDashboard = new Intent(getActivity(), DashboardActivity.class);
        startActivity(intentDashboard);
      }
    });

    addUnit = (ImageButton) v.findViewById(R.id.imgbtn_add_unit);
    addUnit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        L2.d("KitListFragment-Open Register Unit");
        Intent intentConfig = new Intent(getActivity(), RegisterKitActivity.class);
        startActivity(intentConfig);
      }
    });

    zoomOut = (ImageButton) v.findViewById(R.id.imgbtn_zoom_out);
    zoomOut.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          // Reframes the camera to everything placed by the last marker load, undoing any zoom the
          // user applied.
          displayKitPositionsWithBounds(mapBuilder);
        } catch (IllegalStateException e)
        {
          // No kit position and no phone position went on the map: there is nothing to show.
          L2.d("KitListFragment-Zoom out: no position on the map");
        }
      }
    });


    searchKitLayout = (RelativeLayout) v.findViewById(R.id.search_kit_layout);
    showSearchLayoutBtn = (Button) v.findViewById(R.id.btn_show_search_layout);
    showSearchLayoutBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Opening the search: the dashboard and search buttons go to alpha 0 and GONE, and the
        // search panel goes to alpha 1 and VISIBLE.
        switchSearchLayout(0f, 1f, 500, View.GONE, View.VISIBLE);
      }
    });

    txtSearch = (EditText) searchKitLayout.findViewById(R.id.txt_search_param);
    final ImageButton cancelSearchBtn = (ImageButton) searchKitLayout.findViewById(R.id.imgbtn_cancel_search);
    final ImageButton clearSearchBtn = (ImageButton) searchKitLayout.findViewById(R.id.imgbtn_reset_search_text);

    txtSearch.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Empty text restores the full kit list. This also runs when switchSearchLayout or the
        // clear button resets the text.
        if (s.toString().equals(""))
        {
          filteredKits.clear();
          filteredKits.addAll(kits);
          getListAdapter().notifyDataSetChanged();
          clearSearchBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
          clearSearchBtn.setVisibility(View.VISIBLE);
          // Any other text refilters the list from scratch, so deleting characters widens the
          // results again.
          searchItem(s.toString());
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });

    cancelSearchBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        switchSearchLayout(1f, 0f, 500, View.VISIBLE, View.GONE);
      }
    });

    clearSearchBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        //Reset the text
        txtSearch.setText("");
      }
    });

    kitsListLayout = (RelativeLayout) v.findViewById(R.id.kit_list_fragment_root);
    kitsMapLayout = (RelativeLayout) v.findViewById(R.id.kit_map_fragment_root);

    // The map fragment is looked for in this fragment's manager first and in the child manager
    // second. getMapAsync needs one of the two lookups to find it.
    mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.all_kits_locations_map);

    if (mapFragment == null)
    {
      mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.all_kits_locations_map);
    }

    // onMapReady runs later, so the first loadKits result may arrive before the map exists.
    mapFragment.getMapAsync(this);

    //Initialise the Action Bar
    LayoutInflater actionBarInflater = getActivity().getLayoutInflater();
    // Custom action bar: the left button switches between list and map, and the right button opens
    // the account screen.
    View customView = actionBarInflater.inflate(R.layout.action_bar_with_left_right_icons, null);
    ActionBar.LayoutParams abParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
        ActionBar.LayoutParams.MATCH_PARENT);

    mapViewBtn = (ImageButton)customView.findViewById(R.id.left_action_bar_btn);
    mapViewBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        switchKitsView();
      }
    });

    accountBtn = (ImageButton)customView.findViewById(R.id.right_action_bar_btn);
    accountBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intentAccount = new Intent(getActivity(), AccountActivity.class);
        startActivity(intentAccount);
      }
    });

    ActionBar actionBar = getActivity().getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(customView, abParams);

    kitStatusHelper = new KitStatusHelper();

    return v;
  }

  @Override
  public void onMapReady(GoogleMap gMap)
  {
    googleMap = gMap;
    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    googleMap.getUiSettings().setZoomControlsEnabled(false);
    // The ClusterManager is registered as the map's info-window, camera-idle and marker-click
    // listener. This lets it recluster when the camera stops and pass clicks on to onClusterClick
    // and onClusterItemInfoWindowClick.
    mClusterManager = new ClusterManager<>(getActivity(), googleMap);
    mClusterManager.setRenderer(new MapClusterRenderer(getActivity(), googleMap, googleMap.getCameraPosition().zoom, mClusterManager));
    googleMap.setOnInfoWindowClickListener(mClusterManager);
    googleMap.setOnCameraIdleListener(mClusterManager);
    googleMap.setOnMarkerClickListener(mClusterManager);
    googleMap.setInfoWindowAdapter(new CustomInfoAdapter());
    mClusterManager.setOnClusterClickListener(this);
    mClusterManager.setOnClusterItemInfoWindowClickListener(this);
    isMapReady = true;
  }

  /**
   * isMapView records which view is showing, and each call flips it. Going to the map first closes
   * the search panel, then reloads the markers from the stored positions.
   */
  public void switchKitsView()
  {
    if(!isMapView)
    {
      switchSearchLayout(1f, 0f, 500, View.VISIBLE, View.GONE);
      kitsListLayout.setVisibility(View.INVISIBLE);
      addUnit.setVisibility(View.INVISIBLE);
      kitsMapLayout.setVisibility(View.VISIBLE);
      zoomOut.setVisibility(View.VISIBLE);
      mapViewBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_view));
      loadKitsLastPositions();
      isMapView = true;
    }
    else
    {
      kitsMapLayout.setVisibility(View.INVISIBLE);
      zoomOut.setVisibility(View.INVISIBLE);
      kitsListLayout.setVisibility(View.VISIBLE);
      addUnit.setVisibility(View.VISIBLE);
      mapViewBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_view));
      isMapView = false;
    }
  }


  /* *************
   *
   * Gps!Iris Activity Lifecycle
   */

  @Override
  public void onResume()
  {
    super.onResume();

    // Kits are refetched on every resume, but only once no terms-of-use screen is pending.
    if (!getGpsIrisActivity().getGpsIrisApplication().mustShowTermOfUse())
      loadKits();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Closing the search on pause also clears its text, which restores the full list, and hides
    // the keyboard.
    switchSearchLayout(1f, 0f, 500, View.VISIBLE, View.GONE); //FIXME: save/load?
  }

  /* *************
   *
   * List Adapter
   */

  private ListAdapter getKitListAdapter()
  {
    // The adapter is handed the filteredKits instance itself, so searchItem and loadKits change
    // the rows by editing that list.
    return new KitListAdapter(getActivity(), R.layout.kit_list_item, filteredKits);
  }

  /**
   * Restarts from the full list, then removes each kit whose name and formatted address both lack
   * the query, ignoring case. For example, the query "main" keeps a kit named "Truck" whose
   * address is "12 Main St". A missing name, or the literal text null, is matched as the default
   * vehicle name, and a missing address as the location-unknown text.
   */
  public void searchItem(String query)
  {
    //filter list to search for keyword
    filteredKits.clear();
    filteredKits.addAll(kits);

    for (JSONObject kit: new ArrayList<JSONObject>(kits))
    {
      String unitDetails = null, name = null;
      try
      {
        name = kit.getString("CustomName");

        if (name == null || name.equals("null"))
          name = getResources().getString(R.string.default_vehicle_name);

        Vehicle vehicle = new Vehicle(kit);
        unitDetails = vehicle.getFormattedAddress(getActivity());

        if (unitDetails == null || unitDetails.equals("null"))
          unitDetails = getResources().getString(R.string.location_unknown);
      } catch (JSONException e)
      {
        e.printStackTrace();
      }

      if (!name.toLowerCase().contains(query.toLowerCase()) && !unitDetails.toLowerCase().contains(query.toLowerCase()))
      {
        // Removes the same object that filteredKits received from kits in the addAll above.
        filteredKits.remove(kit);
      }
    }

    getListAdapter().notifyDataSetChanged();
  }

  /**
   * The first alpha is the value the two buttons animate to and the second is the value the search
   * panel animates to. Each visibility is applied when its animation starts. The text is cleared
   * first, so the TextWatcher restores the full list whatever the direction.
   */
  private void switchSearchLayout(float showSearchButtonStartAlpha, float showSearchButtonEndAlpha, long duration, final int showSearchButtonVisibility, final int showSearchLayoutVisibility)
  {
    txtSearch.setText("");

    // Visible buttons mean the search is closing, so the keyboard is hidden. Otherwise the search
    // field takes focus and the keyboard is shown for typing.
    if (showSearchButtonVisibility == View.VISIBLE)
    {
      getGpsIrisActivity().hideKeyboard();
    }
    else
    {
      txtSearch.requestFocus();
      getGpsIrisActivity().showKeyboard();
    }

    //Animate the opacity of the different layouts
    openDashboard.animate().alpha(showSearchButtonStartAlpha).setDuration(duration).setListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        super.onAnimationStart(animation);
        openDashboard.setVisibility(showSearchButtonVisibility);
      }
    });

    showSearchLayoutBtn.animate().alpha(showSearchButtonStartAlpha).setDuration(duration).setListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        super.onAnimationStart(animation);
        showSearchLayoutBtn.setVisibility(showSearchButtonVisibility);
      }
    });

    //Slide the search layout in or out
    if (showSearchButtonEndAlpha > 0)
    {
      Animation viewAnimate = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
      searchKitLayout.setAnimation(viewAnimate);
    }
    else
    {
      Animation viewAnimate = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
      searchKitLayout.setAnimation(viewAnimate);
    }

    searchKitLayout.animate().alpha(showSearchButtonEndAlpha).setDuration(duration).setListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        super.onAnimationStart(animation);
        searchKitLayout.setVisibility(showSearchLayoutVisibility);
      }
    });
  }

  /**
   * Scans the full kit list, not the filtered one, for a VehicleId equal to the given id. A kit
   * whose VehicleId is JSON null never matches. Every match starts a KitActivity with that kit's
   * JSON as the "kitInfo" string extra. vehicleId must not be null.
   */
  public void openKit(String vehicleId)
  {
    //Open kit details activity
    for(JSONObject kitInfo: kits)
    {
      String currentId = null;

      try
      {
        if(!kitInfo.isNull("VehicleId"))
          currentId = kitInfo.getString("VehicleId");
      } catch (JSONException e)
      {
        e.printStackTrace();
      }

      if(vehicleId.equals(currentId))
      {
        L2.d("KitListFragment-Open Kit: Kit Info: " + kitInfo.toString());
        Intent intentKit = new Intent(getActivity(), KitActivity.class);
        intentKit.putExtra("kitInfo", kitInfo.toString());
        startActivity(intentKit);
      }
    }

  }

  @Override
  public ArrayAdapter<JSONObject> getListAdapter()
  {
    // The adapter set in onCreateView is a KitListAdapter, an ArrayAdapter of JSONObject, which is
    // what the cast relies on.
    return (ArrayAdapter<JSONObject>) super.getListAdapter();
  }

  /* *************
   *
   * Events
   */

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    // Positions index filteredKits because that is the list the adapter shows, so a filtered list
    // still opens the tapped kit.
    JSONObject kitobj = filteredKits.get(position);
    L2.d("KitListFragment-List Item Clicked: Kit Info: " + kitobj.toString());
    //Open kit details activity
    Intent intentKit = new Intent(getActivity(), KitActivity.class);
    intentKit.putExtra("kitInfo", kitobj.toString());
    startActivity(intentKit);
  }

  /* *************
   *
   * Load information
   */

  private void loadKits()
  {
    // If MissingCredentialsException is thrown, the exception is only printed and the list keeps
    // its previous contents.
    WebProxy proxy = new WebProxy(getGpsIrisActivity());

    try
    {
      proxy.getAllDisplayKits(new ICallback()
      {
        @Override
        public void onResult(CallResponse result)
        {
          // Both lists are emptied before the response is checked, so a reply without a body
          // leaves the list empty.
          kits.clear();
          filteredKits.clear();
          getListAdapter().notifyDataSetChanged();

          //Check if there are no errors and information available
          if (result.getRawResponse() == null)
          {
            //Display the error mssg and return the flow
            Toast toast = Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT);
            toast.show();
            L2.d("KitListFragment-OnResult: Unable to retrieve the information");
            return;
          }

          //Adding kits to list
          try
          {
            // Kits are added in response order. A JSONException stops the loop at the failing
            // element and keeps the kits already added.
            for (int i = 0; i < result.getJSONArray().length(); i++)
            {
              JSONObject kit = result.getJSONArray().getJSONObject(i);
              kits.add(kit);
            }

          } catch (JSONException e)
          {
            e.printStackTrace();
          }

          // The full list is shown again even if search text is still typed.
          filteredKits.addAll(kits);
          // The order matters: the stored maps must be rewritten before loadKitsLastPositions
          // reads "KitsLastLocations" back to place the markers.
          extractBeaconsAndPositionsInfoFromResponse();
          loadKitsLastPositions();
          GpsIrisApplication app = getGpsIrisActivity().getGpsIrisApplication();
          String kitToOpen = app.kitIdToOpen;

          // A kit id left on the application object is opened once, then cleared so later loads do
          // not open it again. Failing that, a first load with exactly one kit opens that kit
          // directly.
          if(kitToOpen != null)
          {
            openKit(kitToOpen);
            app.kitIdToOpen = null;
          }
          else if (isFirstLoad && kits.size() == 1)
          {
            JSONObject kitobj = kits.get(0);
            L2.d("KitListFragment-Single Kit: Kit Info: " + kitobj.toString());
            //Open kit details activity
            Intent intentKit = new Intent(getActivity(), KitActivity.class);
            intentKit.putExtra("kitInfo", kitobj.toString());
            startActivity(intentKit);
          }

          isFirstLoad = false;
        }

        @Override
        public void onError(CallResponse error)
        {
          //Display the error mssg and return the flow
          Toast toast = Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT);
          toast.show();
          L2.d("KitListFragment-OnError: Unable to retrieve the information");
        }
      });
    } catch (MissingCredentialsException e)
    {
      e.printStackTrace();
    }
  }

  private void extractBeaconsAndPositionsInfoFromResponse()
  {
    // Stops when the fragment is detached, because every later step needs getActivity().
    if (!isAdded())
      return;

    SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());

    // Each stored map is read and then emptied, so it is wholly rebuilt from the current kits and
    // kits that were removed disappear from it.
    HashMap<String, BeaconInfo> kitBeacons = sph.getHashMapForKey("KitBeacons", BeaconInfo.class);
    kitBeacons.clear();
    HashMap<String, ArrayList<BeaconInfo>> authenticationBeacons = sph.getHashMapWithArrayForKey("AuthenticationBeacons", BeaconInfo.class);
    authenticationBeacons.clear();
    HashMap<String, BeaconInfo> breadcrumbingBeacons = sph.getHashMapForKey("BreadcrumbingBeacons", BeaconInfo.class);
    breadcrumbingBeacons.clear();
    HashMap<String, KitLastPosition> kitsLastLocations = sph.getHashMapForKey("KitsLastLocations", KitLastPosition.class);
    kitsLastLocations.clear();
    HashMap<String, Vehicle> vehicles = sph.getHashMapForKey("Vehicles", Vehicle.class);
    vehicles.clear();

    // A kit with a later duplicate beacon UUID or VehicleId is overwritten by that later kit. A
    // JSONException skips the remaining steps for that kit only; for example, a missing VehicleId
    // leaves it with no stored position or vehicle.
    for (JSONObject kit : kits)
    {
      L2.d("KitListFragment-Kit Extraction: " + kit.toString());
      //Kit beacon
      BeaconInfo beacon;
      try
      {
        if (!kit.isNull("KitBeacon"))
        {

          JSONObject jsonbeacon = kit.getJSONObject("KitBeacon");
          beacon = new BeaconInfo();
          beacon.fillFromJsonObject(jsonbeacon);
          // The kit beacon's UUID string is also the key for that kit's authentication and
          // breadcrumbing beacons. A kit without a KitBeacon stores no beacons but still gets its
          // position below.
          kitBeacons.put(beacon.BeaconUUID.toString(), beacon);

          //Authentication beacons, keyed by the kit beacon UUID
          if (!kit.isNull("AuthenticationBeacons"))
          {
            JSONArray jsonarray = kit.getJSONArray("AuthenticationBeacons");
            ArrayList<BeaconInfo> beaconsList;
            beaconsList = new ArrayList<>();

            for (int i = 0; i < jsonarray.length(); i++)
            {
              JSONObject jsonAuthenticationBeacon = jsonarray.getJSONObject(i);
              BeaconInfo authenticationBeacon = new BeaconInfo();
              authenticationBeacon.fillFromJsonObject(jsonAuthenticationBeacon);
              beaconsList.add(authenticationBeacon);
            }

            authenticationBeacons.put(beacon.BeaconUUID.toString(), beaconsList);

          }

          //Breadcrumbing beacon, keyed by the kit beacon UUID
          if (!kit.isNull("BreadcrumbingBeacon"))
          {
            JSONObject jsonObject = kit.getJSONObject("BreadcrumbingBeacon");
            BeaconInfo breadcrumbingBeacon = new BeaconInfo();
            breadcrumbingBeacon.fillFromJsonObject(jsonObject);
            breadcrumbingBeacons.put(beacon.BeaconUUID.toString(), breadcrumbingBeacon);
          }
        }

        //Kits positions
        String kitName = kit.getString("CustomName");
        KitLastPosition lastPosition = new KitLastPosition();
        // Every kit is keyed by VehicleId and its Vehicle is stored, as the marker renderer and a
        // tap on the marker's info window read them by that id.
        String kitId = kit.getString("VehicleId");
        Vehicle vehicle = new Vehicle(kit);
        KitPosition kitposition;

        // Kits with a position log take their position from it, the others from their Vehicle.
        if (!kit.isNull("LastKitPositionLog"))
        {
          // Only kits with a position log get the default name in place of a missing name. Kits
          // without a log keep the raw CustomName value in their KitPosition.
          if (kitName == null || kitName.equals("null"))
            kitName = getResources().getString(R.string.default_vehicle_name);

          JSONObject jsonLog = kit.getJSONObject("LastKitPositionLog");
          kitposition = new KitPosition(jsonLog);
        }
        else
        {
          kitposition = new KitPosition(kitName, vehicle.getLatitude(), vehicle.getLongitude(), vehicle.getAccuracy());
          kitposition.setAddress(vehicle.getFormattedAddress(getActivity()));
        }
        vehicles.put(kitId, vehicle);

        lastPosition.setKitName(kitName);
        lastPosition.setKitId(kitId);
        lastPosition.setKitposition(kitposition);
        kitsLastLocations.put(kitId, lastPosition);

      } catch (JSONException e)
      {
        e.printStackTrace();
      }

    }

    // Writes all five rebuilt maps back. The map marker renderer later reads "Vehicles" and
    // loadKitsLastPositions reads "KitsLastLocations".
    sph.setHashMapForKey("KitBeacons", kitBeacons);
    sph.setHashMapWithArrayForKey("AuthenticationBeacons", authenticationBeacons);
    sph.setHashMapForKey("BreadcrumbingBeacons", breadcrumbingBeacons);
    sph.setHashMapForKey("KitsLastLocations", kitsLastLocations);
    sph.setHashMapForKey("Vehicles", vehicles);

    // The service watches the beacons just stored (its start refreshes the monitored regions).
    getActivity().startService(new Intent(getActivity(), GpsIrisService.class));
  }


  /**
   * Markers and bounds are rebuilt from scratch, then the phone's location is requested. The
   * location callback places the markers, so the phone's position is drawn only when no kit
   * position is stored. A kit at exactly 0,0 is skipped.
   */
  public void loadKitsLastPositions()
  {
    SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());

    final HashMap<String, KitLastPosition> kitLastLocations = sph.getHashMapForKey("KitsLastLocations", KitLastPosition.class);

    // A fresh builder and grouping map are created on each call, so the zoom-out button only
    // reframes the points from this load.
    mapBuilder = new LatLngBounds.Builder();

    positionHashMap = new HashMap<>();

    if(isMapReady)
    {
      googleMap.clear();
      mClusterManager.clearItems();
    }

    //Get Current Location and display kits position with a bound
    // (zoom level is based on all the marker on map)
    LocationHelper locationHelper = LocationHelper.getInstance(getGpsIrisService());
    locationHelper.getCurrentLocation(new LocationHelper.onLocationListener()
    {

      @Override
      public void onSuccess(Location result)
      {
        // The map's markers are drawn once the map is ready; until then there is nothing to draw
        // them on, and showing the map view loads them again.
        if (!isMapReady)
        {
          return;
        }
        //Show the current location only when no kit position is saved
        Boolean hasCurrentPosition = false;
        // The phone's own marker carries a null kit id, so tapping its info window opens nothing.
        if (kitLastLocations.isEmpty())
        {
          if(result != null)
          {
            LatLng currentLocation = new LatLng(result.getLatitude(), result.getLongitude());
            //put current location in the map
            mapBuilder.include(currentLocation);
            mClusterManager.addItem(new MapClusterItem(currentLocation, getResources().getString(R.string.self), null));
            hasCurrentPosition = true;
          }

        }

        //Get kit's positions saved in the Sharepreferences
        //Nb:For activity lifecycle, instead of calling
        //the api to modified the kit's position, kit's
        //position will be loaded at the same time
        //with kits information
        for (Map.Entry<String, KitLastPosition> data : kitLastLocations.entrySet())
        {
          KitLastPosition lastPosition = data.getValue();

          if (lastPosition.getKitposition() != null)
          {
            double lat = lastPosition.getKitposition().getLatitude();
            double lng = lastPosition.getKitposition().getLongitude();
            // A position of exactly 0,0 is treated as unset and kept off the map and out of the
            // bounds.
            if (!(lat == 0 && lng == 0))//>>> Possible to have a lat & lng equals to 0 and cause a problem, when user is at (0,0)
            {
              //get the kit's position
              LatLng kitLoc = new LatLng(lat, lng);
              updatePositionsHashMap(kitLoc, lastPosition);
              mapBuilder.include(kitLoc);
              hasCurrentPosition = true;
            }
          }
        }

        // Kit items are added only after every position is grouped, so kits sharing a point know
        // how many neighbours to spread among. cluster() then redraws the map.
        updateClusterManager();
        mClusterManager.cluster();
        // The camera moves only when at least one point was included. This keeps
        // mapBuilder.build() from throwing when there is nothing to show.
        if (hasCurrentPosition)
        {
          displayKitPositionsWithBounds(mapBuilder);
        }
      }

      @Override
      public void onError(Exception ex)
      {
        // A null context means the fragment is no longer attached, so the error is dropped without
        // logging.
        if(getContext() == null)
        {
          return;
        }

        L2.e("KitListFragment", ex.getMessage());
      }
    });

  }

  private void updatePositionsHashMap(LatLng kitLoc, KitLastPosition lastPosition)
  {
    // LatLng keys compare by their coordinates, so only kits at exactly the same latitude and
    // longitude share a list, and each list holds at least one entry.
    if (positionHashMap.containsKey(kitLoc))
    {
      positionHashMap.get(kitLoc).add(lastPosition);
    }
    else
    {
      List<KitLastPosition> position = new ArrayList<>();
      position.add(lastPosition);
      positionHashMap.put(kitLoc, position);
    }
  }

  public void displayKitPositionsWithBounds(LatLngBounds.Builder mapBuilder)
  {
    // Throws IllegalStateException if the builder holds no point. Callers either catch it or first
    // check that a point was added.
    LatLngBounds bounds = mapBuilder.build();
    //To calculate the map screen size
    int mapWidth = getResources().getDisplayMetrics().widthPixels;
    // The camera update is given the full screen width and the screen height less the action bar,
    // rounded to the nearest pixel. For example, a 1920 px screen with a 168 px bar gives 1752 px.
    int screenHeight = getResources().getDisplayMetrics().heightPixels;

    // getDimension already gives pixels for this screen's density.
    screenHeight = screenHeight - (int) (getResources().getDimension(R.dimen.action_bar_height) + 0.5);

    // The offset is the padding, 15% of the map width. For example, 1080 px gives 162 px.
    int offset = (int) (mapWidth * 0.15);
    // Passing the size explicitly lets newLatLngBounds compute the zoom without waiting for the
    // map view to be laid out.
    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, screenHeight, offset));
  }

  private void updateClusterManager()
  {
    // Each kit in a group of n is moved to the i-th of n directions around the shared point. For n
    // = 3 the step is 120°, giving 120°, 240° and 360°. A lone kit takes 360°, which moves it
    // 0.00003 degrees north, so even single markers sit slightly off their reported point.
    for (LatLng position : positionHashMap.keySet())
    {
      int size = positionHashMap.get(position).size();
      double angle = getAngle(size);

      for (int i = 0; i < positionHashMap.get(position).size(); i++)
      {

        KitLastPosition lastPosition = positionHashMap.get(position).get(i);
        LatLng adjustedPosition = adjustPosition(new LatLng(lastPosition.getKitposition().getLatitude(),
            lastPosition.getKitposition().getLongitude()), angle * (i + 1));

        // The kit id rides on the item so the renderer can find its stored Vehicle and an
        // info-window tap can open the kit.
        mClusterManager.addItem(new MapClusterItem(adjustedPosition, lastPosition.getKitName(), lastPosition.getKitId()));

      }
    }
  }


  @Override
  public boolean onClusterClick(Cluster<MapClusterItem> cluster)
  {
    // Frames the camera to the cluster's items instead of the default cluster handling. Returning
    // true marks the click as handled.
    Collection<MapClusterItem> items = cluster.getItems();
    LatLngBounds.Builder builder = LatLngBounds.builder();
    for (MapClusterItem i : items)
    {
      builder.include(i.getPosition());
    }
    try
    {
      // A new renderer built with the current zoom replaces the old one before the camera moves.
      mClusterManager.setRenderer(new MapClusterRenderer(getActivity(), googleMap, googleMap.getCameraPosition().zoom, mClusterManager));
      displayKitPositionsWithBounds(builder);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return true;
  }

  @Override
  public void onClusterItemInfoWindowClick(MapClusterItem mapItem)
  {
    String kitId = mapItem.getKitId();
    // The phone's own marker has no kit id, so its info window does nothing when tapped.
    if (kitId != null)
    {
      openKit(kitId);
    }
  }

  /**
   * getInfoWindow returns null, so the map keeps its default window frame and fills it with
   * getInfoContents. That content is the marker title, underlined.
   */
  class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter
  {

    @Override
    public View getInfoContents(Marker marker)
    {
      View v = getGpsIrisActivity().getLayoutInflater().inflate(R.layout.custom_marker_info_window, null);
      TextView title = (TextView) v.findViewById(R.id.title);
      title.setText(marker.getTitle());
      title.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

      return v;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
      return null;
    }
  }

  /* *************
 *
 * Internal Classes
 */

  class KitListAdapter extends ArrayAdapter<JSONObject>
  {
    private Context ctx;
    private int resourceId;
    private LayoutInflater inflater;

    public KitListAdapter(Context ctx, int resourceId, List<JSONObject> objects)
    {
      super(ctx, resourceId, objects);

      this.ctx = ctx;
      this.resourceId = resourceId;
      inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      //Find or create view
      View row = convertView;
      ViewHolder viewHolder;

      // A new row is inflated only when none can be recycled. Its ViewHolder is stored as the tag
      // so recycled rows skip the findViewById lookups.
      if (row == null)
      {
        row = inflater.inflate(resourceId, parent, false);
        viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);
      }
      else
        viewHolder = (ViewHolder) row.getTag();

      //Get item
      JSONObject item = getItem(position);
      Vehicle v = new Vehicle(item);

      String unitName = null, unitDetails = null;

      //Name
      unitName = v.getName();

      // The literal text null is shown as the default vehicle name.
      if (unitName.equals("null") || unitName == null)
        unitName = getResources().getString(R.string.default_vehicle_name);

      //Address
      unitDetails = v.getFormattedAddress(ctx);

      //Kit status
      KitStatusCode status = KitStatusCode.fromInt(v.getVehicleStatus());

      //Get localisation time
      long localisationTime = v.getFixDate().getTime();

      //Note the actual localisationTime to lastCommTime
      long lastCommTime = localisationTime;

      //Get current device time
      long deviceTime = System.currentTimeMillis();

      viewHolder.kit_status_layout.setBackground(kitStatusHelper.getKitStatusDrawable(getActivity(), KitStatusHelper.DrawableSize.SMALL, status));
      // A status symbol of "0" is replaced by the vehicle's speed, so that status shows a number
      // rather than a symbol.
      String statusText = kitStatusHelper.getStatusSymbol(getGpsIrisActivity(), status);

      //Vehicle speed
      if(statusText.equals("0"))
        statusText = String.valueOf(v.getVehicleSpeed());

      viewHolder.unit_name.setText(unitName);
      viewHolder.kit_status.setText(statusText);
      viewHolder.unit_details.setText(unitDetails);
      L2.d("KitListFragment-ViewHolder for vehicle: " + v.getVehicleId() + " with status :" + status);

      // The age is the device time minus the fix time. Example: an idle kit fixed 70 minutes ago
      // is 4,200,000 ms old, which exceeds 3,900,000, so the overlay shows. A stopped kit needs
      // more than 390 minutes, and other statuses never show it.
      if (((status == KitStatusCode.MOVING || status == KitStatusCode.SPEEDING || status == KitStatusCode.IDLE) && (deviceTime - lastCommTime > LAST_COMM_TIMEOUT_PERIOD)) ||
          (status == KitStatusCode.STOPPED && (deviceTime - lastCommTime > LAST_COMM_TIMEOUT_PERIOD*6)))//new comm trouble when stopped for 6 times the timeout
      {
        if ((status == KitStatusCode.IDLE) || (status == KitStatusCode.STOPPED))
        {
          // Idle and stopped rows take the hatched circle image, while moving and speeding rows
          // keep whatever image the overlay already has. The overlay is drawn at half opacity.
          viewHolder.kit_status_imgview_uncertain.setImageDrawable(getResources().getDrawable(R.drawable.img_status_hatch_circle));
        }
        viewHolder.kit_status_imgview_uncertain.setVisibility(View.VISIBLE);
        viewHolder.kit_status_imgview_uncertain.setAlpha(0.5f);
      }
      else
      {
        viewHolder.kit_status_imgview_uncertain.setVisibility(View.INVISIBLE);
      }
      return row;
    }

    /**
     * Caches one row's views. The status text and the uncertain image are looked up inside the
     * status layout, not the whole row.
     */
    private class ViewHolder
    {

      TextView unit_name;
      RelativeLayout kit_status_layout;
      ImageView kit_status_imgview_uncertain;
      TextView kit_status;
      TextView unit_details;

      ViewHolder(View row)
      {
        unit_name = (TextView) row.findViewById(R.id.unit_name);
        unit_details = (TextView) row.findViewById(R.id.unit_details);
        kit_status_layout = (RelativeLayout) row.findViewById(R.id.kit_status_layout);
        kit_status = (TextView) kit_status_layout.findViewById(R.id.txt_small_kit_status);
        kit_status_imgview_uncertain = (ImageView) kit_status_layout.findViewById(R.id.imgview_uncertain_small);
      }
    }
  }

  private class MapClusterRenderer extends DefaultClusterRenderer<MapClusterItem>
  {
    /**
     * Zoom level from which every item is drawn as a single marker even when items overlap.
     */
    public float maxZoom = 21f;
    public MapClusterRenderer renderer = this;
    public GoogleMap mMap;
    public Boolean didReachMaxZoom = false;
    public float mZoom;

    private MapClusterRenderer(Context context, GoogleMap map, float zoom, ClusterManager<MapClusterItem> clusterManager)
    {
      super(context, map, clusterManager);
      mMap = map;
      mZoom = zoom;

    }

    @Override
    protected int getColor(int clusterSize)
    {
      // Every cluster gets the same colour whatever its size.
      return getResources().getColor(R.color.CustomTextViewColor);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster)
    {
      // A group is drawn as a cluster only when it holds more than one item and the camera is
      // below zoom 21. When the camera position cannot be read, size alone decides.
      float currentMaxZoom;
      try
      {
        currentMaxZoom = mMap.getCameraPosition().zoom;
      } catch(Exception e)
      {
        // Zoom unknown: cluster whenever there is more than 1 marker
        return cluster.getSize() > 1;
      }

      // Cluster only if below max zoom threshold and more than 1 marker
      return (currentMaxZoom < maxZoom) && (cluster.getSize() > 1);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions markerOptions)
    {

      // The stored vehicles are reread for every item rendered. When none are stored, the marker
      // keeps the "self" title and the COMM_TROUBLE icon.
      SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
      HashMap<String, Vehicle> vehicles = sph.getHashMapForKey("Vehicles", Vehicle.class);

      boolean flat = false;
      String name  = getString(R.string.self);
      KitStatusCode currentKitStatus = KitStatusCode.COMM_TROUBLE;
      float rotation = 0f;

      if(vehicles.size() > 0)
      {
        Vehicle v = vehicles.get(item.getKitId());
        name = v.getName();
        currentKitStatus = KitStatusCode.fromInt(v.getVehicleStatus());

        // Moving, speeding and idle vehicles are turned to their bearing and drawn flat on the
        // map. Other statuses stay upright with no rotation.
        if (currentKitStatus.equals(KitStatusCode.MOVING) || currentKitStatus.equals(KitStatusCode.SPEEDING)
            || currentKitStatus.equals(KitStatusCode.IDLE))
        {
          rotation = v.getBearing();
          flat = true;
        }
      }

      // Keep the info window anchored above the marker whatever its rotation
      float u = (float) (0.5 + (0.5 * Math.sin(-rotation * Math.PI / 180)));
      // Examples: rotation 0 gives u 0.5 and v 0, the top centre of the icon. Rotation 90 gives u
      // 0 and v 0.5, the icon's left edge, which the rotation turns to face up. Rotation 180 gives
      // u 0.5 and v 1.
      float v = (float) -((0.5 * Math.cos(rotation * Math.PI / 180)) - 0.5);

      markerOptions.icon(BitmapDescriptorFactory.fromResource(kitStatusHelper.getMarkerDrawable(currentKitStatus)))
          .title(name)
          .anchor(0.5f, 0.5f)
          .rotation(rotation)
          .infoWindowAnchor(u, v)
          .flat(flat);
    }
  }

  /* *************
 *
 *  Helper Methods
 */

  private double getAngle(int count)
  {
    // Integer division rounds the step down. For 7 kits the step is 51°, so the last kit lands at
    // 357°. count is never zero here, because every group list starts with one entry.
    int angle = 360 / count;
    return Math.toRadians(angle);
  }

  private LatLng adjustPosition(LatLng position, double angle)
  {
    // Offset in degrees applied to both latitude and longitude. In latitude, 0.00003 degrees is
    // about 3.3 m.
    double dis = 0.00003;
    double lat = position.latitude + (dis * Math.cos(angle));
    double lng = position.longitude + (dis * Math.sin(angle));
    return new LatLng(lat, lng);
  }

}
