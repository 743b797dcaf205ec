/*
 * Turns a single tap on a RecyclerView row into an onItemClick call with that row's view and
 * adapter position. The GestureDetector built in the constructor only reports whether the current
 * event completes a single tap. onInterceptTouchEvent then maps that event's coordinates to the
 * child under the finger and to the child's adapter position.
 */
package es.velravik.ctaxi.Listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls OnItemClickListener with the row's view and adapter position when a row of the
 * RecyclerView gets a single tap. It never intercepts the touch stream, so scrolling is unchanged.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report true on the UP event that completes a
                // single tap, which is the only signal onInterceptTouchEvent acts on.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector sees every event (it needs the DOWN to recognise the tap on the UP)
        boolean tap = mGestureDetector.onTouchEvent(e);
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (tap && child != null && mListener != null) {
            int position = rv.getChildAdapterPosition(child);
            // Taps on a row that has no current adapter position, for example one being removed,
            // are dropped.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
            }
        }
        return false;
    }

    /**
     * RecyclerView calls this only after an intercept, and this class never intercepts, so it
     * stays empty.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
