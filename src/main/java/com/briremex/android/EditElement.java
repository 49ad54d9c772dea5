package com.briremex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBCrypto;
import com.briremex.database.table.DBExpiryDate;
import com.briremex.database.table.DBFieldValue;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.helpers.StringUtils;
import com.briremex.widget.ActionItem;
import com.briremex.widget.QuickAction;

import java.util.Random;
import java.util.StringTokenizer;

public class EditElement extends Activity {

	public static int EXIT_REQUESTED = 0;
	
	private final String TAG = "SD "+EditElement.class.getSimpleName();
	
	private int mElementID = 0;
	private int mCategoryID = 0;

	private Context mContext;
	
	// Gestione delle traduzioni
	private LanguageUtils mLanguageUtils;
	
	// Colore di sfondo da applicare alla riga di un campo quando il valore di quest'ultimo deve essere codificato
	private final String mSecureRowColor = "#2a2a2a";
	
	// Menu contestuale per la generazione automatica di stringhe randomiche
	private QuickAction mRandomQuickAction;
	private final int NUMERIC = 1;
	private final int ALPHABETICAL = 2;
	private final int ALPHANUMERIC = 3;
	
	// Codici delle richieste per le schermate avviate in attesa di un risultato
	private final int SET_EXPIRY_DATE = 1;
	private final int SBLOCK = 2;
	
	// Scadenza attualmente impostata per l'elemento
	private Bundle mExpiryDateParams = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_edit_element);
		
		// Contesto della schermata
		mContext = this;
		
		// Gestione delle traduzioni
		mLanguageUtils = new LanguageUtils(mContext,EditElement.class,SettingsUtils.loadLanguage());
		
		Bundle mCategoryParams = getIntent().getBundleExtra("category");
		Bundle mElementParams = getIntent().getBundleExtra("element");
		
		if(mCategoryParams!=null)
		{
			mCategoryID = mCategoryParams.getInt("ID",0);
			Log.d(TAG,"ID categoria dal quale ottenere i campi: "+Integer.toString(mCategoryID));
		}
		if(mElementParams!=null)
		{
			mElementID = mElementParams.getInt("ID",0);
			Log.d(TAG,"Modifica dell'elemento con ID "+Integer.toString(mElementID));
		}
		
		// Pulsante per il salvataggio dei valori
		Button mSaveButton = (Button)findViewById(R.editElement.save);
		
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				// Descrizione dell'elemento
				String mDescription = ((EditText)findViewById(R.editElement.description)).getText().toString().trim();
				
				// Prima di salvare l'elemento viene controllato il valore della descrizione del quale una stringa vuota
				if(!mDescription.equals(""))
				{
					// Aggiungo i campi
					new AddDataTask().execute(mDescription);
				} else Toast.makeText(mContext, mLanguageUtils.loadTraduction(2), Toast.LENGTH_SHORT).show();
			}
		});
		
		LinearLayout mPrevious = (LinearLayout)findViewById(R.actionbarEditElement.previous);
		
		mPrevious.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Caricamento dei campi relativi alla categoria alla quale appartiene l'elemento
		loadCategoryField();
		
		if(mElementID==0)
		{
			setScreenTitle(mLanguageUtils.loadTraduction(3));
			setButtonTitle(mLanguageUtils.loadTraduction(4));
		} else {
			setScreenTitle(mLanguageUtils.loadTraduction(5));
			setButtonTitle(mLanguageUtils.loadTraduction(6));
			
			// Carica i valori degli elementi
			loadElementData();
			
			Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.icon_save);
			mSaveButton.setCompoundDrawables(mDrawable, null, null, null);
		}
		
		((TextView)findViewById(R.editElement.descriptionTitle)).setText(mLanguageUtils.loadTraduction(1));
		((EditText)findViewById(R.editElement.description)).setHint(mLanguageUtils.loadTraduction(1));
		((TextView)findViewById(R.editElement.expiryDateTitle)).setText(mLanguageUtils.loadTraduction(36));
		
		// Menu contestuale per la generazione automatica di stringhe randomiche
		mRandomQuickAction = new QuickAction(mContext,1);
		mRandomQuickAction.addActionItem(new ActionItem(NUMERIC, mLanguageUtils.loadTraduction(7)));
		mRandomQuickAction.addActionItem(new ActionItem(ALPHABETICAL, mLanguageUtils.loadTraduction(8)));
		mRandomQuickAction.addActionItem(new ActionItem(ALPHANUMERIC, mLanguageUtils.loadTraduction(9)));
		mRandomQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				
				// Stringa da inserire nel campo relativo
				Random mRandom = new Random();
				String mNewString = "";
				
				switch(actionId)
				{
					case NUMERIC:
						
						// Da cinque a nove cifre
						mNewString = StringUtils.generateRandomNumbers(mRandom.nextInt(5)+5);
						
						break;
					case ALPHABETICAL:
						
						// Da cinque a nove caratteri
						mNewString = StringUtils.generateRandomString(mRandom.nextInt(5)+5);
						
						break;
					case ALPHANUMERIC:
						
						// Da cinque a nove caratteri
						mNewString = StringUtils.generateAlphanumericString(mRandom.nextInt(5)+5);
						
						break;
				}
				
				// Aggiunge la stringha al campo associato
				((EditText)((LinearLayout)source.getAnchor().getParent()).findViewById(R.listEditElementField.text)).setText(mNewString);
			}
		});
	}
	
	/**
	 * Carico la lista dei campi associati alla categoria corrente
	 */
	private void loadCategoryField()
	{
		// Database relativo ai campi
		DBCategoryField mFieldTable = new DBCategoryField();
		
		// Risultato del caricamento
		DatabaseResult mResult = mFieldTable.loadByCategoryID(mCategoryID);
		
		if(mResult.getResult()==DatabaseResult.Loading.EXISTS)
		{
			// Lista contente i campi dell'elemento
			LinearLayout mFieldContent = (LinearLayout)findViewById(R.editElement.fieldContent);
										
			// Sistema di inflazione della lista degli elementi
			LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			do
			{
				// Risultato dell'inflazione
				View mView = mLayoutInflater.inflate(R.layout.list_edit_element_field, null);
				
				// Impostazione del nome del campo
				TextView mTitle = (TextView)mView.findViewById(R.listEditElementField.title);
				mTitle.setText(mFieldTable.getDescription());
				
				// Aggiunge come hint il nome del campo al campo relativo al valore
				EditText mValue = (EditText)mView.findViewById(R.listEditElementField.text);
				mValue.setHint(mFieldTable.getDescription());
				
				// Aggiunge tramite tag l'ID del campo
				mView.setTag(mFieldTable.getID());
				
				// Pulsante che serve per estendere il livello di sicurezza del valore del campo
				ImageView mSecure = (ImageView)mView.findViewById(R.listEditElementField.secure);
				mSecure.setTag(false);
				mSecure.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						setSecure(v);
					}
				});
				
				// Icona per la generazione di stringhe randomiche
				ImageView mRandom = (ImageView)mView.findViewById(R.listEditElementField.random);
				mRandom.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						
						// Sistema di gestione dei metodi di inserimento
						InputMethodManager mInputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						
						// Nasconde la tastiera se presente
						mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						mRandomQuickAction.show(v);
					}
				});
				
				// Aggiunge alla lista il campo individuato
				mFieldContent.addView(mView);
			} while(mFieldTable.nextResult());
			
			// Imposta la riga relativa alla scadenza come priva di scadenza
			hideOptionExpiryDateRow();
		} else
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(10), Toast.LENGTH_SHORT).show();
			Log.e(TAG,mResult.getErrorMessage());
		}
	}
	
	/**
	 * Carica i dati relativi all'elemento da modificare
	 */
	private void loadElementData()
	{
		// Tabella contenente i valori dell'elemento
		DBCategoryElement mElementTable = new DBCategoryElement();
		
		// Risultato del caricamento
		DatabaseResult mElementResult = mElementTable.LoadByID(mElementID);
		
		if(mElementResult.getResult()==DatabaseResult.Loading.EXISTS)
		{
			// Aggiunge all'editText il nome dell'elemento
			((EditText)findViewById(R.editElement.description)).setText(mElementTable.getDescription());
		} else
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(11), Toast.LENGTH_SHORT).show();
			Log.e(TAG,mElementResult.getErrorMessage());
		}
		
		// Lista contenente i campi del quale il valore dipende da questo elemento
		LinearLayout mFieldContent = (LinearLayout)findViewById(R.editElement.fieldContent);
		
		for(int i=0;i<mFieldContent.getChildCount();i++)
		{
			// Riga corrente
			View mView = mFieldContent.getChildAt(i);
			
			// Ricava l'ID del campo
			int mFieldID = (Integer)mView.getTag();
			
			// Tabella dei campi per ricavare la descrizione
			String mFieldName = "";
			DBCategoryField mFieldTable = new DBCategoryField();
			
			// Carico il campo corrente
			DatabaseResult mFieldResult = mFieldTable.LoadByID(mFieldID);
			
			if(mFieldResult.getResult()==DatabaseResult.Loading.EXISTS)
			{
				mFieldName = mFieldTable.getDescription();
			} else
			{
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(12)+" "+mFieldID, Toast.LENGTH_SHORT).show();
				Log.e(TAG,mFieldResult.getErrorMessage());
			}
			
			// Pulsante che serve per estendere il livello di sicurezza del valore del campo
			ImageView mSecure = (ImageView)mView.findViewById(R.listEditElementField.secure);
			mSecure.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					setSecure(v);
				}
			});
			
			// Tabella dei valori relativi all'elemento
			DBFieldValue mValueTable = new DBFieldValue();
			
			// Risultato del caricamento
			DatabaseResult mValueResult = mValueTable.loadByFieldAndElementID(mFieldID, mElementID);
			
			if(mValueResult.getResult()==DatabaseResult.Loading.EXISTS)
			{
				// Stringa corrispondente al valore
				EditText mValue = (EditText)mView.findViewById(R.listEditElementField.text);
				
				// Controlla se il valore è stato codificato
				if(mValueTable.getEncrypted())
				{
					// Imposta il colore di sfondo dell'editText
					LinearLayout mRow = (LinearLayout)mValue.getParent();
					mRow.setBackgroundColor(Color.parseColor(mSecureRowColor));
										
					// Segnala nel titolo che il valore è codificato
					LinearLayout mSuperiorLayout = (LinearLayout)mRow.getParent();
					TextView mTitle = (TextView)mSuperiorLayout.findViewById(R.listEditElementField.title);
					mTitle.setText(mTitle.getText()+" "+mLanguageUtils.loadTraduction(13));
					mSecure.setTag(true);
					mSecure.setImageResource(R.drawable.icon_encrypt);
					
					// Tabella della criptografia della riga del valore
					DBCrypto mCryptoTable = new DBCrypto();
					
					// Risultato del caricamento
					DatabaseResult mCryptoResult = mCryptoTable.loadByValueID(mValueTable.getID());
					
					if(mCryptoResult.getResult()==DatabaseResult.Loading.EXISTS)
					{
						try
						{
							//////////////////////////////////////
							// Procedimento di decodifica finale
							//////////////////////////////////////
													
							// Valore criptato con DES
							byte[] mEncodedValue = mValueTable.getEncryptedValue();
							
							//Metodo 3, decodifica tramite DES/DESede con la chiave riconvertita dai byte salvati
							String decodeWithDESede = CryptoUtils.GetDESedeDecodedString(mEncodedValue, CryptoUtils.ConvertIntoDESedeKey(mCryptoTable.getDKey()));
														
							//Metodo 2, decodifica tramite AES
							String decodeWithAES = CryptoUtils.GetAESDecodedString(decodeWithDESede,Base64.decode(mCryptoTable.getKey(), Base64.DEFAULT),Base64.decode(mCryptoTable.getIV(), Base64.DEFAULT));
							
							//Metodo 1, decodifica tramite RSA
							String decodeWithRSA = CryptoUtils.GetRSADecodedString(decodeWithAES,CryptoUtils.ConvertIntoRSAPrivateKey(mCryptoTable.getPrivate()));
							
							// Imposta come valore dell'editText quello decodificato
							mValue.setText(decodeWithRSA);
						} catch(Exception error)
						{
							Toast.makeText(
									mContext,
									mLanguageUtils.loadTraduction(14)+" '"+mFieldName+"'",
									Toast.LENGTH_SHORT).show();
							
							// An exception may carry no message, which Log refuses
							Log.e(TAG,String.valueOf(error.getMessage()));
						}
					} else
					{
						Toast.makeText(
								mContext,
								mLanguageUtils.loadTraduction(14)+" '"+mFieldName+"'",
								Toast.LENGTH_SHORT).show();
						
						Log.e(TAG,mCryptoResult.getErrorMessage());
					}
				} else
				{
					mValue.setText(mValueTable.getValue());
					
					// Parametro dell'immagine relativo all'icona del lucchetto
					mSecure.setImageResource(R.drawable.icon_decrypt);
					mSecure.setTag(false);
				}
				
				// Aggiunge come tag l'ID del valore
				mValue.setTag(mValueTable.getID());
				
				// Cambia l'hint dell'campo
				mValue.setHint(mFieldName);
			} else if(mValueResult.getResult()==DatabaseResult.Loading.ERROR)
			{
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(15)+" '"+mFieldName+"'", Toast.LENGTH_SHORT).show();
				Log.e(TAG,mValueResult.getErrorMessage());
			}
		}
		
		// Cerca la scadenza associata all'elemento
		DBExpiryDate mExpiryDateTable = new DBExpiryDate();
		
		// Risultato del caricamento della scadenza
		DatabaseResult mExpiryDateResult = mExpiryDateTable.loadByElementID(mElementID);
		
		if(mExpiryDateResult.getResult()==DatabaseResult.Loading.EXISTS)
		{
			// Layout contenente l'impostazione della scadenza
			LinearLayout mExpiryDateLayout = (LinearLayout)findViewById(R.editElement.expiryDateRow);
			mExpiryDateLayout.setTag(mExpiryDateTable.getID());
			
			// Carica il nome del campo associato alla scadenza
			DBCategoryField mFieldTable = new DBCategoryField();
			
			// Risultato della ricerca del nome del campo relativo alla data di scadenza
			DatabaseResult mFieldResult = mFieldTable.LoadByID(mExpiryDateTable.getFieldID());
			
			if(mFieldResult.getResult()==DatabaseResult.Loading.EXISTS)
			{
				showOptionExpiryDateRow(mFieldTable.getDescription(),mExpiryDateTable.getDate());
				
				// Parametri da passare alla schermata di impostazione della scadenza in caso di modifiche allo stesso
				mExpiryDateParams = new Bundle();
				mExpiryDateParams.putInt("ID", mExpiryDateTable.getID());
				mExpiryDateParams.putInt("fieldID", mExpiryDateTable.getFieldID());
				mExpiryDateParams.putString("date", mExpiryDateTable.getDate());
				mExpiryDateParams.putInt("notificationActive", mExpiryDateTable.getNotificationActive());
				mExpiryDateParams.putInt("advancedDays", mExpiryDateTable.getAdvancedDays());
				mExpiryDateParams.putInt("frequency", mExpiryDateTable.getFrequency());
				mExpiryDateParams.putString("lastNotification", mExpiryDateTable.getLastNotification());
			} else if(mFieldResult.getResult()==DatabaseResult.Loading.ERROR)
			{
				Toast.makeText(mContext, "Errore durante il caricamento del nome del campo al quale è associata la scadenza", Toast.LENGTH_SHORT).show();
				Log.e(TAG,mFieldResult.getErrorMessage());
			}
		} else if(mExpiryDateResult.getResult()==DatabaseResult.Loading.ERROR)
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(16), Toast.LENGTH_SHORT).show();
			
			Log.e(TAG,mExpiryDateResult.getErrorMessage());
		}
	}
	
	/**
	 * In base alla situazione evidenziata dal valore del tag all'interno del pulsante passato
	 * come parametro della funzione, viene valorizzato nel valore. Un valore di true del tag rappresenta
	 * un valore già bloccato, mentre un valore di false rappresenta l'esatto opposto
	 * @param v View
	 */
	private void setSecure(View v)
	{
		// Layout contenente tutte le parti relative alla riga del campo
		LinearLayout mRow = (LinearLayout)v.getParent();
		
		if(!(Boolean)v.getTag())
		{
			v.setTag(true);
			((ImageView)v).setImageResource(R.drawable.icon_encrypt);
			mRow.setBackgroundColor(Color.parseColor(mSecureRowColor));
			
			// Certifica all'utente che il valore in seguito verrà codificato
			LinearLayout mSuperiorLayout = (LinearLayout)mRow.getParent();
			TextView mTitle = (TextView)mSuperiorLayout.findViewById(R.listEditElementField.title);
			mTitle.setText(mTitle.getText()+" "+mLanguageUtils.loadTraduction(13));
		} else
		{
			v.setTag(false);
			((ImageView)v).setImageResource(R.drawable.icon_decrypt);
			mRow.setBackgroundColor(Color.TRANSPARENT);
			
			// Certifica all'utente che il valore in seguito non verrà codificato
			LinearLayout mSuperiorLayout = (LinearLayout)mRow.getParent();
			TextView mTitle = (TextView)mSuperiorLayout.findViewById(R.listEditElementField.title);
			mTitle.setText(mTitle.getText().toString().trim().replace(" "+mLanguageUtils.loadTraduction(13), ""));
		}
	}
	
	/**
	 * Imposta il titolo della schermata
	 * @param title Titolo schermata
	 */
	private void setScreenTitle(String title)
	{
		TextView mTextView = (TextView)findViewById(R.actionbarEditElement.screenTitle);
		mTextView.setText(title);
	}
	
	/**
	 * Azioni da eseguire sul risultato dopo una chiamata bloccante per un risultato proveniente da un'altra schermata
	 * @param requestCode Codice della richiesta
	 * @param resultCode Codice risultato
	 * @param data Intent contenente i dati del risultato
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case SET_EXPIRY_DATE:
								
				if(resultCode==Activity.RESULT_OK&&data!=null)
				{
					// Parametri della scadenza
					Bundle mParams = data.getBundleExtra("expiryDate");
					
					if(mParams!=null)
					{
						int mFieldID = mParams.getInt("fieldID",-1);
						
						if(mFieldID!=-1)
						{
							// Carica il nome del campo associato alla scadenza
							DBCategoryField mFieldTable = new DBCategoryField();
							if(mFieldTable.LoadByID(mFieldID).getResult()==DatabaseResult.Loading.EXISTS)
							{
								// Data di scadenza impostata
								String mExpiryDate = mParams.getString("date");
								
								if(mExpiryDate!=null)
								{
									showOptionExpiryDateRow(mFieldTable.getDescription(),mExpiryDate);
									
									// Utilizzo le impostazioni relative alla scadenza appena impostata
									mExpiryDateParams = mParams;
								}
							}
						}
					}
				}
				
				break;
			case SBLOCK:
				
				// Risultato del blocco
				if(resultCode==Activity.RESULT_OK)
				{
					Log.d(TAG,"Applicazione sbloccata");
				} else
				{
					// Richiede l'uscita dall'applicazione all'attività dell'elenco degli elementi
					CategoryDetail.EXIT_REQUESTED = 1;
					
					finish();
				}
				
				break;
		}
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
    	super.onResume();
    	
    	// Controlla se è stata richiesta un'uscita dall'applicazione con provenienza da un'altra schermata
    	if(!checkExit())
    	{
    		// Controlla se l'applicazione deve essere bloccata
        	SettingsUtils.checkAutomaticBlock();
    		
        	// Controlla se l'applicazione è stata bloccata
        	checkBlock();
    	}
    }
    
    /**
     * Controlla se l'EXIT_REQUESTED è settato su 1 e in caso è così termina l'Activity
     * @return true - termina l'activity, false - l'activity resta attiva
     */
    private boolean checkExit()
    {
    	if(EXIT_REQUESTED==1)
    	{
    		EXIT_REQUESTED = 0;
    		CategoryDetail.EXIT_REQUESTED = 1;
    		
    		Log.d(TAG,"Richiesta uscita dall'applicazione");
    		finish();
    		
    		return true;
    	}
    	
    	return false;
    }
	
	/**
	 * Se viene rilevata la situazione di applicazione bloccata, questa viene effettivamente bloccata
	 */
	private void checkBlock()
	{
		// Controlla se l'applicazione è stata bloccata, se è così c'è la necessità di sbloccarla per continuare
		if(SettingsUtils.isBlocked())
		{
			Intent mIntent = new Intent(mContext,SblockCombination.class);
			mIntent.putExtra("scope", "sblock");
			
			startActivityForResult(mIntent,SBLOCK);
		}
	}
	
	/**
	 * Imposta il titolo del pulsante
	 * @param title Titolo del pulsante
	 */
	private void setButtonTitle(String title)
	{
		Button mButton = (Button)findViewById(R.editElement.save);
		mButton.setText(title);
	}
	
	/**
	 * Aggiunge l'azione di animazione in uscita durante la fine dell'attività
	 */
	public void finish()
	{
		super.finish();
		
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		
		// Sistema di gestione dei metodi di inserimento
		InputMethodManager mInputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Pulsante della registrazione, serve per nascondere la tastiera
		Button mSaveButton = (Button)findViewById(R.editElement.save);
		
		// Nasconde la tastiera se presente
		mInputMethodManager.hideSoftInputFromWindow(mSaveButton.getWindowToken(), 0);
	}
	
	/**
	 * Mostra un messaggio di avviso per eliminare una data di scadenza
	 * @param expiryDateID ID della scadenza da eliminare
	 * @param field Nome del campo al quale è associata la scadenza da eliminare
	 */
	private void showRemoveExpiryDate(final int expiryDateID, final String field)
	{
		// Costruzione della finestra di dialogo
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		mBuilder.setTitle(mLanguageUtils.loadTraduction(28)).
				setMessage(mLanguageUtils.loadTraduction(29)+" "+field+".\n\n"+mLanguageUtils.loadTraduction(30)).
				setIcon(R.drawable.icon_alert).
				setCancelable(false).
				setPositiveButton(mLanguageUtils.loadTraduction(31),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Rimuove la scadenza
								deleteExpiryDate(expiryDateID);
								
								// Nasconde la riga relativa alla scadenza
								hideOptionExpiryDateRow();
								
								// Cancella i parametri della precedente scadenza
								mExpiryDateParams = null;
								
								// Chiude la finestra di dialogo
								dialog.dismiss();
							}
						}).
				setNegativeButton(mLanguageUtils.loadTraduction(32),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Chiude la finestra di dialogo
								dialog.dismiss();
							}
						});
		mBuilder.create().show();
	}
	
	/**
	 * Elimina una scadenza
	 * @param expiryDateID ID della scadenza da eliminare
	 */
	private void deleteExpiryDate(int expiryDateID)
	{
		// Database della scadenza da eliminare
		DBExpiryDate mExpiryDateTable = new DBExpiryDate();
		
		// Risultato dell'eliminazione
		DatabaseResult mDeleteResult = mExpiryDateTable.DeleteByID(expiryDateID);
		
		if(mDeleteResult.getResult()==DatabaseResult.Deleting.ERROR)
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(33), Toast.LENGTH_SHORT).show();
			
			Log.e(TAG,mDeleteResult.getErrorMessage());
		}
	}
	
	/**
	 * Mostra la riga relativa alla scadenza con le opzioni per eliminarla o modificarne l'impostazione
	 * @param field Nome del campo al quale si riferisce la scadenza
	 * @param date Data di scadenza
	 */
	private void showOptionExpiryDateRow(final String field, String date)
	{
		// Descrizione da inserire nella riga
		TextView mExpiryDateDescription = (TextView)findViewById(R.editElement.expiryDateDescription);
		mExpiryDateDescription.setText(field+" "+mLanguageUtils.loadTraduction(34)+" "+date);
		
		// Rimuove l'icona di visione dettagli
		ImageView mNextIcon = (ImageView)findViewById(R.editElement.expiryDateNext);
		mNextIcon.setVisibility(View.GONE);
		
		// Mostra l'icona del cestino
		ImageView mRemoveIcon = (ImageView)findViewById(R.editElement.expiryDateRemove);
		mRemoveIcon.setVisibility(View.VISIBLE);
		mRemoveIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Ottengo l'ID della scadenza dal layout
				LinearLayout mLayout = (LinearLayout)v.getParent();
				
				// ID della scadenza
				int mExpiryDateID = 0;
				
				Object mTag = mLayout.getTag();
				
				if(mTag!=null) mExpiryDateID = (Integer)mTag;
				
				// Costruzione della finestra di dialogo
				if(mExpiryDateID!=0)
				{
					showRemoveExpiryDate(mExpiryDateID,field);
				} else
				{
					// Scadenza non ancora salvata: si scartano i suoi parametri
					mExpiryDateParams = null;
					hideOptionExpiryDateRow();
				}
			}
		});
		
		// Mostra anche l'icona di modifica
		ImageView mEditIcon = (ImageView)findViewById(R.editElement.expiryDateModify);
		mEditIcon.setVisibility(View.VISIBLE);
		mEditIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Attività per l'inserimento della data di scadenza
				Intent mIntent = new Intent(mContext,SetExpiryDate.class);
				
				// Bundle contenente l'ID della categoria alla quale appartiene l'elemento
				Bundle mParam = new Bundle();
				mParam.putInt("ID", mCategoryID);
				
				mIntent.putExtra("category", mParam);
				
				// Se è presente una scadenza allora questa viene passata alla schermata per l'inserimento della data di scadenza
				if(mExpiryDateParams!=null) mIntent.putExtra("expiryDate", mExpiryDateParams);
				
				startActivityForResult(mIntent,SET_EXPIRY_DATE);
				EditElement.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Nasconde la riga relativa alla scadenza con le opzioni per eliminarla
	 */
	private void hideOptionExpiryDateRow()
	{
		// Descrizione da inserire nella riga
		TextView mExpiryDateDescription = (TextView)findViewById(R.editElement.expiryDateDescription);
		mExpiryDateDescription.setText(mLanguageUtils.loadTraduction(35));
		
		// Riga del pulsante
		LinearLayout mExpiryDateLayout = (LinearLayout)findViewById(R.editElement.expiryDateRow);
		mExpiryDateLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Attività per l'inserimento della data di scadenza
				Intent mIntent = new Intent(mContext,SetExpiryDate.class);
				
				// Bundle contenente l'ID della categoria alla quale appartiene l'elemento
				Bundle mParam = new Bundle();
				mParam.putInt("ID", mCategoryID);
				
				mIntent.putExtra("category", mParam);
				
				// Se è presente una scadenza allora questa viene passata alla schermata per l'inserimento della data di scadenza
				if(mExpiryDateParams!=null) mIntent.putExtra("expiryDate", mExpiryDateParams);
				
				startActivityForResult(mIntent,SET_EXPIRY_DATE);
				EditElement.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
		
		// Mostra l'icona di visione dettagli
		ImageView mNextIcon = (ImageView)findViewById(R.editElement.expiryDateNext);
		mNextIcon.setVisibility(View.VISIBLE);
		
		// Nasconde l'icona del cestino
		ImageView mRemoveIcon = (ImageView)findViewById(R.editElement.expiryDateRemove);
		mRemoveIcon.setVisibility(View.GONE);
		
		// Sparisce anche l'icona di modifica
		ImageView mEditIcon = (ImageView)findViewById(R.editElement.expiryDateModify);
		mEditIcon.setVisibility(View.GONE);
	}
	
	/**
	 * Gestore del task in background per il salvataggio dell'elemento con i relativi valori
	 */
	private class AddDataTask extends AsyncTask<String,Void,String>
	{
		/**
		 * Dialog di progresso
		 */
		ProgressDialog mProgressDialog;
		
		private final String SUCCESS = "SUCCESS";
		private final String SAVE_ELEMENT_ERROR = "SAVE_ELEMENT_ERROR";
		private final String SAVE_VALUE_ERROR = "SAVE_VALUE_ERROR";
		private final String SAVE_CRYPTO_ERROR = "SAVE_CRYPTO_ERROR";
		private final String CRYPTO_EXCEPTION = "CRYPTO_EXCEPTION";
		private final String SAVE_EXPIRY_DATE_ERROR = "SAVE_EXPIRY_DATE_ERROR";
		
		@Override
		protected void onPreExecute()
		{
			// Dialog che mostra l'attesa
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMessage(mLanguageUtils.loadTraduction(17));
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... param)
		{
			// Nome dell'elemento
			String mDescription = param[0];
			
			// Database dell'elemento
			DBCategoryElement mElementTable = new DBCategoryElement();
			// In modifica carico l'elemento per mantenerne l'ordine
			if(mElementID!=0) mElementTable.LoadByID(mElementID);
			mElementTable.setID(mElementID);
			mElementTable.setDescription(mDescription);
			mElementTable.setCategoryID(mCategoryID);
			
			// Imposto il posizionamento dell'elemento
			if(mElementID==0) mElementTable.setOrder(mElementTable.getLastOrderInTheList()+1);
			else mElementTable.setOrder(mElementTable.getOrder());
			
			// Risultato del salvataggio dell'elemento
			DatabaseResult mElementResult = mElementTable.Save();
			
			if(mElementResult.getResult()==DatabaseResult.Saving.SUCCESS)
			{
				// Lista contenente tutti i campi dell'elemento
				LinearLayout mFieldContent = (LinearLayout)findViewById(R.editElement.fieldContent);
				
				for(int i=0;i<mFieldContent.getChildCount();i++)
				{
					// Campo corrente
					View mView = mFieldContent.getChildAt(i);
					
					// Ricava l'ID del campo
					int mFieldID = (Integer)mView.getTag();
					
					// Stringa associata al valore
					EditText mValue = (EditText)mView.findViewById(R.listEditElementField.text);
					
					int mValueID;
					
					if(mValue.getTag()!=null) mValueID = (Integer)mValue.getTag();
					else mValueID = 0;
					
					String mFieldValue = mValue.getText().toString().trim();
					
					// Database del valore corrente
					DBFieldValue mValueTable = new DBFieldValue();
					mValueTable.setID(mValueID);
					mValueTable.setFieldID(mFieldID);
					mValueTable.setElementID(mElementTable.getID());
					
					// Se è previsto che il valore del campo corrente debba essere criptato allora si documenta
					// tutti i dati relativi alle procedure eseguite per la criptazione
					
					// Database per la criptazione
					DBCrypto mCryptoTable = new DBCrypto();
					
					// Carica la riga in base al valore già è già esistente in criptografia
					DatabaseResult mCryptoResult = mCryptoTable.loadByValueID(mValueID);
					
					// Elimina la riga del valore se presente
					mCryptoTable.DeleteByID(mCryptoTable.getID());
					
					// Resetta i campi criptografici
					mCryptoTable.Reset();
					
					boolean mSecure = (Boolean)mView.findViewById(R.listEditElementField.secure).getTag();
					if(mSecure)
					{
						try
						{
							//////////////////////////////////////////////////
							// Prima fase di criptazione con l'algoritmo RSA
							//////////////////////////////////////////////////
							
							// Genero le chiavi RSA
							CryptoUtils.RSAKeys mRSAKeys = CryptoUtils.GenerateRSAKeys();
							
							// Converto le chiavi in byte
							mCryptoTable.setPublic(mRSAKeys.getPublicKey().getEncoded());
							mCryptoTable.setPrivate(mRSAKeys.getPrivateKey().getEncoded());
							
							// ENCODE USANDO LA PUBLIC KEY RSA
							String encodeWithRSA = CryptoUtils.GetRSAEncodedString(mFieldValue, mRSAKeys.getPublicKey());
							
							Log.d(TAG,"Stringa codificata con metodo 1 (RSA): "+encodeWithRSA);
							
							//////////////////////////////////////////////////
							// Seconda fase di criptazione con l'algoritmo AES
							//////////////////////////////////////////////////
							
							// Chiave ed IV per l'algoritmo AES
							CryptoUtils.AESKeys mAESKey = CryptoUtils.GenerateAESKeys();
							String mIV = mAESKey.getIV();
							
							// Salvo come stringa l'IV
							mCryptoTable.setIV(mIV);
							
							Log.d(TAG,"IV usato per la criptazione: "+mIV);
							
							String mKey = mAESKey.getKey();
							mCryptoTable.setKey(mKey);
							
							String encodeWithAES = CryptoUtils.GetAESEncodedString(encodeWithRSA,Base64.decode(mKey, Base64.DEFAULT),Base64.decode(mIV, Base64.DEFAULT));
							
							Log.d(TAG,"Stringa codificata con metodo 2 (AES): "+encodeWithAES);
							
							//////////////////////////////////////////////////
							// Terza fase di criptazione con l'algoritmo DES/DESede
							//////////////////////////////////////////////////
							
							// Genero la chiave DES
							CryptoUtils.DESedeKey mDESedeKey = CryptoUtils.GenerateDESedeKey();
							
							// Converto la chiave in byte
							mCryptoTable.setDKey(mDESedeKey.getKey().getEncoded());
							
							byte[] encodeWithDESede = CryptoUtils.GetDESedeEncodedByte(encodeWithAES, mDESedeKey.getKey());
							
							// Salvataggio dei dati relativi alla decodifica
							mCryptoResult = mCryptoTable.Save();
							
							// Se non è riuscito a salvare si interrompe il salvataggio del valore
							if(mCryptoResult.getResult()!=DatabaseResult.Saving.SUCCESS)
							{
								// Assegna il valore in chiaro alla riga e la salva: le chiavi precedenti sono già eliminate
								mValueTable.setValue(mFieldValue);
								mValueTable.Save();
								
								String mToastMessage = mLanguageUtils.loadTraduction(18)+" '"+mFieldValue+"' "+mLanguageUtils.loadTraduction(19);
								String mLogMessage = mCryptoResult.getErrorMessage();
								
								return SAVE_CRYPTO_ERROR+"|"+mToastMessage+"|"+mLogMessage;
							} else
							{
								// Assegna un valore vuoto alla riga
								mValueTable.setValue("");
								
								// Imposta il valore come criptato
								mValueTable.setEncrypted(true);
								
								// Assegna il valore criptato alla riga
								mValueTable.setEncryptedValue(encodeWithDESede);
							}
						} catch(Exception error)
						{							
							// Errori relativi all'encode, il valore viene registrato in chiaro
							
							// Assegna il valore in chiaro alla riga e la salva: le chiavi precedenti sono già eliminate
							mValueTable.setValue(mFieldValue);
							mValueTable.Save();
							
							String mToastMessage = mLanguageUtils.loadTraduction(20)+" "+mFieldValue+mLanguageUtils.loadTraduction(21);
							String mLogMessage = error.getMessage();
							
							return CRYPTO_EXCEPTION+"|"+mToastMessage+"|"+mLogMessage;
						}
					} else mValueTable.setValue(mFieldValue);
					
					// Salvataggio della riga associata al valore
					DatabaseResult mValueResult = mValueTable.Save();
					
					if(mValueResult.getResult()==DatabaseResult.Saving.ERROR)
					{
						String mToastMessage = mLanguageUtils.loadTraduction(22)+" '"+mFieldValue+"'";
						String mLogMessage = mValueResult.getErrorMessage();
						
						return SAVE_VALUE_ERROR+"|"+mToastMessage+"|"+mLogMessage;
					} else if(mSecure)
					{
						// Se il salvataggio del valore è andato a buon fine allora si assegna
						// l'id del valore anche al database dei dati di decodifica
						// Aggiungo l'id del valore
						mCryptoTable.setValueID(mValueTable.getID());
						
						// Salvataggio dei dati relativi alla decodifica
						mCryptoResult = mCryptoTable.Save();
						
						if(mCryptoResult.getResult()==DatabaseResult.Saving.ERROR)
						{
							String mToastMessage = mLanguageUtils.loadTraduction(18)+" '"+mFieldValue+"'";
							String mLogMessage = mCryptoResult.getErrorMessage();
							
							return SAVE_CRYPTO_ERROR+"|"+mToastMessage+"|"+mLogMessage;
						}
					}
				}
				
				// Si salva il valore della scadenza, prima viene controllato se nell'apposita variabile
				// del tipo Bundle è memorizzato il relativo valore
				if(mExpiryDateParams!=null)
				{
					// Riga della scadenza in base al campo impostato
					DBExpiryDate mExpiryDateTable = new DBExpiryDate();
					mExpiryDateTable.setID(mExpiryDateParams.getInt("ID",0));
					mExpiryDateTable.setFieldID(mExpiryDateParams.getInt("fieldID",-1));
					mExpiryDateTable.setElementID(mElementTable.getID());
					
					// Imposto la data di scadenza
					String mDate = mExpiryDateParams.getString("date");
					if(mDate!=null) mExpiryDateTable.setDate(mDate);
					else mExpiryDateTable.setDate("");
					
					// Ultima notifica
					String mLastNotification = mExpiryDateParams.getString("lastNotification");
					if(mLastNotification!=null) mExpiryDateTable.setLastNotification(mLastNotification);
					else mExpiryDateTable.setLastNotification("");
					
					// Altre impostazioni relative alle notifiche
					mExpiryDateTable.setNotificationActive(mExpiryDateParams.getInt("notificationActive",0));
					mExpiryDateTable.setAdvancedDays(mExpiryDateParams.getInt("advancedDays", 0));
					mExpiryDateTable.setFrequency(mExpiryDateParams.getInt("frequency",0));
					
					// Prova il salvataggio della data di scadenza
					DatabaseResult mSaveResult = mExpiryDateTable.Save();
					if(mSaveResult.getResult()==DatabaseResult.Saving.ERROR)
					{
						String mToastMessage = mLanguageUtils.loadTraduction(23);
						String mLogMessage = mSaveResult.getErrorMessage();
						return SAVE_EXPIRY_DATE_ERROR+"|"+mToastMessage+"|"+mLogMessage;
					}
				}
				
				// Salvataggio riuscito
				String mToastMessage = mLanguageUtils.loadTraduction(25)+" '";
				if(mElementID==0) mToastMessage += mDescription+"' "+mLanguageUtils.loadTraduction(26);
				else mToastMessage += mDescription+"' "+mLanguageUtils.loadTraduction(27);
				
				return SUCCESS+"|"+mToastMessage+"|";
			}
			
			String mToastMessage = mLanguageUtils.loadTraduction(24);
			String mLogMessage = mElementResult.getErrorMessage();
			
			return SAVE_ELEMENT_ERROR+"|"+mToastMessage+"|"+mLogMessage;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			/*
			 * Struttura del risultato
			 * 0 -> Tipo di risultato
			 * 1 -> Messaggio di notifica
			 * 2 -> Informazione di LOG
			*/
			StringTokenizer mStringTokenizer = new StringTokenizer(result,"|");
			
			// Tipo di risultato
			String mResult = mStringTokenizer.nextToken();
						
			// Chiude la finestra di ritardo
			mProgressDialog.dismiss();
			
			// Notifica a schermo del salvataggio
			Toast.makeText(mContext, mStringTokenizer.nextToken(), Toast.LENGTH_SHORT).show();
			
			if(!mResult.equals(SUCCESS))
			{
				// Informazione sul LOG
				Log.e(TAG,mStringTokenizer.nextToken());
			}
			
			// Notifica di avvenuto salvataggio
			setResult(Activity.RESULT_OK);
			
			// Termina l'attività
			finish();
		}
	}
}
