/*
 * Base for the app's screens: it fixes portrait orientation, colors the status bar and installs a
 * centered custom action-bar title. Each subclass sets mRoot to the container used by navigateTo
 * and by its own default fragment. Each resume makes this the application's current activity,
 * listens for "GpsIrisNotification" broadcasts to show a clickable banner and starts the alert
 * state checks; each pause removes the receiver and stops the checks. A lock flag in shared
 * preferences, set false on pause and true on stop, lets onResume tell a return from the
 * background apart from a move between screens. Back handling pops fragments first, then finishes
 * the activity except on the two kit-list screens.
 */
package ca.vallania.gpsiris.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import ca.vallania.gpsiris.GpsIrisApplication;
import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.fcm.NotificationHelper;
import ca.vallania.gpsiris.services.utils.AlertHelper;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;

public class GpsIrisActivity extends Activity {

    /**
     * Fragment container set by each subclass in its own onCreate; getRoot() returns null until
     * then.
     */
    ViewGroup mRoot;
    ActionBar actionBar;
    TextView actionBarTitle;
    ImageView actionBarTitleImage;
    public View decorView;

    public ViewGroup getRoot() {
        return mRoot;
    }

    public GpsIrisService getGpsIrisService() {
        return getGpsIrisApplication().getGpsIrisService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Window window = getWindow();
        // Kept for hideTaskBar, which sets system UI flags on it.
        decorView = getWindow().getDecorView();

		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// finally change the color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor exists only from Lollipop on, hence the version check.
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        setupActionBar();
        // The up arrow is shown on every screen by default; a subclass can call
        // toggleTopLeftBackButton(false) to hide it.
        toggleTopLeftBackButton(true);
    }

    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
        // prevent call menu button
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key, so no options menu opens.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}

	@Override
	public void onBackPressed() {
        backPressed();
	}

	public void toggleTopLeftBackButton(Boolean state)
	{
		getActionBar().setDisplayHomeAsUpEnabled(state);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow takes the same path as the hardware back key.
                backPressed();
                break;
        }

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters: a fragment pushed by navigateTo is popped first. Only with an empty back
	 * stack does the class decide, and the two kit-list screens stay open instead of finishing.
	 */
	public void backPressed()
	{

        if(getFragmentManager().getBackStackEntryCount() > 0) {
			
			getFragmentManager().popBackStack();
		} else if(this instanceof KitListAndAccountActivity) {
			return;
        } else if(this instanceof KitListActivity) {
			return;
		} else {
			finish();
		}
	}

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        // actionBarTitle exists only after setupActionBar has run in onCreate.
        actionBarTitle.setText(title);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        getGpsIrisApplication().setCurrentActivity(this);
        registerReceiver(notificationReceiver, new IntentFilter("GpsIrisNotification"));

        // The terms-of-use screen is skipped, so no alert checks run over it.
        if(!(this instanceof TermOfUseAcceptanceActivity)) {
            AlertHelper alertHelper = AlertHelper.getInstance(this);
            // True only when the last recorded event was onStop. Moving from A to B runs A.onPause
            // (false), then B.onResume (reads false), then A.onStop (true). Returning from the
            // background resumes after that stop and reads true, so dismissed alerts are reset
            // only then.
            if(checkLockStatus()) {
                alertHelper.clearDismissStatus();
            }
            alertHelper.startCheckStateProcess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(notificationReceiver);
        AlertHelper.getInstance(this).stopCheckStateProcess();
        setLockStatus(false);
    }

    protected void onStop() {
        super.onStop();
        setLockStatus(true);
    }

    public GpsIrisApplication getGpsIrisApplication()
    {
        return ((GpsIrisApplication) getApplication());
    }

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each banner keeps its own intent on its own wrapper.
            NotificationHelper.showNotificationBanner(getActivity(), intent, new OnClickWrapper("OnClickBanner", onClickBannerListener));
            // Sets the result code for the sender when the broadcast is ordered.
            setResultCode(Activity.RESULT_OK);
        }
    };

    /**
     * Replaces the container's fragment with a fade and records the change under tag, so
     * backPressed pops back to the previous fragment.
     */
    public void navigateTo(Fragment fragment, String tag)
    {
        getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(getRoot().getId(), fragment)
                .addToBackStack(tag)
                .commit();
    }

    private void setLockStatus(Boolean locked)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("ApplicationStatus", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("IsLocked", locked);
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        editor.apply();
    }

    private Boolean checkLockStatus()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("ApplicationStatus", MODE_PRIVATE);
        return sharedPreferences.getBoolean("IsLocked", false);
    }

    public void setupActionBar()
    {
        actionBar = getActionBar();

        // Wrap-content width with center gravity keeps the custom title centered in the bar.
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        final View view = getLayoutInflater().inflate(R.layout.action_bar_centered_title, null);
        actionBarTitle = (TextView) view.findViewById(R.id.actionbar_textview);
        actionBarTitleImage = (ImageView) view.findViewById(R.id.actionbar_title_image);
        actionBar.setCustomView(view, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden, so only the custom view shows text, and setTitle writes
        // into that view.
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void hideActionBar()
    {
        getActionBar().hide();
    }

    public void showActionBar()
    {
        getActionBar().show();
    }

    /**
     * true shows the title image in place of the text and false the reverse; exactly one of the
     * two is visible.
     */
    public void showHideActionBarTitle(Boolean showImage)
    {
        if(showImage) {
            actionBarTitle.setVisibility(View.GONE);
            actionBarTitleImage.setVisibility(View.VISIBLE);
        } else {
            actionBarTitle.setVisibility(View.VISIBLE);
            actionBarTitleImage.setVisibility(View.GONE);
        }
    }

    public void hideTaskBar()
    {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard()
    {
        View view = this.getCurrentFocus();
        // With no focused view there is nothing to attach the keyboard to, so the call is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    SuperToast.OnClickListener onClickBannerListener = new SuperToast.OnClickListener() {
        @Override
        public void onClick(View view, Parcelable intentParcelable) {
            // The banner hands back the broadcast intent it was built with; its VehicleId extra
            // names the kit to open.
            final Intent intent = (Intent)intentParcelable;
            final String vehicleId = intent.getStringExtra("VehicleId");

            Intent kitListIntent = new Intent(getApplicationContext(), KitListActivity.class);
            kitListIntent.setAction(Intent.ACTION_MAIN);
            // CLEAR_TOP brings back an existing KitListActivity and drops the activities above it,
            // rather than stacking another copy.
            kitListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Stored on the application rather than as an intent extra; this is the same field
            // KitListActivity fills from its KitId extra.
            getGpsIrisApplication().kitIdToOpen = vehicleId;

            startActivity(kitListIntent);
        }
    };

    /**
     * Lets the anonymous receiver reach the activity, since this inside the receiver means the
     * receiver itself.
     */
    public Activity getActivity() {
        return this;
    }

}
