/*
 * Groups a kit's id and name with its latest KitPosition. The fields are public and can also be
 * reached through plain getters and setters.
 */
package ca.vallania.gpsiris.services.models;

public class KitLastPosition {
	public String kitId;
	public String kitName;
	public KitPosition kitposition;

	public KitLastPosition() {
	}

	public void setKitName(String kitName) {
		this.kitName = kitName;
	}

	public String getKitName() {
		return kitName;
	}

	public void setKitId(String kitId) {
		this.kitId = kitId;
	}

	public String getKitId() {
		return kitId;
	}

	public void setKitposition(KitPosition kitposition) {
		this.kitposition = kitposition;
	}

	public KitPosition getKitposition() {
		return this.kitposition;
	}
}
