package com.briremex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.FragmentAdapter;
import com.briremex.widget.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

/**
 * Shows one category: its title plus two swipeable pages, elements and expiry dates. The category
 * is read from the "ID" key of the "category" bundle extra.
 */
public class CategoryDetail extends FragmentActivity {
	private final String TAG = "SD " + CategoryDetail.class.getSimpleName();
	/*
	 * Costanti
	 */
	// Codici per le attività
	private final int SBLOCK = 1;
	// Variabili globali
	public static int EXIT_REQUESTED = 0;
	/*
	 * Oggetti
	 */
	private Context mContext;
	private LanguageUtils mLanguageUtils;

	/**
	 * Inizializza l'attività
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_category_detail);

		mContext = this;
		mLanguageUtils = new LanguageUtils(mContext, CategoryDetail.class, SettingsUtils.loadLanguage());

		/*
		 * Parametri passati all'attività per la visualizzazione della categoria
		 */
		String mTitleText = "";

		// Recupero i paramentri inviati
		Bundle mCategoryParams = getIntent().getBundleExtra("category");
		// With no bundle, or when the category fails to load, the title stays empty and the pages
		// still open.
		if(mCategoryParams != null) {
			// Recupero l'ID della categoria
			int mCategoryID = mCategoryParams.getInt("ID", 0);

			// Ricavo dalla tabella il titolo
			DBCategory mCategoryTable = new DBCategory();
			if(mCategoryTable.LoadByID(mCategoryID).getResult() == DatabaseResult.Loading.EXISTS) {
				mTitleText = mCategoryTable.getTitle();
			}
		}
		// Assegno il titolo
		final TextView mTitle = (TextView) findViewById(R.categoryDetail.title);
		mTitle.setText(mTitleText);

		/*
		 * Oggetti per la finestra
		 */

		// Lista Fragment attivi
		List<Fragment> mFragmentsList = new Vector<Fragment>();
		// Indico tutte le cartelle da inserire
		mFragmentsList.add(Fragment.instantiate(mContext, CategoryFragmentElements.class.getName()));
		mFragmentsList.add(Fragment.instantiate(mContext, CategoryFragmentExpiryDates.class.getName()));
		
		// Imposto i titoli
		String[] mFragmentsName = new String[] {
				mLanguageUtils.loadTraduction(1),
				mLanguageUtils.loadTraduction(2)
		};
		// Preparo l'oggetto 'Fragment'
		FragmentAdapter mPagerAdapter = new FragmentAdapter(
				getSupportFragmentManager(), mFragmentsList, mFragmentsName);

		/*
		 * Pager
		 */
		// Oggetto 'ViewPager'
		ViewPager mPager = (ViewPager) findViewById(R.categoryDetail.viewPager);
		// Imposto l'adattatore per le cartelle
		mPager.setAdapter(mPagerAdapter);

		/*
		 * Indicatore della pagina del ViewPager
		 */
		TitlePageIndicator mPageIndicator = (TitlePageIndicator) findViewById(R.categoryDetail.pageIndicator);
		// Indico il ViewPager
		mPageIndicator.setViewPager(mPager);
		// Predefinito di partenza
		mPageIndicator.setCurrentItem(0);
		
		/*
		 * Pulsante per chiudere la pagina corrente
		 */
		LinearLayout mPrevious = (LinearLayout) findViewById(R.categoryDetail.previous);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The exit check runs first, so a closing activity never opens the unlock screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * Controllo se l'utente ha richiesto di chiudere l'applicazione
		 */
		if(!checkExit()) {
			/*
			 * Vedo se l'applicazione deve essere bloccata automaticamente
			 */
			SettingsUtils.checkAutomaticBlock();
			/*
			 * Controllo se l'applicazione è bloccata
			 */
			checkBlock();
		}
	}

	/**
	 * Controllo se l'utente ha richiesto l'uscita
	 * 
	 * @return true se è stata richiesta l'uscita
	 */
	private boolean checkExit() {
		boolean mExit = false;
		// The flag clears itself and passes the request to Main, so the request travels back one
		// activity at a time until the app closes.
		if(EXIT_REQUESTED == 1) {
			// Resetto la richiesta
			EXIT_REQUESTED = 0;
			// Richiedo all'attuale attività principale di chiudersi
			Main.EXIT_REQUESTED = 1;
			// Debug dell'attività
			Log.d(TAG, "Richiesta uscita dall'applicazione");
			// Chiudo l'attuale attività
			finish();

			// Uscita dall'applicazione richiesta
			mExit = true;
		}
		return mExit;
	}

	/**
	 * Controllo se l'applicazione è bloccata
	 */
	private void checkBlock() {
		if(SettingsUtils.isBlocked()) {
			Intent mIntent = new Intent(mContext, SblockCombination.class);
			mIntent.putExtra("scope", "sblock");

			startActivityForResult(mIntent, SBLOCK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case SBLOCK:
			// Any result other than RESULT_OK, including backing out of the unlock screen, closes
			// this activity and asks Main to close too.
			if(resultCode == RESULT_OK) {
				Log.d(TAG, "Applicazione sbloccata");
			} else {
				Main.EXIT_REQUESTED = 1;
				finish();
			}
			break;
		}
	}

	/**
	 * The fade is set in finish(), so the back button, an exit request and a failed unlock all
	 * close with the same transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
