package ca.vallania.gpsiris.ui.activity;

/**
 * A home screen, which back never leaves (see GpsIrisActivity.backPressed).
 */
public class KitListAndAccountActivity extends GpsIrisActivity {
}
