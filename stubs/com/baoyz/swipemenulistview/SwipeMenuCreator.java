// Replacement for the SwipeMenuListView library (not served here): builds the menu of one row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
