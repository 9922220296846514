/*
 * Map marker item for the maps clustering library, tied to a kit id. Its title is the name and it
 * has no snippet. The name and kit id are final, so only the position can change after
 * construction.
 */
package ca.vallania.gpsiris.services.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem {
	public final String mName;
	public final String mKitId;
	private LatLng mPosition;

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	public String getTitle() {
		return mName;
	}

	public String getKitId() {
		return mKitId;
	}

	@Override
	public String getSnippet() {
		return null;
	}

	public void setPosition(LatLng mPosition) {
		this.mPosition = mPosition;
	}

	public MapClusterItem(LatLng mPosition, String mName, String mKitId) {
		this.mName = mName;
		this.mPosition = mPosition;
		this.mKitId=mKitId;
	}
}
