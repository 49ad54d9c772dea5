/*
 * Shows the expiry dates for one category as an animated list, using the category ID taken from
 * the host activity's intent when the fragment attaches. Each onResume calls loadExpiryDates,
 * which steps through the database result, builds one HTML description per record and passes the
 * rows to ExpiryDateAdapter. The adapter first draws each row invisible. A delayed pass then
 * animates the on-screen rows with staggered start times and tells the adapter to stop hiding
 * rows. Context, views, category ID and language helper are all static, so onAttach and
 * onCreateView must run before loadExpiryDates.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoryFragmentExpiryDates extends Fragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = "SD " + CategoryFragmentExpiryDates.class.getSimpleName();
	private Bundle mCategoryParams;
	/**
	 * Static so that the static loader and adapter can reach it, and each attach replaces it with
	 * the newest activity.
	 */
	private static Context mContext;
	private static ListView mExpiryDateList;
	private static LinearLayout mEmptyLayout;
	/**
	 * Stays 0 when the intent has no "category" bundle or no "ID" key; being static, it also keeps
	 * the last category's value between instances.
	 */
	private static int mCategoryID = 0;
	private static LanguageUtils mLanguageUtils;
	/**
	 * Hex colour placed in font tags to highlight names and day counts in the descriptions.
	 */
	private static final String MARKED_TEXT = "#589fcf";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mContext = activity;
		mCategoryParams = activity.getIntent().getBundleExtra("category");
		if (mCategoryParams != null) {
			mCategoryID = mCategoryParams.getInt("ID", 0);
		}
		
		mLanguageUtils = new LanguageUtils(mContext, CategoryFragmentExpiryDates.class, SettingsUtils.loadLanguage());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container the fragment inflates no view, and the list and empty-layout
		// fields are not set.
		if (container == null) {
			return null;
		}

		View mView = inflater.inflate(R.layout.fragment_category_expiry_dates,container, false);
		
		mExpiryDateList = (ListView) mView.findViewById(R.fragmentCategoryExpiryDates.expiryDatesList);
		mEmptyLayout = (LinearLayout) mView.findViewById(R.fragmentCategoryExpiryDates.empty);
		
		// Update the empty message text by language.
		((TextView) mView.findViewById(R.fragmentCategoryExpiryDates.emptyMessage)).setText(mLanguageUtils.loadTraduction(8));
		
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading here rebuilds the list every time the fragment comes back to the foreground.
		loadExpiryDates();
	}
	
	public static void loadExpiryDates() { 
		DBExpiryDate mExpiryDateTable = new DBExpiryDate();
		DatabaseResult mExpiryDateResult = mExpiryDateTable.loadByCategoryID(mCategoryID);
		// There are three outcomes: EXISTS fills the list, NOTEXISTS shows the empty layout, and
		// any other result only shows a toast with a localized message.
		if (mExpiryDateResult.getResult() == DatabaseResult.Loading.EXISTS) {
			ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
			
			// The first record is read before nextResult is called, so a result with a single
			// record still makes one pass.
			do {
				DBExpiryDate.LoadByCategoryExtraResult mLoadByCategoryExtraResult = (DBExpiryDate.LoadByCategoryExtraResult) mExpiryDateTable.getExtraLoadResult().getNextExtraResult();
				int mDaysLeft = mLoadByCategoryExtraResult.getDaysLeft();
				String mDescription = "<font color='" + MARKED_TEXT + "'><b>" + mLoadByCategoryExtraResult.getFieldName() + "</b></font>";
				// For example, 3 days left gives the bold name, text 1, a bold 3, plural text 2,
				// then text 7 and the date; 1 day uses text 3 instead of text 2; 0 or fewer uses
				// text 4 and a bold text 5.
				if (mDaysLeft >= 1) {
					mDescription += " " + mLanguageUtils.loadTraduction(1) + " <font color='" + MARKED_TEXT + "'><b>" + mDaysLeft + "</b></font>" + (mDaysLeft > 1 ? " " + mLanguageUtils.loadTraduction(2) : " " + mLanguageUtils.loadTraduction(3));
					mDescription += ", " + mLanguageUtils.loadTraduction(7) + " " + mExpiryDateTable.getDate();
				} else {
					mDescription += " " + mLanguageUtils.loadTraduction(4) + " <font color='" + MARKED_TEXT + "'><b>" + mLanguageUtils.loadTraduction(5) + "</b></font>";
				}
				
				// A negative day count still gets a description, but the row is dropped; only
				// records with 0 or more days left are listed.
				if (mDaysLeft >= 0) {
					HashMap<String, Object> mHashMap = new HashMap<String, Object>();
					mHashMap.put("elementDescription", mLoadByCategoryExtraResult.getElementName());
					mHashMap.put("description", mDescription);
					mData.add(mHashMap);
				}
			} while(mExpiryDateTable.nextResult());
		
			final ExpiryDateAdapter mAdapter = new ExpiryDateAdapter(mData);
			mExpiryDateList.setAdapter(mAdapter);
			mExpiryDateList.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
			
			// animationRowList walks getChildCount, which has rows only after the list lays out,
			// and posting delays it until after this method returns.
			mExpiryDateList.postDelayed(new Runnable() {
				@Override
				public void run() {
					animationRowList();	// Start animation of rows.
				}
			}, 10);
			
			mAdapter.notifyDataSetChanged();
		} else if (mExpiryDateResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
			mExpiryDateList.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(6), Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void animationRowList() {
		// Only the children currently on screen are animated. Row i starts i × 90 ms late, so the
		// third row starts 180 ms after the first.
		for(int i = 0; i < mExpiryDateList.getChildCount(); i++) {
			View mRow = mExpiryDateList.getChildAt(i);
			mRow.setVisibility(View.VISIBLE);
			Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_row_with_alpha_right_to_left);
			mAnimation.setStartOffset(i * 90);	// Staggered start per row.
			mAnimation.reset();
			mRow.clearAnimation();
			mRow.startAnimation(mAnimation);
			
			// Once the last visible row is scheduled, all flags are cleared, so rows scrolled into
			// view later are drawn visible at once.
			if (i == mExpiryDateList.getChildCount() - 1) {	// Last row in row list start animation.
				((ExpiryDateAdapter) mExpiryDateList.getAdapter()).showRestRow();
			}
		}
	}
	
	private static class ExpiryDateAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private int mRowLayout = R.layout.list_expiry_date;
		public ArrayList<HashMap<String, Object>> mDataMap;
		/**
		 * Holds one flag per row, all true at first; a true flag makes getView draw that row
		 * invisible so the animation can reveal it.
		 */
		private boolean[] mFirstView;
		
		class ViewHolder {
			TextView ElementDescription;
			TextView Description;
		}
		
		public ExpiryDateAdapter(ArrayList<HashMap<String, Object>> dataMap) {
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDataMap = dataMap;
			
			mFirstView = new boolean[dataMap.size()];
			for(int i = 0; i < mFirstView.length; i++) {
				mFirstView[i] = true;
			}
		}

		@Override
		public int getCount() {
			return mDataMap.size();
		}

		@Override
		public Map getItem(int position) {
			return mDataMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void showRestRow() {
			for(int i = 0; i < mFirstView.length; i++) {
				mFirstView[i] = false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mRowLayout, null);
				holder = new ViewHolder();
				holder.ElementDescription = (TextView) convertView.findViewById(R.listExpiryDate.elementDescription);
				holder.Description = (TextView) convertView.findViewById(R.listExpiryDate.description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Setting all values in listview
			Map mMap = mDataMap.get(position);
			holder.ElementDescription.setText((String) mMap.get("elementDescription"));
			holder.Description.setText(Html.fromHtml((String) mMap.get("description")));
			if (mFirstView[position]) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
			// Clearing the flag after the first bind hides a row only the first time it is shown.
			mFirstView[position] = false;

			return convertView;
		}
	}
}
