/*
 * Looks up translated text by building a string resource name from a language code, a class's
 * simple name and a numeric code, then resolving it by reflection on R.string. Each instance is
 * bound to one context, class and language, and any lookup failure yields an empty string.
 */
package com.briremex.helpers;

import android.content.Context;
import android.util.Log;

import com.briremex.android.R;

import java.lang.reflect.Field;

public class LanguageUtils {

    private final String TAG = ApplicationUtils.APP_TAG + " " + LanguageUtils.class.getSimpleName();

    private Context mContext;
    private String mClass;
    private String mLanguage;

    public LanguageUtils(Context context, @SuppressWarnings("rawtypes") Class className, String language) {
        mContext = context;
        mLanguage = language;
        mClass = className.getSimpleName();
    }

    /**
     * Ottiene il testo della traduzione
     * @param code
     */
    public String loadTraduction(int code) {
        Field mField;
        int mFieldRes;
        String mResult = "";

        try {
            // Resource name: <lingua>_<classe>_<codice>
            mField = R.string.class.getField(mLanguage + "_" + mClass + "_" + Integer.toString(code));
            // The field is static, so getInt ignores its argument; the int read is the string
            // resource id.
            mFieldRes = mField.getInt(R.string.class);
            mResult = mContext.getResources().getString(mFieldRes);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, error.getMessage());
        } catch (IllegalAccessException error) {
            Log.e(TAG, error.getMessage());
        } catch (IllegalArgumentException error) {
            Log.e(TAG, error.getMessage());
        }

        return mResult;
    }

}
