/*
 * Declares a page indicator that also listens for ViewPager page changes. It is bound to a pager,
 * can select a page, can pass page changes on to another listener and can refresh when the data
 * changes.
 */
package com.briremex.widget;

import android.support.v4.view.ViewPager;

/**
 * Interfaccia per aggiungere un indicatore di pagine alle finestre
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    public void setViewPager(ViewPager pView);

    public void setViewPager(ViewPager pView, int pInitialPosition);

    public void setCurrentItem(int pItem);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pListener);

    public void notifyDataSetChanged();
}
