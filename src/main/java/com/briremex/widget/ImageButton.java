package com.briremex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.briremex.android.R;
import com.briremex.helpers.ENUDensities;

public class ImageButton extends Button
{
	/**
	 * Density code. It stays HDPI when the attribute is absent or the one-argument constructor is
	 * used.
	 */
	private int mDensity = ENUDensities.HDPI;

	public ImageButton(Context pContext) {
		super(pContext);
	}
	
	public ImageButton(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		TypedArray mTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.Density, 0, 0);
		// recycle() hands the TypedArray back.
		mDensity = mTypedArray.getInt(R.styleable.Density_typeOfDensity, ENUDensities.HDPI);
		mTypedArray.recycle();
		// The super constructor set the layout's drawables before mDensity was read
		Drawable[] mDrawables = getCompoundDrawables();
		setCompoundDrawables(mDrawables[0], mDrawables[1], mDrawables[2], mDrawables[3]);
	}
	
	public ImageButton(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		TypedArray mTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.Density, pDefStyle, 0);
		mDensity = mTypedArray.getInt(R.styleable.Density_typeOfDensity, ENUDensities.HDPI);
		mTypedArray.recycle();
		// The super constructor set the layout's drawables before mDensity was read
		Drawable[] mDrawables = getCompoundDrawables();
		setCompoundDrawables(mDrawables[0], mDrawables[1], mDrawables[2], mDrawables[3]);
	}

	@Override
	public void setCompoundDrawables(Drawable pLeft, Drawable pTop, Drawable pRight, Drawable pBottom)
	{
		if(pLeft != null)
		{
			// Only the left drawable is resized: LDPI to XHDPI give 24, 36, 48 or 60 px squares,
			// and other codes keep its bounds.
			switch(mDensity)
			{
				case ENUDensities.LDPI:
					pLeft.setBounds(0, 0, 24, 24);
					break;
					
				case ENUDensities.MDPI:
					pLeft.setBounds(0, 0, 36, 36);
					break;
					
				case ENUDensities.HDPI:
					pLeft.setBounds(0, 0, 48, 48);
					break;
					
				case ENUDensities.XHDPI:
					pLeft.setBounds(0, 0, 60, 60);
					break;

				default:
					break;
			}
		}
		super.setCompoundDrawables(pLeft, pTop, pRight, pBottom);
	}
}
