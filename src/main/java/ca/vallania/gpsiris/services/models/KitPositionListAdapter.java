/*
 * Shows kit positions as rows that give the address and how long ago the position was sent, on
 * alternating white and gray backgrounds. A row's time is set in red bold when the kit's status
 * says it should still be reporting but its last report is too old.
 */
package ca.vallania.gpsiris.services.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.utils.KitStatusHelper;

import java.util.List;

public class KitPositionListAdapter extends ArrayAdapter<KitPosition> {
	private LayoutInflater inflater;
	private int resourceId;
	private Context ctx;
	/**
	 * 3,900,000 ms is 65 minutes. The stopped case uses six times this value, which is 390
	 * minutes.
	 */
	private static final Long LAST_COMM_TIMEOUT_PERIOD = 3900000L; //IF NOTHING IS RECEIVED AFTER 1H05 PRINT RED TEXT
	
	public KitPositionListAdapter(Context context, int resourceId, List<KitPosition> positions){
		super(context, resourceId, positions);
		this.ctx = context;
		this.resourceId = resourceId;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent){
		View row;
		if (view!=null)
			row = view;
		else
			row = this.inflater.inflate(this.resourceId, parent, false);

		// Even positions get the gray color and odd positions get white, so row 0 is gray.
		int color =  (position % 2 == 1) ? Color.WHITE : parent.getResources().getColor(R.color.grayRow); 
		row.setBackgroundColor(color);

		KitPosition pos = getItem(position);
		TextView date = (TextView) row.findViewById(R.id.date_text);
		TextView fullname = (TextView) row.findViewById(R.id.full_name_text);
				
		// A recycled row may have been marked overdue, so it starts from the address line's look.
		date.setTextColor(fullname.getTextColors());
		date.setTypeface(fullname.getTypeface());

		if(pos!=null){
			KitStatusHelper.KitStatusCode code = KitStatusHelper.KitStatusCode.fromInt(pos.getAuthenticationLevel());
			long time = pos.getDate().getTime();
			// This is negative when the position's date lies in the future, and the branch below
			// shows that case as blank.
			long lastTransmissionTime = System.currentTimeMillis()-time;
			
			String address = pos.getAddress();
			
			fullname.setText(address);
			if(lastTransmissionTime < 0)
				date.setText("");
			else{
				// Anything under a minute shows the "now" text instead of a relative time; for
				// example, 45,000 ms divides to 45.
				if(lastTransmissionTime / 1000 < 60){
					date.setText(R.string.nsdate_timeago_now);	
				}
				else{
					// Android formats the date relative to now at minute resolution and switches
					// to an absolute date after a week; the first character is then upper-cased.
					StringBuilder dateString = new StringBuilder(String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), pos.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)));
					dateString.setCharAt(0, Character.toUpperCase(dateString.charAt(0)));
					date.setText(dateString.toString());
					
					// Because && binds tighter than ||, a moving, speeding or idle kit becomes
					// overdue after 65 minutes and a stopped kit after 390 minutes. For example, a
					// stopped kit that has been silent for 2 hours stays in normal text.
					if(
							//kit is moving but hasn't communicate for a long time
						(code == KitStatusHelper.KitStatusCode.MOVING || code == KitStatusHelper.KitStatusCode.SPEEDING || code == KitStatusHelper.KitStatusCode.IDLE)
							&& lastTransmissionTime > LAST_COMM_TIMEOUT_PERIOD 
							
							//kit is stopped but hasn't communicate for a much longer time
						|| (code == KitStatusHelper.KitStatusCode.STOPPED && lastTransmissionTime > LAST_COMM_TIMEOUT_PERIOD*6 )) 
					{
						date.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-CondensedBold.otf"));
						date.setTextColor(Color.RED);
					}
				}
			}
		} else {
			fullname.setText(R.string.location_unknown);
			date.setText("");	
		}

		return row;		
	}
}
