/*
 * Base fragment that gives subclasses typed access to the hosting GpsIrisActivity and its service.
 * It holds a title that is pushed to the activity at once and again on every resume. It also
 * offers helpers for dp/pixel conversion and underlined button text. Callers must be attached to a
 * GpsIrisActivity, since the accessors cast getActivity().
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

public class GpsIrisFragment extends Fragment {

	private String mActivityTitle;

	/**
	 * Needs an attached activity, because the title is applied immediately.
	 */
	public void setActivityTitle(String title) {
		mActivityTitle = title;
		updateActionBarTitle();
	}

	public GpsIrisService getGpsIrisService() {
		return getGpsIrisActivity().getGpsIrisService();
	}

	/**
	 * Uses the system display density and truncates: at density 1.5, 3 dp gives 4.5 and returns 4.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Inverse of dpToPx with the same truncation: at density 2.0, 5 px gives 2.5 and returns 2.
	 */
	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBarTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public GpsIrisActivity getGpsIrisActivity() {
		return (GpsIrisActivity) getActivity();
	}

	public void setButtonTextUnderline(Button button) {
		// ORs in the underline flag so the button's existing paint flags are kept.
		button.setPaintFlags(button.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
	}

	public void updateActionBarTitle() {
		// A non-empty title is set on the activity with showHideActionBarTitle(false); a null or
		// empty title only calls showHideActionBarTitle(true).
		if (mActivityTitle != null && mActivityTitle.length() > 0) {
			getGpsIrisActivity().setTitle(mActivityTitle);
			getGpsIrisActivity().showHideActionBarTitle(false);
			} else {
			getGpsIrisActivity().showHideActionBarTitle(true);
		}
	}
}
