/*
 * Shows the fields of one category in a list and returns the tapped field to the caller. onCreate
 * loads the rows for the "categoryID" extra into maps with the keys "ID" and "description". The
 * inner adapter renders each map as one text row and serves the values back by position when an
 * item is clicked.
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
import android.widget.ListView;
import android.widget.TextView;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategoryField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionField extends Activity {

	private Context mContext;
	private ListView mFieldList;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.screen_selection_field);

		mContext = this;
		
		
		// A missing extra yields -1, which is passed to the load unchanged.
		int mCategoryID = getIntent().getIntExtra("categoryID", -1);
		
		ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

		DBCategoryField mFieldTable = new DBCategoryField();
		DatabaseResult mResult = mFieldTable.loadByCategoryID(mCategoryID);
		if (mResult.getResult() == DatabaseResult.Loading.EXISTS) {
			// The do-while reads the current row before advancing, so the first row loaded by
			// loadByCategoryID is included. Any load result other than EXISTS leaves the list
			// empty.
			do {
				HashMap<String, Object> mHashMap = new HashMap<String, Object>();
				mHashMap.put("ID", mFieldTable.getID());
				mHashMap.put("description", mFieldTable.getDescription());
				
				mData.add(mHashMap);
			} while (mFieldTable.nextResult());
		}

		mFieldList = (ListView) findViewById(R.selectionField.list);

		FieldAdapter mAdapter = new FieldAdapter(mData);
		mFieldList.setAdapter(mAdapter);
		
		mFieldList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id) {
				FieldAdapter mAdapter = (FieldAdapter) mFieldList.getAdapter();
				Intent mIntent = new Intent();
				Bundle mParam = new Bundle();
				// The result is a single Bundle under "field" holding the ID and description of
				// the tapped row.
				mParam.putInt("ID", mAdapter.getFieldID(position));
				mParam.putString("description", mAdapter.getFieldDescription(position));
				mIntent.putExtra("field", mParam);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
				// Applied right after finish so the closing screen fades out.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
	}

	private class FieldAdapter extends BaseAdapter {
		private int mRowLayout = R.layout.list_selection_field;
		private LayoutInflater mLayoutInflater;
		public ArrayList<HashMap<String, Object>> mDataMap;

		public FieldAdapter(ArrayList<HashMap<String, Object>> dataMap) {
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDataMap = dataMap;
		}

		@Override
		public int getCount() {
			return mDataMap.size();
		}

		/**
		 * The row position serves as the item id, while the database ID is read separately through
		 * getFieldID.
		 */
		public long getItemId(int position) { 
			return position; 
		} 

		public Map getItem(int position) {
			return mDataMap.get(position);
		}

		public int getFieldID(int position) {
			// Unboxes the Integer stored under "ID" in onCreate.
			return (Integer) mDataMap.get(position).get("ID");
		}
		
		public String getFieldDescription(int position) {
			return (String) mDataMap.get(position).get("description");
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			// Reuses a recycled row view when the list offers one and inflates a new row only
			// otherwise. Either way, the description is set again for this position.
			if (convertView == null) {
				mView = mLayoutInflater.inflate(mRowLayout, null);
			}
			Map mMap = mDataMap.get(position);
			TextView mDescription = (TextView)mView.findViewById(R.listSelectionField.description);
			mDescription.setText((String) mMap.get("description"));

			return mView;
		}
	}
}
