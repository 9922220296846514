/*
 * List counterpart of GpsIrisFragment: it exposes the hosting GpsIrisActivity and its service, and
 * applies a stored title to the activity on resume.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.ListFragment;
import android.os.Bundle;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

public class GpsIrisListFragment extends ListFragment {

	private String mActivityTitle;

	/**
	 * Only stores the title; unlike GpsIrisFragment, it takes effect at the next onResume.
	 */
	public void setActivityTitle(String title) {
		mActivityTitle = title;
	}

	public GpsIrisService getGpsIrisService() {
		return getGpsIrisActivity().getGpsIrisService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Same rule as GpsIrisFragment.updateActionBarTitle: a non-empty title is set with
		// showHideActionBarTitle(false), otherwise showHideActionBarTitle(true) is called.
		if (mActivityTitle != null && mActivityTitle.length() > 0) {
			getGpsIrisActivity().setTitle(mActivityTitle);
			getGpsIrisActivity().showHideActionBarTitle(false);
		} else {
			getGpsIrisActivity().showHideActionBarTitle(true);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public GpsIrisActivity getGpsIrisActivity() {
		return (GpsIrisActivity) getActivity();
	}
}
