package com.briremex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.database.table.DBCategoryField;
import com.briremex.database.table.DBCrypto;
import com.briremex.database.table.DBFieldValue;
import com.briremex.helpers.CryptoUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.ActionItem;
import com.briremex.widget.QuickAction;

/**
 * Visualizza l'elemento
 */
public class ViewElement extends Activity {
	// Tag che identificano la classe
	private final String TAG = "SD " + ViewElement.class.getSimpleName();
	
	// Gestisce l'uscita dall'applicazione
	public static int EXIT_REQUESTED = 0;
	private Context mContext;
	private LanguageUtils mLanguageUtils;
	// ID dell'elemento
	private int mElementID = 0;
	// ID della categoria nella quale si trova l'elemento
	private int mCategoryID = 0;
	// Azioni
	private final int COPY = 1;
	// Finestra di richiesta sBlock
	private final int SBLOCK = 1;
	
	/**
	 * Inizializza la view
	 */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.screen_view_element);
		mContext = this;
		
		// Attiva i servizi di traduzione
		mLanguageUtils = new LanguageUtils(mContext, ViewElement.class, SettingsUtils.loadLanguage());
		
		// Legge i parametri
		Bundle mCategoryParams = getIntent().getBundleExtra("category");
		Bundle mElementParams = getIntent().getBundleExtra("element");
		if(mCategoryParams != null) {
			mCategoryID = mCategoryParams.getInt("ID", 0);
			Log.d(TAG, "ID categoria dal quale ottenere i campi: " + Integer.toString(mCategoryID));
		}
		if(mElementParams != null) {
			mElementID = mElementParams.getInt("ID", 0);
			Log.d(TAG, "Visualizzazione dell'elemento con ID " + Integer.toString(mElementID));
		}
		
		// Previous
		LinearLayout mPrevious = (LinearLayout)findViewById(R.actionbarViewElement.previous);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The order matters. loadCategoryField creates one row per field, tagged with the field
		// ID, and loadElementData then walks those rows.
		loadCategoryField();
		loadElementData();
	}

	/**
	 * Imposta il titolo della schermata
	 * @param title Titolo della schermata
	 */
	private void setScreenTitle(String title) {
		TextView mTextView = (TextView)findViewById(R.actionbarViewElement.screenTitle);
		mTextView.setText(title);
	}
	
	/**
	 * Gestisce correttamente le animazioni di uscita
	 */
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition (R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Quando la Activity riprende il controllo il sistema chiama il metodo onResume().
	 * Verifica il blocco automatico in caso di arrivo da altra applicazione
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The automatic block check runs before isBlocked is read.
		SettingsUtils.checkAutomaticBlock();
		checkBlock();
	}
	
	/**
	 * Verifica se è richiesto l'accesso all'applicazione
	 */
	private void checkBlock() {
		if(SettingsUtils.isBlocked()) {
			Intent mIntent = new Intent(mContext, SblockCombination.class);
			mIntent.putExtra("scope", "sblock");
			startActivityForResult(mIntent, SBLOCK);
		}
	}
	
	/**
	 * Riceve il codice corretto per l'ambito dell'applicazione
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case SBLOCK:
				// Any result other than RESULT_OK, including a cancelled unlock, sets the exit
				// flag on CategoryDetail and closes this screen.
				if(resultCode == RESULT_OK) {
					Log.d(TAG, "Applicazione sbloccata");
				} else {
					// Uscita dall'applicazione
					CategoryDetail.EXIT_REQUESTED = 1;
					finish();
				}
    			break;
		}
	}
	
	/**
	 * Carica i campi della categoria
	 */
	private void loadCategoryField() {
		// Carica la lista dei campi della categoria
		DBCategoryField mFieldTable = new DBCategoryField();
		DatabaseResult mResult = mFieldTable.loadByCategoryID(mCategoryID);
		
		// EXISTS means rows were found. The do-while handles the current row before advancing,
		// so the first field is not skipped.
		if(mResult.getResult() == DatabaseResult.Loading.EXISTS) {
		    // Crea una riga per ogni campo della categoria
			LinearLayout mFieldContent = (LinearLayout)findViewById(R.viewElement.fieldContent);
			LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			do {
				View mView = mLayoutInflater.inflate(R.layout.list_view_element_field, null);
				
				// Descrizione del campo
				TextView mTitle = (TextView)mView.findViewById(R.listViewElementField.title);
				mTitle.setText(mFieldTable.getDescription());
				
				// Imposto il tag con l'id del campo
				mView.setTag(mFieldTable.getID());
				
				// Aggiunge la view come figlio del layout
				mFieldContent.addView(mView);
			} while(mFieldTable.nextResult());
		} else {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(1), Toast.LENGTH_SHORT).show();
			Log.e(TAG, mResult.getErrorMessage());
		}
	}
	
	/**
	 * Carica i dati dell'elemento
	 */
	private void loadElementData() {
		// Carica informazioni dell'elemento
		DBCategoryElement mElementTable = new DBCategoryElement();
		DatabaseResult mElementResult = mElementTable.LoadByID(mElementID);
		// If the element fails to load, the title stays unset but the fields are still filled.
		if(mElementResult.getResult() == DatabaseResult.Loading.EXISTS) {
			setScreenTitle(mElementTable.getDescription());
		} else {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(2), Toast.LENGTH_SHORT).show();
			Log.e(TAG, mElementResult.getErrorMessage());
		}
		
		LinearLayout mFieldContent = (LinearLayout)findViewById(R.viewElement.fieldContent);
		
		// Carica le informazioni per ogni singolo campo della view
		for(int i = 0; i < mFieldContent.getChildCount(); i++) {
			View mView = mFieldContent.getChildAt(i);
			
			// Recupero la chiave del campo
			int mFieldID = (Integer)mView.getTag();
			
			// Carica le informazioni del campo
			String mFieldName = "";
			DBCategoryField mFieldTable = new DBCategoryField();
			DatabaseResult mFieldResult = mFieldTable.LoadByID(mFieldID);
			if(mFieldResult.getResult() == DatabaseResult.Loading.EXISTS) {
				mFieldName = mFieldTable.getDescription();
			} else {
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(3) + " " + mFieldID, Toast.LENGTH_SHORT).show();
				Log.e(TAG, mFieldResult.getErrorMessage());
			}
			
			// Carica il valore per l'elemento e il campo
			DBFieldValue mValueTable = new DBFieldValue();
			// EXISTS shows the value, NOTEXISTS hides the row, and ERROR shows an error. Any other result
			// leaves the row visible with no value.
			DatabaseResult mValueResult = mValueTable.loadByFieldAndElementID(mFieldID, mElementID);
			if(mValueResult.getResult() == DatabaseResult.Loading.EXISTS) {
				// Valore
				final TextView mValue = (TextView)mView.findViewById(R.listViewElementField.text);

				// Valore decodificato
				final TextView mDecodedText = (TextView)mView.findViewById(R.listViewElementField.decodedText);
				mDecodedText.setText("");
				
				// Icona per mostrare o nascondere il valore cifrato
				final ImageView mSecure = (ImageView)mView.findViewById(R.listViewElementField.secure);
				if(mValueTable.getEncrypted()) {
					// Indichiamo all'interno del campo il valore è cifrato
					TextView mTitle = (TextView)mView.findViewById(R.listViewElementField.title);
					mTitle.setText(mTitle.getText() + " " + mLanguageUtils.loadTraduction(4));

					// Carica le chiavi per la decodifica del campo
					DBCrypto mCryptoTable = new DBCrypto();
					DatabaseResult mCryptoResult = mCryptoTable.loadByValueID(mValueTable.getID());
					if(mCryptoResult.getResult() == DatabaseResult.Loading.EXISTS) {
						// The value starts masked. The plaintext is kept in the decodedText view,
						// and the icon's tag is false while masked.
						mValue.setText("******");
						mSecure.setTag(false);
						
						try {
							// Recupera il valore cifrato dal database
							byte[] mEncodedValue = mValueTable.getEncryptedValue();
							
							// Decifratura
							String decodeWithDESede = CryptoUtils.GetDESedeDecodedString(mEncodedValue, CryptoUtils.ConvertIntoDESedeKey(mCryptoTable.getDKey()));
							// The layers are removed in this order: DESede, then AES, then RSA.
							// Each output feeds the next step, and the AES key and IV are stored
							// as Base64.
							String decodeWithAES = CryptoUtils.GetAESDecodedString(decodeWithDESede, Base64.decode(mCryptoTable.getKey(), Base64.DEFAULT), Base64.decode(mCryptoTable.getIV(), Base64.DEFAULT));
							String decodeWithRSA = CryptoUtils.GetRSADecodedString(decodeWithAES, CryptoUtils.ConvertIntoRSAPrivateKey(mCryptoTable.getPrivate()));
							
							mDecodedText.setText(decodeWithRSA);
						} catch(Exception error) {
							Toast.makeText(mContext, mLanguageUtils.loadTraduction(5) + " '" + mFieldName + "'", Toast.LENGTH_SHORT).show();
							// An exception may carry no message, which Log refuses
							Log.e(TAG, String.valueOf(error.getMessage()));
						}
						
						mSecure.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The row is reached through the icon's parent, so each listener
								// acts only on its own row.
								LinearLayout mRow = (LinearLayout)v.getParent();
								
								if((Boolean)v.getTag()) {
									// Torna crittografato
									v.setTag(false);
									((ImageView)v).setImageResource(R.drawable.icon_eye);
									((TextView)mRow.findViewById(R.listViewElementField.text)).setText("******");
								} else {
									// Torna decifrato
									v.setTag(true);
									((ImageView)v).setImageResource(R.drawable.icon_noeye);
									String mDecodedText = ((TextView)mRow.findViewById(R.listViewElementField.decodedText)).getText().toString();
									((TextView)mRow.findViewById(R.listViewElementField.text)).setText(mDecodedText);
								}
							}
						});
					} else {
						Toast.makeText(mContext, mLanguageUtils.loadTraduction(5) + " '" + mFieldName + "'", Toast.LENGTH_SHORT).show();
						Log.e(TAG, mCryptoResult.getErrorMessage());
					}
				} else {
					// Se la visualizzazione è normale (non cifrata)
					mValue.setText(mValueTable.getValue());
					mSecure.setVisibility(View.GONE);
				}
				
				// Associa una azione
				mValue.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final QuickAction mItemQuickAction = new QuickAction(mContext, 0);
						mItemQuickAction.addActionItem(new ActionItem(COPY, mLanguageUtils.loadTraduction(6), getResources().getDrawable(R.drawable.icon_copy)));
						mItemQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int actionPos, int actionId) {
								switch(actionId) {
									case COPY:
										// v is the value TextView, which sits two levels below the
										// row, while the secure icon sits one level below.
										LinearLayout mRow = (LinearLayout)v.getParent().getParent();
										String mFieldTitle = ((TextView)mRow.findViewById(R.listViewElementField.title)).getText().toString().trim();
										// The shown text is copied, so a masked value copies
										// "******".
										String mFieldValue = ((TextView)mRow.findViewById(R.listViewElementField.text)).getText().toString().trim();
										
										ClipboardManager mClipboardManager = (ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
										ClipData mClipData = ClipData.newPlainText(mFieldTitle, mFieldValue);
										mClipboardManager.setPrimaryClip(mClipData); 
										break;
								}
							}
						});
						
						mItemQuickAction.show(v);
						
						return true;
					}
				});
				
				// Nasconde i campi vuoti
				if(mValue.getText().toString().trim().equals("") || (mDecodedText.getText().toString().trim().equals("") && mValue.getText().toString().trim().equals("******"))) {
					mView.setVisibility(View.GONE);
				}
			} else if(mValueResult.getResult() == DatabaseResult.Loading.ERROR) {
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(7) + " '" + mFieldName + "'", Toast.LENGTH_SHORT).show();
				Log.e(TAG, mValueResult.getErrorMessage());
			} else if(mValueResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
				// Nasconde la riga
				mView.setVisibility(View.GONE);
			}
		}
	}
}
