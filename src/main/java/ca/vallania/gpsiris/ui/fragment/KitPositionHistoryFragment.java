/*
 * Shows a kit's position history as a swipe-to-delete list beside a map. onStart and the scroll
 * listener both call fillInfos, which requests a batch of positions older than the last one loaded
 * (or older than now), appends them to the shared kitPositions list, rebuilds the adapter and
 * shows the first position on the map. The map can become ready before or after the data arrives;
 * onMapReady and fillInfos each check for the other, so the first position is drawn in either
 * order. Tapping a row centres the map on it, and swiping a row offers a delete that removes it
 * from the list once the server confirms.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.models.KitPosition;
import ca.vallania.gpsiris.services.models.KitPositionListDetailAdapter;
import ca.vallania.gpsiris.services.queries.DeleteKitPositionsQuery;
import ca.vallania.gpsiris.ui.activity.KitActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KitPositionHistoryFragment extends GpsIrisFragment implements OnMapReadyCallback {
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private RelativeLayout layoutMapLocations;
    private SwipeMenuListView positionsScrollList;
    private List<KitPosition> kitPositions;

    /**
     * Static, so the view survives across fragment instances; onCreateView detaches it from its
     * old parent and keeps using it when re-inflation throws.
     */
    private static View view;

    public KitPositionHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set button back from the ActionBar
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start requests another batch; when kitPositions already holds data, the request
        // starts from the date of its last entry rather than from the current time.
        fillInfos();
    }

    private KitActivity getKitActivity() {
        return ((KitActivity)getActivity());
    }

    // Detach the previously created view from its parent, then try to re-inflate it
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // If inflation throws, view keeps the instance from an earlier call, and the lookups
            // below run against it.
            view = inflater.inflate(R.layout.fragment_kit_position_history, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }


        layoutMapLocations = (RelativeLayout) view.findViewById(R.id.locations_map_layout);
        positionsScrollList = (SwipeMenuListView) view.findViewById(R.id.list_positions_history);

        // The map is looked up first in the activity's fragment manager, then in this fragment's
        // child manager, where a map nested in this layout is registered.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_history);
        if (mapFragment == null) {
            // Lets get the map using the nested child fragment
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map_history);}
        // onMapReady is called later, once the map exists; until then googleMap stays null.
        mapFragment.getMapAsync(this);

        positionsScrollList.setOnScrollListener(new EndlessScrollListener());

        positionsScrollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row index maps straight to kitPositions because the adapter is built over that
                // same list.
                KitPosition item = kitPositions.get(position);
                showLocationOnMap(item);
            }
        });

        createDeleteSwipeMenu();
        setTitle();

        return view;
    }

    private void createDeleteSwipeMenu()
    {
        // Create delete swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                try {
                    KitActivity activity = getKitActivity();
                    boolean isOwner = activity.getKitInfo().getBoolean("IsOwner");
                    // Rows of view type 1 get no delete item unless the user owns the kit; other
                    // view types always get one. A missing IsOwner key throws before addMenuItem,
                    // so that row gets no item either.
                    if (menu.getViewType() == 1 && !isOwner) return;

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                Resources res = getResources();
                // set item width
                deleteItem.setWidth(dpToPx(90));
                // set item title
                deleteItem.setTitle(res.getString(R.string.common_action_delete));
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(Color.BLACK);
                // add to menu
                menu.addMenuItem(deleteItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // set creator
        positionsScrollList.setMenuCreator(creator);
        positionsScrollList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The delete request is built from a one-element list; the success callback
                // removes that same object from kitPositions.
                KitPosition kitposition = kitPositions.get(position);
                ArrayList<KitPosition> positionsToDelete = new ArrayList< >();
                positionsToDelete.add(kitposition);
                deletePositions(positionsToDelete);
                return false;
            }
        });
    }

    private void setTitle() {
        try {
            KitActivity activity = getKitActivity();
            String title = activity.getKitInfo().getString("CustomName");
            // org.json returns the text "null" for a JSON null value, so that string is handled
            // the same as a missing name.
            if (title != null && !title.equals("null")) {
                setActivityTitle(title);
            } else {
                setActivityTitle(getString(R.string.default_vehicle_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onMapReady(GoogleMap gMap) {

        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        gMap.getUiSettings().setZoomControlsEnabled(false);

        // These bounds give a start-up view at zoom 1; getCenter averages the corners, giving
        // latitude (15+75)/2 = 45 and longitude (-165-50)/2 = -107.5.
        LatLng northEast = new LatLng(75, -50);
        LatLng southWest = new LatLng(15, -165);
        LatLngBounds area = new LatLngBounds(southWest, northEast);
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 1));

        // showLocationOnMap uses this field, so it only works once the map has reported ready.
        this.googleMap = gMap;
        // Positions that arrived before the map was ready are shown now.
        if (kitPositions != null && !kitPositions.isEmpty()) {
            showLocationOnMap(kitPositions.get(0));
        }
    }

    /**
     * Needs googleMap to be set by onMapReady; clear removes the previous marker and circle, so
     * only one position is drawn at a time.
     */
    private void showLocationOnMap(KitPosition kitPosition){


        // Clears the map
        googleMap.clear();

        // If the location data exists then zoom in the map
        // Otherwise, just refresh the map
        Boolean noPosition = (kitPosition.getLatitude() == 0 && kitPosition.getLongitude() == 0);
        // A position of exactly 0,0 is treated as having no fix, and the camera falls back to a
        // fixed point at zoom 1.
        LatLng latLng = new LatLng(kitPosition.getLatitude(), kitPosition.getLongitude());

        if (!noPosition) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker))
                    );
            // The circle's radius is the position's accuracy, so the shaded area shows the
            // uncertainty around the marker.
            Circle circle = googleMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(kitPosition.getAccuracy())
                    .fillColor(Color.argb(38, 252, 54, 20))
                    .strokeWidth(0));
            // The zoom is chosen from the circle's size so the whole accuracy circle fits on
            // screen.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel(circle)));

        } else {
            // Zooms out to a fixed point at zoom 1 over 1000 ms, with no callback.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(39.87774, -98.579298)
            , 1), 1000, null);

        }
    }

    /**
     * Doubles the radius and adds 50 to get a span, then zooms out one level each time the span
     * doubles past 500 m. Radius 225 gives (450+50)/500 = 1 and zoom 16; radius 975 gives 2000/500
     * = 4 and zoom 14; radius 0 gives 0.1 and 16+3.32, cast down to 19. A null circle gives 0.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = 0;
        if (circle != null){
            double radius = circle.getRadius() * 2 + 50;
            double scale = radius / 500;
            zoomLevel =(int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }
    private ListAdapter getPositionListAdapter(Context context, List<KitPosition> positions)
    {
        return new KitPositionListDetailAdapter(context, R.layout.kit_position_detail_item, positions);
    }

    private void deletePositions(ArrayList<KitPosition> positions) {
        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        DeleteKitPositionsQuery deleteQuery = new DeleteKitPositionsQuery(positions);

        try {
            webProxy.deleteKitLocations(deleteQuery, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    // Removes the deleted position, then redraws the visible rows.
                    kitPositions.removeAll(positions);
                    positionsScrollList.invalidateViews();
                }

                @Override
                public void onError(CallResponse callResponse) {
                    // No toast once the fragment has left its activity.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            // Without stored credentials no request is sent and the list stays unchanged.
            e.printStackTrace();
        }
    }
    private void fillInfos()
    {
        // Paging cursor in epoch seconds: the first load uses now, and later loads use the date of
        // the oldest position held, so a last entry dated 1700000000123 ms sends "1700000000".
        long kitPositionId = System.currentTimeMillis() / 1000;
        if (kitPositions != null && !kitPositions.isEmpty())
            kitPositionId = kitPositions.get(kitPositions.size()-1).getDate().getTime() / 1000;

        String kitId = null;
        try {
            KitActivity activity = getKitActivity();
            // If KitId is missing, kitId stays null and the request is still sent with it.
            kitId = activity.getKitInfo().getString("KitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy proxy = new WebProxy(getGpsIrisActivity());
        try {
            proxy.getBatchKitPositions(kitId, String.valueOf(kitPositionId), new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {

                    List<KitPosition> retrievedKitPosition = new ArrayList<>();
                    JSONObject jsonObject;
                    try {
                        // A JSONException stops parsing at the failing element; the positions
                        // parsed before it are still used.
                        for (int i = 0; i < callResponse.getJSONArray().length(); i++) {
                            jsonObject = callResponse.getJSONArray().getJSONObject(i);
                            retrievedKitPosition.add(new KitPosition(jsonObject));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Activity activity = getActivity();
                    // A response that arrives after the fragment has left its activity is dropped
                    // before it touches the list or the views.
                    if (activity == null) return;

                    // The first batch becomes the list, and later batches are appended after it,
                    // so the list grows in the order the server pages it.
                    if (kitPositions == null) {
                        kitPositions = retrievedKitPosition;
                    } else {
                        kitPositions.addAll(retrievedKitPosition);
                    }
                    // A new adapter is set for every batch, which returns the list to its top; the
                    // scroll listener scrolls back toward where the user was.
                    positionsScrollList.setAdapter(getPositionListAdapter(activity, kitPositions));

                    // Before the map is ready, onMapReady shows the first position.
                    if (!kitPositions.isEmpty() && googleMap != null) {
                        showLocationOnMap(kitPositions.get(0));
                    }
                }

                @Override
                public void onError(CallResponse callResponse) {
                    // No toast once the fragment has left its activity.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the next batch when the user reaches the bottom of the list. It starts in the loading
     * state, so the first rows that appear count as the initial batch rather than triggering a
     * request.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 0; // the minimum number of items to have below your current scroll position before loading more.
        private int currentPage = 0;
        private int previousTotal = 0; // the total number of items in the dataset after the last load
        private boolean loading = true; // True if we are still waiting for the last set of data to load.
        private boolean didUpdateList = false;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (loading) {
                // A larger total means the requested batch has arrived; only then is a new request
                // allowed.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    if (didUpdateList) {
                        // After a scroll-triggered load, jumps to five rows above the old end
                        // (previousTotal 20 gives row 15), because the new adapter reset the
                        // position.
                        view.smoothScrollToPositionFromTop(previousTotal - 5, 0, 1);
                        didUpdateList = false;
                    }
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            // With threshold 0 this fires once the last row is visible: total 20, visible 8 and
            // first visible 12 give 12 <= 12.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // Posting defers fillInfos until after this scroll callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        fillInfos();
                    }
                });
                // Blocks further requests until the total grows; a batch that adds no rows leaves
                // it blocked, so no more loads happen.
                loading = true;
                didUpdateList = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
     }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
