// Replacement for the SwipeMenuListView library (not served here): a ListView whose rows show,
// after a horizontal swipe, the menu that the SwipeMenuCreator builds for them. Tapping a menu
// item calls the OnMenuItemClickListener with (position, menu, index); the menu closes when that
// returns false.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private MenuAdapter menuAdapter;
    private int openPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        menuAdapter = new MenuAdapter(adapter);
        openPosition = INVALID_POSITION;
        super.setAdapter(menuAdapter);
    }

    /** The rows are read again from the adapter, whose items the app may have changed in place. */
    @Override
    public void invalidateViews() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
        super.invalidateViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Unlike the library, touching another row leaves an open menu open in this stub.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // The row never follows the finger here: its menu only opens or closes when the
                // finger lifts after a mostly horizontal swipe, while the library slides the row
                // during the drag.
                if (downPosition != INVALID_POSITION && Math.abs(dx) > 2 * slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    // A swipe to the left opens the row's menu, one to the right closes it.
                    setOpenPosition(dx < 0 ? downPosition : INVALID_POSITION);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void setOpenPosition(int position) {
        openPosition = position;
        menuAdapter.notifyDataSetChanged();
    }

    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        public int getCount() {
            return adapter.getCount();
        }

        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            while (row.getChildCount() > 1) {
                row.removeViewAt(1);
            }
            if (position == openPosition && menuCreator != null) {
                final SwipeMenu menu = new SwipeMenu(getItemViewType(position));
                menuCreator.create(menu);
                for (int i = 0; i < menu.items.size(); i++) {
                    // The buttons sit beside the content, which gives up width to them, whereas
                    // the library slides the content aside to reveal the menu.
                    row.addView(itemView(menu, i, position), new LinearLayout.LayoutParams(menu.items.get(i).width, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            return row;
        }

        private View itemView(final SwipeMenu menu, final int index, final int position) {
            SwipeMenuItem item = menu.items.get(index);
            TextView view = new TextView(getContext());
            view.setBackground(item.background);
            view.setText(item.title);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            view.setTextColor(item.titleColor);
            view.setGravity(android.view.Gravity.CENTER);
            view.setOnClickListener(v -> {
                if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                    setOpenPosition(INVALID_POSITION);
                }
            });
            return view;
        }
    }
}
