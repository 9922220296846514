/*
 * Lists a kit's position history, one row per KitPosition, showing its date, its time of day and
 * who reported it, on alternating white and gray backgrounds.
 */
package ca.vallania.gpsiris.services.models;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.vallania.gpsiris.R;

import java.util.List;

public class KitPositionListDetailAdapter extends ArrayAdapter<KitPosition> {
	private LayoutInflater inflater;
	private int resourceId;
	private Context ctx;
	private List<KitPosition> items;
	
	public KitPositionListDetailAdapter(Context context, int resourceId, List<KitPosition> positions){
		super(context, resourceId, positions);
		this.ctx = context;
		this.resourceId = resourceId;
		this.inflater = LayoutInflater.from(context);
		this.items = positions;
	}

	@Override
	public int getViewTypeCount() {
		
		return 2;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		View row;
		if (view!=null)
			row = view;
		else
			row = this.inflater.inflate(this.resourceId, parent, false);
		KitPosition pos = getItem(position);

		int color =  (position % 2 == 1) ? Color.WHITE : parent.getResources().getColor(R.color.grayRow); 
		row.setBackgroundColor(color);


		TextView date = (TextView) row.findViewById(android.R.id.text1);
		TextView time = (TextView) row.findViewById(android.R.id.text2);
		TextView fullname = (TextView) row.findViewById(R.id.full_name_text);

		// Android's DateFormat patterns put a four-digit year, month and day in one view, and a
		// 24-hour time with seconds in the other.
		date.setText(DateFormat.format("yyyy-MM-dd", pos.getDate()));
		time.setText(DateFormat.format("HH:mm:ss", pos.getDate()));

		// A first name equal to "Crowdsourcing" is replaced by a localized label; equals is called
		// on the first name, so it must not be null. Any other name is printed as first and last
		// name joined by a space, so a position with an empty last name shows its first name with
		// a trailing space.
		if (pos.getFirstName().equals("Crowdsourcing")) {
			fullname.setText(ctx.getText(R.string.KitDetailViewController_last_position_crowdsourcing));
		}
		else
		{
			fullname.setText(String.format("%s %s",pos.getFirstName(), pos.getLastName()));
		}

		return row;		
	}
}
