/*
 * Builds one tappable title per page of a ViewPager's adapter and highlights the current page's
 * title. setViewPager has to run first: it needs an adapter, makes this object the pager's page
 * listener, reads the current page and builds the titles through notifyDataSetChanged.
 * setCurrentItem throws until a pager is bound. Page changes arrive in onPageSelected, which
 * updates mCurrentPage, restyles the titles and then forwards the event to mListener; the other
 * two callbacks are only forwarded. Tapping a title calls setCurrentItem with that title's index.
 */
package com.briremex.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briremex.android.R;

/**
 * Indicatore delle pagine di un ViewPager: una riga con i titoli delle pagine
 * (PagerAdapter.getPageTitle). Il titolo corrente è in grassetto, azzurro e selezionato;
 * toccando un titolo il ViewPager passa a quella pagina.
 */
public class TitlePageIndicator extends LinearLayout implements PageIndicator
{
	private final String TAG = "SD " + TitlePageIndicator.class.getSimpleName();

	private ViewPager mViewPager;
	/**
	 * Gets all three page callbacks after the indicator has handled them, because the pager's own
	 * listener slot holds this object.
	 */
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Index of the highlighted child; children are added in adapter order, so child i belongs to
	 * page i.
	 */
	private int mCurrentPage = 0;

	public TitlePageIndicator(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public void setViewPager(ViewPager pView)
	{
		if(pView.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = pView;
		// Takes the pager's single listener slot, so outside code must register through
		// setOnPageChangeListener here instead.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager pView, int pInitialPosition)
	{
		setViewPager(pView);
		setCurrentItem(pInitialPosition);
	}

	@Override
	public void setCurrentItem(int pItem)
	{
		if(mViewPager == null)
		{
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(pItem);
		// Il ViewPager non notifica la pagina se è già quella corrente
		mCurrentPage = mViewPager.getCurrentItem();
		updateTitles();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pListener)
	{
		mListener = pListener;
	}

	/**
	 * Ricrea i titoli dall'adattatore del ViewPager
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// Old titles are removed first, so repeated calls never duplicate them; with no pager
		// bound the row stays empty.
		removeAllViews();
		if(mViewPager == null)
		{
			return;
		}
		PagerAdapter mAdapter = mViewPager.getAdapter();
		// 8 dp in pixels for the current screen: at density 2.0 this gives 16 px.
		int mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		for(int i = 0; i < mAdapter.getCount(); i++)
		{
			final int mPosition = i;
			CharSequence mTitle = mAdapter.getPageTitle(i);

			TextView mTitleView = new TextView(getContext());
			mTitleView.setText(mTitle != null ? mTitle : "");
			mTitleView.setGravity(Gravity.CENTER);
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			mTitleView.setSingleLine(true);
			mTitleView.setPadding(mPadding, mPadding, mPadding, mPadding);
			mTitleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setCurrentItem(mPosition);
				}
			});
			// Width 0 with weight 1 splits the row evenly, so with three pages each title gets a
			// third.
			addView(mTitleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		// Keeps the index valid after the adapter shrinks: current 4 with 3 pages becomes 2; with
		// no pages it becomes 0 and no child is highlighted.
		if(mCurrentPage >= mAdapter.getCount())
		{
			mCurrentPage = Math.max(mAdapter.getCount() - 1, 0);
		}
		updateTitles();
	}

	@Override
	public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels)
	{
		if(mListener != null)
		{
			mListener.onPageScrolled(pPosition, pPositionOffset, pPositionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int pPosition)
	{
		mCurrentPage = pPosition;
		updateTitles();
		if(mListener != null)
		{
			mListener.onPageSelected(pPosition);
		}
	}

	@Override
	public void onPageScrollStateChanged(int pState)
	{
		if(mListener != null)
		{
			mListener.onPageScrollStateChanged(pState);
		}
	}

	/**
	 * Evidenzia il titolo della pagina corrente
	 */
	private void updateTitles()
	{
		int mSelectedColor = getResources().getColor(R.color.AppAzure);
		int mNormalColor = getResources().getColor(R.color.AppGreyDescription);

		for(int i = 0; i < getChildCount(); i++)
		{
			TextView mTitleView = (TextView) getChildAt(i);
			// Only the child whose index equals mCurrentPage is selected, bold and azure; every
			// other child is reset to normal.
			boolean mIsCurrent = (i == mCurrentPage);
			mTitleView.setSelected(mIsCurrent);
			mTitleView.setTypeface(null, mIsCurrent ? Typeface.BOLD : Typeface.NORMAL);
			mTitleView.setTextColor(mIsCurrent ? mSelectedColor : mNormalColor);
		}
	}
}
