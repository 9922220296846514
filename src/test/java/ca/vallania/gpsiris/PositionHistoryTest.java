/*
 * Tests a kit's position history: paging through three seeded positions two to a page, the map
 * marker following the selected row, and deleting rows by swiping them open. swipeLeft sends a
 * touch down near the list's right edge and a touch up near its left edge 50 ms later, at the
 * row's vertical middle. delete uses that swipe and then taps the row's second child, the Delete
 * label. openHistory taps the history button, waits for the history list inside the kit fragment
 * root, then waits for all three positions to load.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.vallania.gpsiris.ui.activity.KitActivity;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;

public class PositionHistoryTest extends AppTest {
    private static void swipeLeft(ListView list, View row) {
        long now = SystemClock.uptimeMillis();
        // getTop is relative to the list, so this y is the row's middle in the list's own
        // coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // The down lands 10 px inside the right edge and the up lands at x 10, a leftward swipe of
        // almost the full width.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** Opens the history of the user's first kit and waits for its three seed positions. */
    private ListView openHistory(KitActivity kit) {
        kit.findViewById(R.id.view_position_history_button).performClick();
        await(() -> kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root) != null
                && kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root).getView().findViewById(R.id.list_positions_history) != null);
        ListView list = kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root).getView().findViewById(R.id.list_positions_history);
        // Three seed positions, two to a page: the list asks for the second page at its end.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Swipes the row open and taps its Delete. */
    private static void delete(ListView list, int row) {
        swipeLeft(list, list.getChildAt(row));
        // The row is rebuilt from the adapter with no convertView, and its second child must be
        // the Delete label; the click goes to that fresh view.
        TextView delete = (TextView) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1);
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
    }

    @Test
    public void historyPagesThroughPositionsTheMapFollowsTheSelectionAndASwipeDeletes() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        ListView list = openHistory(kit);
        Fragment history = kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root);
        // Row 0 comes from a named user, while row 1 is a crowdsourced position shown with the
        // crowdsourcing label instead of a name.
        assertEquals("Alice Martin", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.full_name_text)).getText().toString());
        assertEquals(kit.getString(R.string.KitDetailViewController_last_position_crowdsourcing),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.full_name_text)).getText().toString());

        // Selecting the third row moves the last marker on the history map to that position's
        // latitude.
        list.performItemClick(list.getChildAt(2), 2, 2);
        List<View> map = mapViews(history, R.id.map_history);
        assertEquals(45.5088, ((Marker) map.get(map.size() - 1).getTag()).getPosition().latitude, 1e-9);

        swipeLeft(list, list.getChildAt(0));
        // The swipe adds a second child to the first row, the Delete label.
        await(() -> ((ViewGroup) list.getChildAt(0)).getChildCount() == 2);
        TextView delete = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        assertEquals("Delete", delete.getText().toString());
        // The third item is kept so the test can check it is the only one left after rows 0 and 1
        // are deleted.
        Object last = list.getAdapter().getItem(2);
        delete.performClick();
        // A second row is deleted before the answer to the first arrives.
        delete(list, 1);
        await(() -> list.getAdapter().getCount() == 1);
        assertSame(last, list.getAdapter().getItem(0));
        // The server no longer lists P-3.
        assertFalse(server.positions.toString().contains("P-3"));
    }

    @Test
    public void aFailedDeleteAnsweredAfterLeavingTheHistoryIsDropped() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        ListView list = openHistory(kit);
        ((GpsIrisApplication) kit.getApplication()).setWebsiteToUse(1);
        server.stop();
        delete(list, 0);
        // The history fragment is popped before settle delivers the failure, and the list must
        // still hold all three rows.
        kit.getFragmentManager().popBackStackImmediate();
        settle();
        assertEquals(3, list.getAdapter().getCount());
    }
}
