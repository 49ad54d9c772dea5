/*
 * Queues per-row extra values in insertion order and hands them back one at a time; once all are
 * read, getNextExtraResult returns null, and there is no rewind.
 */
package com.briremex.database;

import java.util.ArrayList;

public class ExtraResult {
    private int mCurrentRecord = 0;

    private ArrayList<Object> mExtraResults = new ArrayList<>();

    public Object getNextExtraResult() {
        Object mExtraResult = null;
        if(mCurrentRecord < mExtraResults.size()) {
            mExtraResult = mExtraResults.get(mCurrentRecord);
            mCurrentRecord++;
        }
        return mExtraResult;
    }

    public void setExtraResult(Object extraResult) {
        mExtraResults.add(extraResult);
    }
}
