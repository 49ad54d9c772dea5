package com.briremex.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Adattatore per ViewPager: una pagina per fragment, con il titolo nella stessa posizione
 */
public class FragmentAdapter extends FragmentPagerAdapter
{
	private final String TAG = "SD " + FragmentAdapter.class.getSimpleName();

	/**
	 * Pagine e titoli, nello stesso ordine
	 */
	private List<Fragment> mFragments;
	private String[] mNames;

	public FragmentAdapter(FragmentManager pFragmentManager, List<Fragment> pFragments, String[] pNames)
	{
		super(pFragmentManager);
		mFragments = pFragments;
		mNames = pNames;
	}

	@Override
	public Fragment getItem(int pPosition)
	{
		return mFragments.get(pPosition);
	}

	@Override
	public int getCount()
	{
		return mFragments.size();
	}

	/**
	 * Titolo della pagina; vuoto se manca il nome per quella posizione
	 */
	@Override
	public CharSequence getPageTitle(int pPosition)
	{
		if(mNames == null || pPosition < 0 || pPosition >= mNames.length)
		{
			return "";
		}
		return mNames[pPosition];
	}
}
