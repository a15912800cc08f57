/*
 * Keeps an ordered list of view states, with helpers that store a new state only when its
 * coordinates differ from the last stored one, so consecutive duplicates are not kept.
 */
package com.jalvibex.library.privacy;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class ViewStatesContainer {
    private final List<ViewState> mMainStates;

    ViewStatesContainer() {
        mMainStates = new ArrayList<>();
    }

    List<ViewState> getMainStates() {
        return mMainStates;
    }

    void addMainState(ViewState state) {
        mMainStates.add(state);
    }

    /**
     * Only the most recent state is compared, so a rectangle that returns to an earlier value
     * after a different one is added again; the result tells whether the state was stored.
     */
    boolean addMainStateDistinctFromPrevious(ViewState state) {
        if (mMainStates.size() == 0 || !mMainStates.get(mMainStates.size() - 1).Coordinates.equals(state.Coordinates)) {
            addMainState(state);
            return true;
        }
        return false;
    }

    boolean addMainStateDistinctFromPrevious(long timestamp, Rect coordinates, int orientation) {
        if (mMainStates.size() == 0 || !mMainStates.get(mMainStates.size() - 1).Coordinates.equals(coordinates)) {
            addMainState(new ViewState(timestamp, coordinates, orientation));
            return true;
        }
        return false;
    }

    void removeMainState(int index) {
        mMainStates.remove(index);
    }
}
