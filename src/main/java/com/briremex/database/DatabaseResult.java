/*
 * Pairs an outcome code with a message from a table operation. Loading, Saving and Deleting reuse
 * the values 1 and 2, so a code means something only next to the operation that produced it.
 */
package com.briremex.database;

public class DatabaseResult {

    public class Loading {
        public static final int EXISTS = 1;
        public static final int NOTEXISTS = 2;
        public static final int ERROR = 3;
    }

    public class Saving {
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
    }

    public class Deleting {
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
    }

    private int mResult = -1;
    private String mErrorMessage = "";

    public DatabaseResult(int result, String errorMessage) {
        mResult = result;
        mErrorMessage = errorMessage;
    }

    public int getResult() { return mResult; }

    public String getErrorMessage() {
        return mErrorMessage;
    }

}
