/*
 * Parses one vehicle record from a server JSON object into identity, status, settings, last
 * coordinates and dates. From these it derives a KitPosition for display. Addresses come from the
 * server already formatted for each language; when one is empty, the device geocoder fills it in
 * once and the result is kept for later calls. Setters change only this object's fields, never the
 * KitPosition built at parse time.
 */
package ca.vallania.gpsiris.services.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

	private KitPosition vehiclePosition;

	private String vehicleId;
	private int vehicleStatus;
	private String activationCode;
	private long serialNumber;
	private int vehicleSpeed,vehicleSpeedLimit;
	private Date latestDate,fixDate,lastManualSyncDate;
	private Double latitude,longitude;
	private float bearing;
	private int accuracy;
	private String vehicleName;
	private Boolean isGeoFenceActive,isSpeedLimited,isOwner,isCompanyVehicle;
	private String formattedAddressEn,formattedAddressFr;

	/**
	 * Coordinates, accuracy and bearing start at 0, so absent or null JSON values leave them at 0,
	 * which the geocoder lookup treats as no location. Keys read with get* are required: the first
	 * missing one stops parsing, the exception is printed, and every later field, including
	 * vehiclePosition, stays unset.
	 */
	public Vehicle(JSONObject jsonObject){
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.accuracy = 0;
		this.bearing = 0;
		try {
			this.vehicleId =  jsonObject.getString("VehicleId");
			this.activationCode = jsonObject.getString("ActivationCode");


			// A missing date, like a null one, reads as no date.
			this.fixDate = DateUtils.parseString(jsonObject.optString("FixDate"), true);
			this.lastManualSyncDate = DateUtils.parseString(jsonObject.optString("LastManualSync"),true);


			this.vehicleName = jsonObject.getString("CustomName");
			this.vehicleStatus=jsonObject.getInt("Status");
			this.vehicleSpeedLimit=jsonObject.getInt("SpeedLimit");
			this.isGeoFenceActive=jsonObject.getBoolean("IsGeofenceActive");
			this.isSpeedLimited=jsonObject.getBoolean("IsSpeedLimited");
			this.isOwner=jsonObject.getBoolean("IsOwner");
			this.isCompanyVehicle=jsonObject.getBoolean("IsCompanyVehicle");

			// optString returns empty text for a missing key and the text "null" for a JSON null,
			// which is why the address getters check for both.
			this.formattedAddressEn=jsonObject.optString("FormattedAddress_en");
			this.formattedAddressFr=jsonObject.optString("FormattedAddress_fr");

			this.serialNumber=jsonObject.getLong("SerialNumber");

			if(!jsonObject.isNull("Latitude"))
				this.latitude=jsonObject.getDouble("Latitude");
			if(!jsonObject.isNull("Longitude"))
				this.longitude=jsonObject.getDouble("Longitude");
			if(!jsonObject.isNull("Accuracy"))
				this.accuracy=jsonObject.getInt("Accuracy");
			if(!jsonObject.isNull("Speed"))
				this.vehicleSpeed=jsonObject.getInt("Speed");
			// Heading arrives as an integer and is widened to the float bearing.
			if(!jsonObject.isNull("Heading"))
				this.bearing= jsonObject.getInt("Heading");

			// The later of the two dates wins only when both exist; otherwise fixDate is used, so
			// a manual sync date on its own still leaves latestDate null. For example, a fix taken
			// an hour before a manual sync makes latestDate the sync time.
			if(lastManualSyncDate != null && fixDate != null && lastManualSyncDate.after(fixDate))
				latestDate = this.lastManualSyncDate;
			else
				latestDate = this.fixDate;

			// Built with fixDate rather than latestDate, with the vehicle name as first name and
			// the empty last name set by KitPosition.
			this.vehiclePosition = new KitPosition(this.vehicleName,this.latitude,this.longitude,this.accuracy,fixDate);


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return vehicleName;
	}

	public void setName(String name) {
		this.vehicleName = name;
	}

	public int getVehicleStatus() {
		return vehicleStatus;
	}

	public void setVehicleStatus(int vehicleStatus) {
		this.vehicleStatus = vehicleStatus;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getLastManualSyncDate() {
		return lastManualSyncDate;
	}

	public void setLastManualSyncDate(Date lastManualSyncDate) {
		this.lastManualSyncDate = lastManualSyncDate;
	}

	public Date getFixDate() {
		return fixDate;
	}

	public void setFixDate(Date fixDate) {
		this.fixDate = fixDate;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearing() {
		return bearing;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public int getVehicleSpeed() {
		return vehicleSpeed;
	}

	public void setVehicleSpeed(int vehicleSpeed) {
		this.vehicleSpeed = vehicleSpeed;
	}
	public String getVehicleId() {
		return vehicleId;
	}
	public Boolean getIsGeoFenceActive() {
		return isGeoFenceActive;
	}
	public Boolean getIsSpeedLimited() {
		return isSpeedLimited;
	}
	public Boolean getIsOwner() {
		return isOwner;
	}
	public Boolean getIsCompanyVehicle() {
		return isCompanyVehicle;
	}
	public int getVehicleSpeedLimit() {
		return vehicleSpeedLimit;
	}

	/**
	 * speedLimit is unboxed into an int, so it must not be null.
	 */
	public void setVehicleSpeedLimit(Integer speedLimit) {
		this.vehicleSpeedLimit = speedLimit;
	}


	public KitPosition getVehiclePosition() {
		return vehiclePosition;
	}

	/**
	 * Only a French default locale selects the French address; every other language gets the
	 * English one.
	 */
	public String getFormattedAddress(Context ctx) {
		String language = Locale.getDefault().getLanguage();
		if(language.equals("fr") || language.equals("FR"))
			return getFormattedAddressFr(ctx);
		else
			return getFormattedAddressEn(ctx);
	}

	/**
	 * An empty or "null" value triggers one geocoder lookup. Its result, even the unknown-location
	 * text, replaces the field, so later calls return it without a new lookup.
	 */
	public String getFormattedAddressFr(Context ctx) {
		if(this.formattedAddressFr.equals("") || this.formattedAddressFr.equals("null"))
			this.formattedAddressFr = getKitAddressWithGeocoder(ctx);
		return this.formattedAddressFr;
	}

	public String getFormattedAddressEn(Context ctx) {
		if(this.formattedAddressEn.equals("") || this.formattedAddressEn.equals("null"))
			this.formattedAddressEn = getKitAddressWithGeocoder(ctx);
		return this.formattedAddressEn;
	}

	/**
	 * Returns the unknown-location text unless both coordinates are nonzero; otherwise it asks for
	 * one address and uses that address's first line. getFromLocation runs synchronously, so it
	 * blocks the calling thread. An empty result or any exception keeps the fallback text, and the
	 * exception is printed.
	 */
	public String getKitAddressWithGeocoder(Context ctx){
		String address = ctx.getResources().getString(R.string.location_unknown);
		if (latitude != 0 && longitude != 0){
			try {
				Geocoder geocoder = new Geocoder(ctx);
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude,1);
				if(addresses.size()>0)
					address = addresses.get(0).getAddressLine(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return address;
	}

}
