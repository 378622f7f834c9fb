/*
 * Adapts a Cursor to a RecyclerView. The constructor and swapCursor keep one observer registered
 * on the current cursor, and that observer flips mDataValid and refreshes the list when the cursor
 * changes or is invalidated. Binding moves the cursor to the row and hands it to the subclass's
 * onBindViewHolder(VH, Cursor). changeCursor closes the replaced cursor; swapCursor leaves closing
 * to the caller.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. Rows are bound through onBindViewHolder(VH, Cursor) with the
 * cursor moved to the row; item ids come from the "_id" column.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected Cursor mCursor;
    /**
     * False when there is no cursor or the cursor was invalidated; getItemCount then reports 0
     * rows and binding throws.
     */
    protected boolean mDataValid;
    /**
     * Index of the "_id" column, or -1 when there is no cursor or no such column.
     */
    private int mRowIdColumn;
    private DataSetObserver mDataSetObserver;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        // Stable ids let RecyclerView match rows across notifyDataSetChanged by the ids from
        // getItemId.
        setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid cursor, no "_id" column, or the row can't be reached.
        if (mDataValid && mCursor != null && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return 0;
    }

    /** Changes the cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /** Changes the cursor and returns the old one without closing it. */
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the current cursor changes nothing, and returning null keeps changeCursor
        // from closing the cursor still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        // The old cursor is unhooked first, so its later changes no longer refresh this adapter.
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // A cursor that reports new data is usable again after an invalidation.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
