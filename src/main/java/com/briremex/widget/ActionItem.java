package com.briremex.widget;

import android.graphics.drawable.Drawable;

/**
 * Voce di un menu <code>QuickAction</code>: identificativo, titolo e icona facoltativa
 */
public class ActionItem
{
	private final String TAG = "SD " + ActionItem.class.getSimpleName();

	/**
	 * Identificativo passato al listener quando la voce viene premuta
	 */
	private int mActionId;

	/**
	 * Testo della voce (null o vuoto: nessun testo)
	 */
	private String mTitle;

	/**
	 * Icona della voce (null: nessuna icona)
	 */
	private Drawable mIcon;

	public ActionItem(int pActionId, String pTitle)
	{
		this(pActionId, pTitle, null);
	}

	public ActionItem(int pActionId, String pTitle, Drawable pIcon)
	{
		mActionId = pActionId;
		mTitle = pTitle;
		mIcon = pIcon;
	}

	public int getActionId()
	{
		return mActionId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}
}
