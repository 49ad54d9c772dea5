package com.briremex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briremex.android.R;

/**
 * Combinazione a cinque cifre della schermata di sblocco. Ogni cifra avanza di uno (9 torna a 0)
 * con un tocco e arretra di uno con una pressione prolungata. Il valore è il numero formato dalle
 * cinque cifre, la prima è la più significativa.
 */
public class Odometer extends LinearLayout
{
	private final String TAG = "SD " + Odometer.class.getSimpleName();

	/**
	 * Numero di cifre e valore massimo + 1
	 */
	private static final int DIGITS = 5;
	private static final int MODULE = 100000;

	/**
	 * Cifre, dalla più significativa
	 */
	private TextView[] mNumbers = new TextView[DIGITS];
	private int[] mDigits = new int[DIGITS];

	private OnValueChangeListener mListener;

	/**
	 * Chiamato a ogni cambio del valore
	 */
	public interface OnValueChangeListener
	{
		public void onValueChange(Odometer sender, int newValue);
	}

	public Odometer(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		setOrientation(HORIZONTAL);

		LayoutInflater mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.odometer_spinner, this, true);

		mNumbers[0] = (TextView) findViewById(R.odometerSpinner.firstNumber);
		mNumbers[1] = (TextView) findViewById(R.odometerSpinner.secondNumber);
		mNumbers[2] = (TextView) findViewById(R.odometerSpinner.thirdNumber);
		mNumbers[3] = (TextView) findViewById(R.odometerSpinner.fourthNumber);
		mNumbers[4] = (TextView) findViewById(R.odometerSpinner.fifthNumber);

		for(int i = 0; i < DIGITS; i++)
		{
			final int mIndex = i;
			mNumbers[i].setText("0");
			mNumbers[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stepDigit(mIndex, 1);
				}
			});
			mNumbers[i].setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					stepDigit(mIndex, -1);
					return true;
				}
			});
		}
	}

	/**
	 * Valore corrente (da 0 a 99999)
	 */
	public int getValue()
	{
		int mValue = 0;
		for(int i = 0; i < DIGITS; i++)
		{
			mValue = mValue * 10 + mDigits[i];
		}
		return mValue;
	}

	/**
	 * Imposta le cifre: si tengono le ultime cinque cifre, un valore negativo diventa 0
	 */
	public void setValue(int pValue)
	{
		int mValue = pValue < 0 ? 0 : pValue % MODULE;
		int mOldValue = getValue();

		for(int i = DIGITS - 1; i >= 0; i--)
		{
			mDigits[i] = mValue % 10;
			mNumbers[i].setText(Integer.toString(mDigits[i]));
			mValue /= 10;
		}

		if(getValue() != mOldValue)
		{
			notifyChange();
		}
	}

	public void setOnValueChangeListener(OnValueChangeListener pListener)
	{
		mListener = pListener;
	}

	/**
	 * Sposta una cifra di pStep, ciclando fra 0 e 9
	 */
	private void stepDigit(int pIndex, int pStep)
	{
		mDigits[pIndex] = (mDigits[pIndex] + pStep + 10) % 10;
		mNumbers[pIndex].setText(Integer.toString(mDigits[pIndex]));
		notifyChange();
	}

	private void notifyChange()
	{
		if(mListener != null)
		{
			mListener.onValueChange(this, getValue());
		}
	}
}
