/*
 * Checks the recent calls screen against the process-wide CallsTable singleton. Each test first
 * resets the table and adds calls with type codes 1, 2 and 3. It then builds the activity and
 * reads its list adapter, after driving the options menu and the "view by" dialog. The viewBy
 * helper clicks the menu item and then picks a row of the latest alert dialog, so it relies on
 * that dialog being the most recent one shown.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The recent calls screen over CallsTable: all calls, then the "view by" dialog's filters.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsActivityTest {

    /**
     * Menu item ids that the tests click through the activity's shadow. They must equal the ids
     * the activity gives its options menu items, or the clicks reach no item.
     */
    private static final int MENU_DELETE_ALL = 1050;
    private static final int MENU_VIEW_BY = 1055;

    private static void viewBy(RecentCallsActivity activity, int item) {
        shadowOf(activity).clickMenuItem(MENU_VIEW_BY);
        // Picks a row of whichever alert dialog was shown last, which here is the one the "view
        // by" menu item just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void filtersShowAllMissedOutgoingAndIncomingCalls() {
        // The table outlives a single test, so removeCalls(null, 0) runs before any call is added;
        // calls left by another test would otherwise change the counts asserted below.
        CallsTable.getInstance().removeCalls(null, 0);
        // Times are offsets from a fixed base: the in and out calls last 60000 ms, and the missed
        // call starts and ends at the same moment.
        long t = 1700000000000L;
        CallsTable.getInstance().addCall(new CallEntry("0501000001", t, t + 60000, 1, "In"));
        CallsTable.getInstance().addCall(new CallEntry("0501000002", t + 100000, t + 160000, 2, "Out"));
        CallsTable.getInstance().addCall(new CallEntry("0501000003", t + 200000, t + 200000, 3, "Missed"));

        RecentCallsActivity activity = Robolectric.buildActivity(RecentCallsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recentcalls_listview);
        assertEquals(3, list.getAdapter().getCount());

        // Dialog rows as the asserts pin them: row 1 keeps only the type 3 call, row 2 only type
        // 2, row 3 only type 1, and row 0 brings all three back.
        viewBy(activity, 1);
        assertOnly(list.getAdapter(), "0501000003");
        viewBy(activity, 2);
        assertOnly(list.getAdapter(), "0501000002");
        viewBy(activity, 3);
        assertOnly(list.getAdapter(), "0501000001");
        viewBy(activity, 0);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteAllInTheMissedFilterDeletesOnlyMissedCalls() {
        CallsTable.getInstance().removeCalls(null, 0);
        long t = 1700000000000L;
        CallsTable.getInstance().addCall(new CallEntry("0501000001", t, t + 60000, 1, "In"));
        CallsTable.getInstance().addCall(new CallEntry("0501000003", t + 200000, t + 200000, 3, "Missed"));

        RecentCallsActivity activity = Robolectric.buildActivity(RecentCallsActivity.class).setup().get();
        // Choosing the missed filter first scopes the delete-all menu action to missed calls, so
        // the incoming call must still be listed afterwards.
        activity.findViewById(R.id.recentcalls_missed_sort_button).performClick();
        shadowOf(activity).clickMenuItem(MENU_DELETE_ALL);
        assertOnly(((ListView) activity.findViewById(R.id.recentcalls_listview)).getAdapter(), "0501000001");
    }

    /**
     * Passes only when the adapter holds exactly one row and that row's CallEntry carries the
     * given number.
     */
    private static void assertOnly(ListAdapter adapter, String number) {
        assertEquals(1, adapter.getCount());
        assertEquals(number, ((CallEntry) adapter.getItem(0)).phoneNumber);
    }
}
