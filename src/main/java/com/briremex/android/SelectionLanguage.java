/*
 * Lets the user pick one of three languages (Italian, English, Spanish) from a list and returns
 * the chosen code to the caller. onCreate builds one map per language with the keys "code", "icon"
 * and "description", and the inner LanguageAdapter draws each map as a row with a flag and a
 * translated label. A tap reads the code at that position, returns it as the "languageCode" extra
 * with RESULT_OK and closes the screen with a fade.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionLanguage extends Activity {
	private ListView mLanguageList;
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.screen_selection_language);
        
		// This must be set before the LanguageAdapter is built, because the adapter's field
		// initializer fetches its inflater through mContext.
		mContext = this;
		
		// Attiva i servizi di traduzione
		mLanguageUtils = new LanguageUtils(mContext, SelectionLanguage.class, SettingsUtils.loadLanguage());
		
		// Carica la lista delle lingue disponibili
		ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
		
		// The order of the adds fixes each row's position, so position 0 is "it", 1 is "en" and 2
		// is "es". The adapter reads these keys back by name, so they must match the lookups in
		// getView and getLanguageCode.
		HashMap<String, Object> mItalianLanguage = new HashMap<String, Object>();
		mItalianLanguage.put("code", "it");
		mItalianLanguage.put("icon", R.drawable.icon_italian);
		mItalianLanguage.put("description", mLanguageUtils.loadTraduction(1));
		mData.add(mItalianLanguage);
		
		HashMap<String, Object> mEnglishLanguage = new HashMap<String, Object>();
		mEnglishLanguage.put("code", "en");
		mEnglishLanguage.put("icon", R.drawable.icon_english);
		mEnglishLanguage.put("description", mLanguageUtils.loadTraduction(2));
		mData.add(mEnglishLanguage);
		
		HashMap<String, Object> mSpanishLanguage = new HashMap<String, Object>();
		mSpanishLanguage.put("code", "es");
		mSpanishLanguage.put("icon", R.drawable.icon_spanish);
		mSpanishLanguage.put("description", mLanguageUtils.loadTraduction(3));
		mData.add(mSpanishLanguage);
		
		mLanguageList = (ListView)findViewById(R.selectionLanguage.list);
		LanguageAdapter mAdapter = new LanguageAdapter(mData);
		mLanguageList.setAdapter(mAdapter);
		mLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id) {
				// The list position is the index into mData, so tapping the second row returns
				// "en".
				LanguageAdapter mAdapter = (LanguageAdapter)mLanguageList.getAdapter();
				Intent mIntent = new Intent();
				mIntent.putExtra("languageCode", mAdapter.getLanguageCode(position));
		        setResult(RESULT_OK, mIntent);
		        
		        // The transition override is called right after finish so the fade applies to this
		        // screen closing.
		        finish();
		        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
			}}
		);
	}
	
	private class LanguageAdapter extends BaseAdapter {
	    // Valori recuperati dalla view
	    public ArrayList<HashMap<String, Object>> mDataMap;
	    private int mRowLayout = R.layout.list_selection_language;
	    /**
	     * This initializer runs when the adapter is constructed, so mContext must already be
	     * non-null at that point.
	     */
	    private LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    public LanguageAdapter(ArrayList<HashMap<String, Object>> dataMap) {
	    	mDataMap = dataMap;
	    }
	   
	    public int getCount() {
	        return mDataMap.size();
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public Map getItem(int position) {
	        return mDataMap.get(position);
	    }
	    
	    /**
	     * The cast holds because every "code" value put in onCreate is a String.
	     */
	    public String getLanguageCode(int position) {
	        return (String)mDataMap.get(position).get("code");
	    }
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View mView = convertView;
	        
	        // A recycled row is reused as it is. This leaves no stale data, because the lines
	        // below reset both the icon and the description for every row.
	        if(convertView == null) {
	            // Inizializzione del layout
	        	mView = mLayoutInflater.inflate(mRowLayout, null);
	        }
	        
	        // Recupera la mappa di valori per la posizione in cui si trova
	        Map mMap = mDataMap.get(position);
	        
	        // Bandierina
	        ImageView mIcon = (ImageView)mView.findViewById(R.listSelectionLanguage.icon);
	        // The resource id was autoboxed by put, so it is unboxed from Integer here. It is set
	        // as the background, not the image.
	        mIcon.setBackgroundResource((Integer)mMap.get("icon"));
	        
	        // Descrizione
	        TextView mDescription = (TextView)mView.findViewById(R.listSelectionLanguage.description);
	        mDescription.setText((String)mMap.get("description"));
	        
	        return mView;
	    }
	}
}
