/*
 * Describes one reported position of a kit: who sent it, when, where, how precise it is, and
 * several status flags. It is built either in code from coordinates, where the date and an empty
 * last name are filled in, or from a server JSON object. The list adapters then read it to fill
 * rows. Some fields are public and also have getters and setters, so both ways of access change
 * the same value.
 */
package ca.vallania.gpsiris.services.models;

import ca.vallania.gpsiris.services.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KitPosition {

	private String firstName;
	private String lastName;
	private String kitActivityLogId;
	/**
	 * Starts as empty text rather than null, so a row can show it without a null check until a
	 * real address is stored.
	 */
	public String address = "";
	private Date date;
	private Double latitude;
	private Double longitude;
	private int accuracy;
	public Boolean isEnterRegion;
	public Integer authenticationLevel;
	public Boolean isHidden;
	public Boolean isKitUser;

	/**
	 * Stamps the position with the current time. The last name is set to empty text, so a "first
	 * last" format yields the first name followed by a trailing space.
	 */
	public KitPosition(String firstName, Double latitude, Double longitude, int accuracy){
		this.setFirstName(firstName);
		this.setLastName("");
		this.setDate(new Date());
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAccuracy(accuracy);
	}

	/**
	 * The date is stored exactly as given, so a null date stays null and callers of getDate must
	 * handle that.
	 */
	public KitPosition(String firstName, Double latitude, Double longitude, int accuracy, Date date){
		this.setFirstName(firstName);
		this.setLastName("");
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAccuracy(accuracy);
		this.setDate(date);
	}

	/**
	 * Fields are read in order, and the first missing required key stops the rest. For example,
	 * without LastName, the id, date and first name are kept, while the coordinates, accuracy and
	 * flags stay null or 0. Only AuthenticationLevel may be absent or null, in which case it stays
	 * null.
	 */
	public KitPosition(JSONObject jsonObject){
		try {
			this.kitActivityLogId = jsonObject.getString("KitActivityLogId");
			this.date = DateUtils.parseString(jsonObject.getString("Date"), true);
			this.firstName = jsonObject.getString("FirstName");
			this.lastName = jsonObject.getString("LastName");
			this.latitude = jsonObject.getDouble("Latitude");
			this.longitude = jsonObject.getDouble("Longitude");
			this.accuracy = jsonObject.getInt("Accuracy");
			this.isEnterRegion = jsonObject.getBoolean("IsEnterRegion");
			if(!jsonObject.isNull("AuthenticationLevel"))
				this.authenticationLevel = jsonObject.getInt("AuthenticationLevel");
			this.isHidden = jsonObject.getBoolean("IsHidden");
			this.isKitUser = jsonObject.getBoolean("IsKitUser");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public String getKitActivityLogId() {
		return kitActivityLogId;
	}

	public void setKitActivityLogId(String kitActivityLogId) {
		this.kitActivityLogId = kitActivityLogId;
	}

	public Boolean getEnterRegion() {
		return isEnterRegion;
	}

	public void setEnterRegion(Boolean enterRegion) {
		isEnterRegion = enterRegion;
	}

	public Integer getAuthenticationLevel() {
		return authenticationLevel;
	}

	public void setAuthenticationLevel(Integer authenticationLevel) {
		this.authenticationLevel = authenticationLevel;
	}

	public Boolean getHidden() {
		return isHidden;
	}

	public void setHidden(Boolean hidden) {
		isHidden = hidden;
	}

	public Boolean getKitUser() {
		return isKitUser;
	}

	public void setKitUser(Boolean kitUser) {
		isKitUser = kitUser;
	}
}
