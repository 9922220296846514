/*
 * Describes a target report for a kit: a TargetType plus the position it was seen at, its accuracy
 * and a position date string. queryString writes these as one JSON object and sends the enum as
 * its integer code rather than its name.
 */
package ca.vallania.gpsiris.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTargetTypeRequestQuery implements IQuery
{
	/**
	 * Each constant carries the integer sent as TargetType; Lost, for example, goes out as 2.
	 */
	public enum TargetType
	{
		None(0), Stolen(1), Lost(2), Found(3), Proximity(4);
		private int value;

		private TargetType(int value)
		{
			this.value = value;
		}
	}

	private String kitId;
	/**
	 * Must be set before queryString, which reads targetType.value and throws NullPointerException
	 * when it is null.
	 */
	private TargetType targetType;
	/**
	 * Boxed but exposed as double, so calling getLatitude or getLongitude before the matching
	 * setter unboxes null and throws.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * A primitive, so it is sent as 0 if never set.
	 */
	private int accuracy;
	private String positionDate;

	public String getKitId()
	{
		return this.kitId;
	}

	public void setKitId(String _kitId)
	{
		this.kitId = _kitId;
	}

	public TargetType getTargetType()
	{
		return targetType;
	}

	public void setTargetType(TargetType _targetType)
	{
		this.targetType = _targetType;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double _latitude)
	{
		this.latitude = _latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double _longitude)
	{
		this.longitude = _longitude;
	}

	public int getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(int _accuracy)
	{
		this.accuracy = _accuracy;
	}

	public String getPositionDate()
	{
		return positionDate;
	}

	public void setPositionDate(String _posDate)
	{
		this.positionDate = _posDate;
	}

	@Override
	public String queryString()
	{
		JSONObject localJsonObj = new JSONObject();
		try
		{
			localJsonObj.put("KitId", kitId);
			localJsonObj.put("TargetType", targetType.value);
			// A null latitude or longitude is omitted. A NaN or infinite value makes put throw,
			// and the object is then returned without that key or any later ones.
			localJsonObj.put("Latitude", latitude);
			localJsonObj.put("Longitude", longitude);
			localJsonObj.put("Accuracy", accuracy);
			localJsonObj.put("PositionDate", positionDate);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return localJsonObj.toString();
	}
}
