package com.briremex.helpers;

import java.util.Random;

/**
 * Static helpers for zero-padding and for random letter, digit and alphanumeric strings.
 */
public class StringUtils
{
	/**
	 * Riempe la stringa con degli zero a sinistra
	 * @param pText La stringa
	 * @param pQuantity La lunghezza da raggiungere
	 * @return Restituisce il testo con gli zero se la sua lunghezza è minore di pQuantity
	 */
	public static String fillZero(String pText, int pQuantity)
	{
		String mResult = "";
		int mTextLength = pText.length();
		// Example: fillZero("7", 3) gives "007"; a text of 3 or more characters comes back
		// unchanged.
		int mNumberOfZero = pQuantity - mTextLength;
		if(mNumberOfZero > 0)
		{
			for(int i = 0; i < mNumberOfZero; i++)
			{
				mResult = mResult + "0";
			}
		}
		return mResult + pText;
	}

	/**
	 * Genera una stringa con i caratteri A-Z a-y
	 * @param pLenght Lunghezza da generare
	 * @return Stringa generata
	 */
	public static String generateRandomString(int pLenght)
	{
	    StringBuilder mStringBuilder = new StringBuilder();
	    Random mRandom  = new Random();
	    int mMin = 65;
	    // A negative length throws NegativeArraySizeException here.
	    char[] mChars = new char[pLenght];
	    for(int i=0; i<pLenght; i++)
	    {
	        // Draws 65..121 and repeats the same index (i--) on 91..96, leaving only A-Z and a-y.
	        int mIntChar = mRandom.nextInt(57) + mMin;
	        if(mIntChar > 90 && mIntChar < 97){
	            i--;
	        }else{
	            mChars[i] = (char)mIntChar;
	        }
	    }
	    return mStringBuilder.append(mChars).toString();
	}

	/**
	 * Genera una stringa di numeri 0-8
	 * @param pLenght Lunghezza da generare
	 * @return Stringa generata
	 */
	public static String generateRandomNumbers(int pLenght)
	{
		Random mRandom = new Random();
		StringBuilder mStringBuilder = new StringBuilder();
		for(int i = 0; i < pLenght; i++)
		{
			// nextInt(9) yields 0..8, so 9 never appears; a length of zero or less returns an
			// empty string.
			mStringBuilder.append(Integer.toString(mRandom.nextInt(9)));
		}
		return mStringBuilder.toString();
	}

	/**
	 * Genera una stringa con i caratteri A-Z a-y 0-9
	 * @param pLenght Lunghezza da generare
	 * @return Stringa generata
	 */
	public static String generateAlphanumericString(int pLenght)
	{
		StringBuilder mStringBuilder = new StringBuilder();
	    Random mRandom  = new Random();
	    int mMin = 48;
	    char[] mChars = new char[pLenght];
	    for(int i=0; i<pLenght; i++)
	    {
	        // Draws 48..121; 58..64 and 91..96 are redrawn, leaving 0-9, A-Z and a-y.
	        int mIntChar = mRandom.nextInt(74) + mMin;
	        if((mIntChar > 57 && mIntChar < 65) || (mIntChar > 90 && mIntChar < 97))
	        	i--;
	        else
	        	mChars[i] = (char)mIntChar;
	    }
	    return mStringBuilder.append(mChars).toString();
	}
}
