/*
 * Shows the drawables in ICONS as a grid and hands the tapped one back to the activity that
 * started this one. onCreate must set the layout and mContext before building IconAdapter, whose
 * inflater field reads mContext. The adapter draws ICONS[position] in each cell, so a grid
 * position is also an index into ICONS, and the click listener uses it for the result. Both exits,
 * back and pick, go through the overridden finish() and so get the same fade.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;

/**
 * Griglia delle icone di categoria. Un tocco chiude la finestra con RESULT_OK e l'extra int
 * "icon_resource" (ID della risorsa drawable); il pulsante indietro la chiude con RESULT_CANCELED.
 */
public class PickIcon extends Activity {

	private final String TAG = "SD " + PickIcon.class.getSimpleName();
	/**
	 * Set in onCreate before the adapter exists, because IconAdapter's field initializer calls
	 * getSystemService on it when the adapter is constructed.
	 */
	private Context mContext;
	private LanguageUtils mLanguageUtils;

	/**
	 * Icone disponibili, nell'ordine della griglia
	 */
	private static final int[] ICONS = {
		R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4, R.drawable.icon_5,
		R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9, R.drawable.icon_10,
		R.drawable.icon_11, R.drawable.icon_12, R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15,
		R.drawable.icon_16, R.drawable.icon_17, R.drawable.icon_18, R.drawable.icon_19, R.drawable.icon_20,
		R.drawable.icon_21, R.drawable.icon_22, R.drawable.icon_23, R.drawable.icon_24, R.drawable.icon_25,
		R.drawable.icon_26, R.drawable.icon_27, R.drawable.icon_28, R.drawable.icon_29, R.drawable.icon_30,
		R.drawable.icon_31, R.drawable.icon_32, R.drawable.icon_33, R.drawable.icon_34, R.drawable.icon_35,
		R.drawable.icon_36, R.drawable.icon_37, R.drawable.icon_38, R.drawable.icon_39, R.drawable.icon_40
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must come before every findViewById below, which would otherwise find nothing.
		setContentView(R.layout.screen_pick_icon);

		mContext = this;

		// Attiva i servizi di traduzione
		mLanguageUtils = new LanguageUtils(mContext, PickIcon.class, SettingsUtils.loadLanguage());

		((TextView) findViewById(R.actionbarPickIcon.title)).setText(mLanguageUtils.loadTraduction(1));

		// Indietro: nessuna icona scelta
		ImageView mPrevious = (ImageView) findViewById(R.actionbarPickIcon.previous);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish() so the caller receives it.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		GridView mGrid = (GridView) findViewById(R.pickIcon.grid);
		mGrid.setAdapter(new IconAdapter());
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Restituisce la risorsa dell'icona scelta
				Intent mIntent = new Intent();
				// The position indexes ICONS directly: tapping the third cell (position 2) returns
				// R.drawable.icon_3.
				mIntent.putExtra("icon_resource", ICONS[position]);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	/**
	 * Tutte le uscite usano la dissolvenza
	 */
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the fade replaces the default exit animation on both exit
		// paths.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Adattatore della griglia: una cella per icona
	 */
	private class IconAdapter extends BaseAdapter {
		/**
		 * Runs when the adapter is constructed in onCreate, after mContext has been assigned.
		 */
		private LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return ICONS.length;
		}

		/**
		 * ID della risorsa drawable
		 */
		public Object getItem(int position) {
			return ICONS[position];
		}

		public long getItemId(int position) {
			// The item id equals the position, so a click's id and position agree.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			// A recycled cell is reused and only a missing one is inflated; the image is set on
			// every call, so a reused cell never keeps the previous icon.
			if (mView == null) {
				mView = mLayoutInflater.inflate(R.layout.layout_pickicon_icon_gridcell, parent, false);
			}
			ImageView mIcon = (ImageView) mView.findViewById(R.layoutGridIcon.gridIconGridcell);
			mIcon.setImageResource(ICONS[position]);
			return mView;
		}
	}
}
