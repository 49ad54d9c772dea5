package com.briremex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.Database;
import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.helpers.ImageUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.PathUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.service.LocalService;
import com.briremex.widget.ActionItem;
import com.briremex.widget.DragNDropListView;
import com.briremex.widget.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Main extends Activity {
	
	/** Tag di log di classe */
	private final String TAG = "SD " + Main.class.getSimpleName();
	
	/** Variabile statica per la gestione dell'uscita richiesta da altre activity */
    public static int EXIT_REQUESTED = 0;
	
	/** Context per l'activity */
	private Context mContext;
	
	/** Campo ricerca della action bar */
	private EditText mSearchText;
	
	/** Condizione che stabilisce se la ricerca è attiva */
	private boolean mIsSearchActive = false;
	
	/** Gestione traduzioni */
	private LanguageUtils mLanguageUtils;
	
	/** Lista categorie */
	private DragNDropListView mCategoryList;
	
	/** Timer per la durata del messaggio di uscita */
    private CountDownTimer mExitTimer;
    
    /** Condizione che stabilisce se è stato premuto indietro entro il tempo di uscita */
    private boolean mFirstBackPressed = true;
    
    /** Condizione che stabilisce se l'ordine delle categorie è stato modificato */
    private boolean mIsCategoryOrderModified = false;
    
    /** Icona altre operazioni */
    private ImageView mOtherIcon;
    
    /** Menù altre operazioni / azioni */
    private QuickAction mOtherQuickAction;
    
    /** Codici quickaction impostazioni */
    private final int SETTINGS = 1;
    private final int INFORMATIONS = 2;
    
    /** Codici quickaction categorie */
    private final int ADD_CATEGORY = 3;
    /**
     * Action IDs are unique across both menus and are also used as request codes, so none of them
     * may equal SBLOCK.
     */
    private final int EDIT_CATEGORY = 4;
    private final int REMOVE_CATEGORY = 5;
    
    /** Codici risultati */
    private final int SBLOCK = 6;
    
    /** Colore testo evidenziato */
	private final String MARKED_TEXT = "#589fcf";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.screen_main);
	 
	    // Inizializzo il Context
		mContext = this;

		// Avvio il servizio comune
		if(!LocalService.isStarted())
		{
			// Avvio il servizio
			Intent mServiceIntent = new Intent();
			// The service is started by action name, and only when it reports that it is not
			// already running.
			mServiceIntent.setAction("com.briremex.service.LocalService");
			// The package makes the intent explicit, as startService requires from Android 5 on.
			mServiceIntent.setPackage(mContext.getPackageName());
			mContext.startService(mServiceIntent);
		}
		
		// Inizializzo il database
		// Se c'è qualche errore viene mostrato un messaggio
		// e l'applicazione si chiude
		if(Database.Init(mContext)){
			
			// Inizializzo la classe di gestione delle traduzioni
			mLanguageUtils = new LanguageUtils(mContext,Main.class,SettingsUtils.loadLanguage());
			
			// Inizializzo il campo ricerca
			mSearchText = (EditText)findViewById(R.actionbarMain.searchText);
			mSearchText.setHint(mLanguageUtils.loadTraduction(1));
			
			// Aggiungo l'evento text watcher al campo di ricerca
			mSearchText.addTextChangedListener(new TextWatcher() {
				
				/* (non-Javadoc)
	             * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	             */
	            public void afterTextChanged(Editable s) {
	                // Any non-empty text runs the search, and clearing the field brings the
	                // categories back. setText("") in hideSearchText also reaches this branch.
	                if(s.length() >= 1){
	                	searchElementFromTitle(s.toString());
	                }else{
	                	// This also runs after hideSearchText clears the field, so the categories
	                	// are loaded again there.
	                	loadCategories();
	                }
	            }

	            /* (non-Javadoc)
	             * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	             */
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }

	            /* (non-Javadoc)
	             * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	             */
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            }
	        });
			
			// Creo il menù quickaction delle impostazioni ed informazioni
			mOtherQuickAction = new QuickAction(mContext,1);
			
			// Aggiungo le impostazioni
			mOtherQuickAction.addActionItem(new ActionItem(
					SETTINGS,
					mLanguageUtils.loadTraduction(3),
					getResources().getDrawable(R.drawable.icon_settings)));
			
			// Aggiungo le informazioni
			mOtherQuickAction.addActionItem(new ActionItem(
					INFORMATIONS,
					mLanguageUtils.loadTraduction(4),
					getResources().getDrawable(R.drawable.icon_informations)));
			
			// Click sull'icona impostazioni
			mOtherQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(QuickAction source, int pos, int actionId) {
					switch (actionId) {
						case SETTINGS:
							startActivity(new Intent(mContext,Settings.class));
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							break;
						case INFORMATIONS:
							startActivity(new Intent(mContext,Informations.class));
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							break;
						default:
							break;
					}
				}
			});
			
			// Associo l'evento click al menù quickaction
			mOtherIcon = (ImageView)findViewById(R.actionbarMain.other);
			mOtherIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Avvio il menù sull'icona
					mOtherQuickAction.show(v);
				}
			});
			
			// Associo l'evento ricerca al suo bottone
			ImageView mSearchIcon = (ImageView)findViewById(R.actionbarMain.search);
			mSearchIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!mIsSearchActive){
						// Mostro la casella di testo
						showSearchText();
					}else{
						// Nascondo la casella di testo
						hideSearchText();
					}
				}
			});
			
			// Inizializzo l'oggetto di gestione del timer
			// per l'uscita dall'applicazione
			mExitTimer = new CountDownTimer(1500,1500){
		        public void onTick(long millisUntilFinished) {
		        }
		        
		        public void onFinish() {
		        	// Ripristino al condizione iniziale
		        	mFirstBackPressed = true;
		        }
		    };
			
			// Associo l'evento aggiunta categoria al bottone apposito
			Button mAddCategory = (Button)findViewById(R.main.addCategory);
			mAddCategory.setText(mLanguageUtils.loadTraduction(2));
			mAddCategory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Apro la maschera di aggiunta categoria
			    	startActivityForResult(new Intent(mContext,EditCategory.class),ADD_CATEGORY);
			    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
			
			// Inizializzo la lista categorie
			mCategoryList = (DragNDropListView)findViewById(R.main.categoryList);
		}else{
			
			// Senza database la lingua scelta non si legge: inglese, come in SettingsUtils.loadLanguage
			mLanguageUtils = new LanguageUtils(mContext,Main.class,"en");
			
			// L'applicazione verrà chiusa
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(5), Toast.LENGTH_SHORT).show();
			
			// Chiudo l'applicazione
			finish();
		}
	}
	
	/**
	 * Cerca l'elemento in base al titolo
	 * 
	 * @param text	Testo da cercare
	 */
	private void searchElementFromTitle(String text){
		
		Log.d(TAG,"Ricerca elementi che contengono " + text);
		
		DBCategoryElement mElementTable = new DBCategoryElement();
		DatabaseResult mElementResult = mElementTable.loadByText(text);
		
		// EXISTS means records were found, NOTEXISTS means none were found, and any other value is
		// shown as an error.
		if(mElementResult.getResult() == DatabaseResult.Loading.EXISTS){
			
			// Preparo i dati ID, descrizione, categoria per la lista
			ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
			
			// When the result is 1 the first record is already loaded. A do-while reads it before
			// nextResult() moves on.
			do{
				HashMap<String,Object> mHashMap = new HashMap<String,Object>();
				mHashMap.put("ID", mElementTable.getID());
				mHashMap.put("description", mElementTable.getDescription());
				mHashMap.put("categoryID",mElementTable.getCategoryID());
				
				// Estraggo la categoria dell'elemento
				DBCategory mCategoryTable = new DBCategory();
				DatabaseResult mCategoryResult = mCategoryTable.LoadByID(mElementTable.getCategoryID());
				
				if(mCategoryResult.getResult() == DatabaseResult.Loading.EXISTS){
					// This label is HTML, rendered through Html.fromHtml in
					// ElementAdapter.getView. If the category cannot be loaded, the label is an
					// empty string and nothing is shown.
					mHashMap.put("category",mLanguageUtils.loadTraduction(6) + " <font color='" + MARKED_TEXT + "'><b>" + mCategoryTable.getTitle() + "</b></font>");
				}else{
					mHashMap.put("category","");
				}
				
				mData.add(mHashMap);
				
			}while(mElementTable.nextResult());
			
			// Inizializzo l'adattatore
			ElementAdapter mAdapter = new ElementAdapter(mData);
			mCategoryList.setAdapter(mAdapter);
			mCategoryList.setVisibility(View.VISIBLE);
			findViewById(R.main.empty).setVisibility(View.GONE);
			
			// Avvio l'animazione della riga
			mCategoryList.postDelayed(new Runnable(){
				public void run(){
					animationRowList();
				}
			},10);
			
			// Click sull'elemento
			mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parentView, View childView, int position, long id) {
					
					// Apro la sezione di letture elementi
					Intent mIntent = new Intent(mContext,ViewElement.class);
					
					// Setto l'ID della categoria
					Bundle mCategoryParams = new Bundle();
					// The category ID comes from the adapter row. The element ID comes from 'id',
					// which is the value returned by getItemId.
					mCategoryParams.putInt("ID", ((ElementAdapter)mCategoryList.getAdapter()).getElementCategoryID(position));
					mIntent.putExtra("category", mCategoryParams);
					
					// Setto l'ID dell'elemento
					Bundle mElementParams = new Bundle();
					mElementParams.putInt("ID", (int) id);
					mIntent.putExtra("element", mElementParams);
	
					// Avvio l'activity
					startActivity(mIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
			
			// Click prolungato sull'elemento
			mCategoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				// Returning false leaves the long press unconsumed, and search results show no
				// action menu.
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					return false;
				}
			});
			
			// Disattivo il drag and drop
			mCategoryList.setDragNDrop(false);
		}else if(mElementResult.getResult() == DatabaseResult.Loading.NOTEXISTS){
			// Nessun elemento trovato
			mCategoryList.setVisibility(View.GONE);
			
			// Mostro un messaggio indicante che non ci sono elementi presenti
			LinearLayout mEmptyLayout = (LinearLayout)findViewById(R.main.empty);
			mEmptyLayout.setVisibility(View.VISIBLE);
			
			TextView mEmptyMessage = (TextView)mEmptyLayout.findViewById(R.main.emptyMessage);
			mEmptyMessage.setText(mLanguageUtils.loadTraduction(7));
		}else{
			// Errore sconosciuto
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Metodo per l'animazione della riga
	 */
	private void animationRowList(){
		// Animo la lista
		for (int i = 0; i < mCategoryList.getChildCount(); i++) {
	        View mRow = mCategoryList.getChildAt(i);
	        mRow.setVisibility(View.VISIBLE);
	        Animation mAnimation = AnimationUtils.loadAnimation(mContext,R.anim.translate_row_with_alpha_right_to_left);
	        // Each row starts 90 ms after the one above it. For example, row 0 starts at 0 ms and
	        // row 3 at 270 ms.
	        mAnimation.setStartOffset(i*90);
	        mAnimation.reset();
	        mRow.clearAnimation();
	        mRow.startAnimation(mAnimation);
	        
	        if(i == mCategoryList.getChildCount()-1){
	        	// Significa che è stata animata l'ultima riga
	        	((ElementAdapter)mCategoryList.getAdapter()).showRestRow();
	        }
	    }   
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		// Controllo se è stata mostrata l'intro
		if(!SettingsUtils.isShowedIntro()){
			startActivity(new Intent(mContext,Intro.class));
		}
		
		// Se l'uscita è stata richiesta, allora chiudo l'activity
		if(!checkExit()){
			// Carico i dati sulla lista, o i risultati della ricerca ancora aperta
			if(mIsSearchActive && mSearchText.length() > 0) searchElementFromTitle(mSearchText.getText().toString());
			else loadCategories();
			
			// Controllo se effettivamente ho scaduto l'arco di tempo
			// per lo sblocco dell'applicazione
			SettingsUtils.checkAutomaticBlock();
			
			// Controllo lo stato del lucchetto
			checkBlock();
		}
	}
	
	/**
	 * Funzione che controlla se è stata richiesta l'uscita dall'applicazione
	 * 
	 * @return	True se è stata effettuata la chiusura, altrimenti False
	 */
	private boolean checkExit(){
		boolean mExitResult = false;
		
		// The flag is reset before finishing, so it is used once only. Otherwise the next launch
		// would close again as soon as it resumed.
		if(EXIT_REQUESTED == 1)
		{
			// Resetto la variabile statica
			EXIT_REQUESTED = 0;
			
			Log.d(TAG,"Richiesta uscita dall'applicazione");
			// L'uscita è stata richiesta
			finish();
			
			// Richiesta uscita accettata
			mExitResult = true;
		}
		
		// Ritorno il risultato
		return mExitResult;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy (){
	    super.onDestroy();
	    
	    // Blocco l'applicazione, se il database è aperto
	    if(Database.open()) SettingsUtils.blockApplication();
	}	
	
	/**
	 * Carica le categorie disponibili con ordine
	 */
	private void loadCategories(){
		DBCategory mCategoryTable = new DBCategory();
		DatabaseResult mCategoryResult = mCategoryTable.loadOrderedCategories();
		if(mCategoryResult.getResult() == DatabaseResult.Loading.EXISTS){
			
			// Preparo i dati icona, titolo, descrizione, numero elementi per la lista
			ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
			
			do{
				HashMap<String,Object> mHashMap = new HashMap<String,Object>();
				mHashMap.put("ID", mCategoryTable.getID());
				mHashMap.put("image", mCategoryTable.getIcon());
				mHashMap.put("title", mCategoryTable.getTitle());
				mHashMap.put("description", mCategoryTable.getDescription());
				// One extra result is taken per row, so it has to stay in step with nextResult().
				// Skipping a call, or calling it twice in a row, would shift the element counts
				// onto the wrong categories.
				mHashMap.put("numberOfElements", ((DBCategory.LoadExtraResult)mCategoryTable.getExtraLoadResult().getNextExtraResult()).getNumberOfElements());
				mData.add(mHashMap);
				
			}while(mCategoryTable.nextResult());
			
			// Inizializzo l'adattatore
			CategoryAdapter mAdapter = new CategoryAdapter(mData);
			mCategoryList.setAdapter(mAdapter);
			mCategoryList.setVisibility(View.VISIBLE);
			
			// Click sull'elemento
			mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parentView, View childView, int position, long id) {
					// Apro la categoria
					Intent mIntent = new Intent(mContext,CategoryDetail.class);
					Bundle mCategoryParams = new Bundle();
					mCategoryParams.putInt("ID", (int) id);
					mIntent.putExtra("category", mCategoryParams);

					startActivity(mIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
			
			// Click prolungato sull'elemento
			mCategoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View v,	final int pos, final long id) {
					
					// Creo il menù quickaction per le azioni elemento
					QuickAction mItemQuickAction = new QuickAction(mContext,0);
					
					// Aggiungo l'azione di modifica
					mItemQuickAction.addActionItem(new ActionItem(
							EDIT_CATEGORY,
							mLanguageUtils.loadTraduction(9),
							getResources().getDrawable(R.drawable.icon_edit)));
					
					// Aggiungo l'azione di rimozione
					mItemQuickAction.addActionItem(new ActionItem(
							REMOVE_CATEGORY,
							mLanguageUtils.loadTraduction(10),
							getResources().getDrawable(R.drawable.icon_remove)));
					
					// Click sulle azioni della categoria
					mItemQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int actionPos, int actionId) {
							switch (actionId) {
								case EDIT_CATEGORY:
									Intent mIntent = new Intent(mContext, EditCategory.class);
									Bundle mCategoryParams = new Bundle();
									mCategoryParams.putInt("ID", (int) id);
									mIntent.putExtra("category", mCategoryParams);
									
									// Richiedo il risultato
									startActivityForResult(mIntent, EDIT_CATEGORY);
									overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
									break;
								case REMOVE_CATEGORY:
									// Controllo se la categoria è vuota
									int mNumberOfElements = ((CategoryAdapter)mCategoryList.getAdapter()).getElementCount(pos);
									if(mNumberOfElements == 0){
										// Eseguo la rimozione vera e propria
										new RemoveDataTask().execute((int)id);
									}else{
										// Chiedo con un popup se si è intenzionati a procedere vista la presenza degli elementi
										showRemoveCategoryConfirm((int)id,mNumberOfElements);
									}
									break;
								default:
									break;
							}
						}
					});
					
					// Visualizzo il popup sull'elemento
					mItemQuickAction.show(v);
					
					Log.d(TAG,"Click prolungato sull'elemento " + Integer.toString(pos));
					// Returning true consumes the long press, so the normal click handler does not
					// also open the category.
					return true;
				}
			});
			
			// Attivo il drag and drop
			mCategoryList.setDragNDrop(true);
			mCategoryList.setDropListener(mDropListener);
			mCategoryList.setRemoveListener(mRemoveListener);
			mCategoryList.setDragListener(mDragListener);
			
			// Nascondo il messaggio di lista vuota
			LinearLayout mEmptyLayout = (LinearLayout)findViewById(R.main.empty);
			mEmptyLayout.setVisibility(View.GONE);
		}else if(mCategoryResult.getResult() == DatabaseResult.Loading.NOTEXISTS){
			// Nessuna categoria
			mCategoryList.setVisibility(View.GONE);
			
			// Mostro un messaggio indicante che non ci sono categorie
			LinearLayout mEmptyLayout = (LinearLayout)findViewById(R.main.empty);
			mEmptyLayout.setVisibility(View.VISIBLE);
			
			TextView mEmptyMessage = (TextView)mEmptyLayout.findViewById(R.main.emptyMessage);
			mEmptyMessage.setText(mLanguageUtils.loadTraduction(11));
		}else{
			// Errore sconosciuto
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mostra la casella di testo
	 */
	private void showSearchText(){
		// Animo la casella di testo
		Animation mAnimation = AnimationUtils.loadAnimation(mContext,R.anim.translate_actionbar_icon_with_alpha_right_to_left);
		mAnimation.reset();
		// The field is made visible before the animation starts, so it can be seen sliding in.
		mSearchText.setVisibility(View.VISIBLE);
		mSearchText.clearAnimation();
		mSearchText.startAnimation(mAnimation);
		mIsSearchActive = true;
		
		// Richiedo il focus sulla casella di testo
        mSearchText.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(mSearchText, 0);
	}
	
	/**
	 * Nasconde la casella di testo
	 */
	private void hideSearchText(){
		// Animo la casella di testo
		Animation mAnimation = AnimationUtils.loadAnimation(mContext,R.anim.translate_actionbar_icon_with_alpha_left_to_right);
		mAnimation.reset();
		
		// Evento sull'animazione
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}

			// GONE is applied only when the animation ends, so the slide-out stays visible.
			public void onAnimationEnd(Animation animation) {
				// Nascondo la casella di testo
				mSearchText.setVisibility(View.GONE);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
		});
			
		mSearchText.clearAnimation();
		mSearchText.startAnimation(mAnimation);
		// The flag is cleared at once, not at animation end, so a quick second tap opens the
		// search again.
		mIsSearchActive = false;
		
		// Nascondo da subito la tastiera
		InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window provides a valid token to hide the keyboard.
        mInputMethodManager.hideSoftInputFromWindow(mCategoryList.getWindowToken(),0);
        
        // The list is reloaded only if a search was typed, spaces included, as the search ran on them.
        if(mSearchText.getText().length() > 0){
        	// Visualizzo le categorie
        	loadCategories();
        	
        	// Ripulisco la casella di testo
        	mSearchText.setText("");
        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Se la ricerca è attiva allora voglio solo chiudere tale
    	// sessione e non l'applicazione
    	if(mIsSearchActive){
    		hideSearchText();
    	}else{
    		// A second back press within 1500 ms of the first closes the activity. After that time
    		// the timer resets the flag, so the next press only shows the message again.
    		if(mFirstBackPressed == false){
    			// Chiudo l'applicazione
    			finish();
    		}else{
    			// Segnalo che è stato premuto il bottone indietro una volta
    			mFirstBackPressed = false;
    			
    			// Avvio il contatore di tempo entro il quale se viene premuto
    			// nuovamente l'applicazione si chiude
    			mExitTimer.start();
    			Toast.makeText(mContext, mLanguageUtils.loadTraduction(12), Toast.LENGTH_SHORT).show();
    		}
    	}
	}

	/**
	 * Mostra un popup per la richiesta di rimozione di una categoria
	 * 
	 * @param categoryID			ID categoria
	 * @param numberOfElements		Numero di elementi presenti
	 */
	private void showRemoveCategoryConfirm(final int categoryID,int numberOfElements){
		
		String mNBMessage = "";
		// Callers pass a count of at least 1. A count of 1 uses the singular text (14), and larger
		// counts use the plural text (13).
		if(numberOfElements > 0){
			mNBMessage += mLanguageUtils.loadTraduction(15) + " " + numberOfElements + (numberOfElements > 1 ? " " + mLanguageUtils.loadTraduction(13) : " " + mLanguageUtils.loadTraduction(14)) + "\n\n";
		}
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		mBuilder.setTitle(mLanguageUtils.loadTraduction(16))
			.setMessage(mLanguageUtils.loadTraduction(17) + "\n\n" + mNBMessage + mLanguageUtils.loadTraduction(18))
			.setIcon(R.drawable.icon_alert) 
			.setCancelable(false)
			.setPositiveButton(mLanguageUtils.loadTraduction(19), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					
					// Eseguo la rimozione vera e propria
					new RemoveDataTask().execute(categoryID);
				}
			})
			.setNegativeButton(mLanguageUtils.loadTraduction(20), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
		AlertDialog mAlert = mBuilder.create();
		mAlert.show();
	}
	
	/**
	 * Controllo blocco applicazione
	 */
	private void checkBlock(){
		// Controllo se l'applicazione è bloccata o no
		if(SettingsUtils.isBlocked()){
			
			// Intent al combinazione lucchetto
			Intent mIntent = new Intent(mContext,SblockCombination.class);
			mIntent.putExtra("scope", "sblock");
			
			// The result arrives in onActivityResult under SBLOCK.
			startActivityForResult(mIntent,SBLOCK);	
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case SBLOCK:
	        	// Any result other than RESULT_OK, including backing out of the unlock screen,
	        	// closes the activity.
	        	if(resultCode == RESULT_OK){
	        		Log.d(TAG,"Applicazione sbloccata");
	        	}else{
	        		// Sblocco non riuscito, l'applicazione va chiusa
	        		finish();
	        	}
	        	break;
	        default:
	        	break;
		}
	}
	
	/**
	 * Aggiorna l'ordine delle categorie
	 */
	private void updateCategoryOrder(){
		// Estraggo i nuovi ID
		ListAdapter mAdapter = mCategoryList.getAdapter();
		// The order is saved only while the category adapter is shown. While search results are
		// shown, the adapter is an ElementAdapter and nothing is written.
		if(mAdapter instanceof CategoryAdapter){
			for (int i = 0; i < mAdapter.getCount(); i++) {
				DBCategory mCategoryTable = new DBCategory();
				mCategoryTable.setID((int)mAdapter.getItemId(i));
				// Stored order is 1-based. The first row in the list gets 1 and the last gets
				// getCount(), so it follows the adapter order left by the drops.
				mCategoryTable.updateOrderByID(i+1);
			}
		}
		
		Log.d(TAG,"Aggiornato ordine categorie");
	}
	
	/* Codice di gestione del drag and drop */
	
	/**
	 * Listener per il rilascio della categoria spostata
	 */
	private DragNDropListView.DropListener mDropListener = 
        new DragNDropListView.DropListener() {
            public void onDrop(int from, int to) {
                // The adapter data changes without notifyDataSetChanged, so invalidateViews is
                // what redraws the rows.
                CategoryAdapter adapter = (CategoryAdapter)mCategoryList.getAdapter();
                adapter.onDrop(from, to);
                mCategoryList.invalidateViews();
            }
        };
        
    /**
     * Listener per la rimozione di una categoria dalla lista
     */
    private DragNDropListView.RemoveListener mRemoveListener =
        new DragNDropListView.RemoveListener() {
            @Override
            public void onRemove(int which) {
            	CategoryAdapter adapter = (CategoryAdapter)mCategoryList.getAdapter();
                adapter.onRemove(which);
                mCategoryList.invalidateViews();
			}
        };
        
    /**
     * Listener generale per controllare lo spostamento
     */
    private DragNDropListView.DragListener mDragListener = new DragNDropListView.DragListener() {
    	
    	 int backgroundColor = 0xE0103010;
    	 int defaultBackgroundColor;
         
         public void onDrag(int x, int y, ListView listView) {
           //Per ora vuoto
         }
         
         public void onStartDrag(View itemView) {
        	 Log.d(TAG,"Inizio spostamento categoria");
        	 // The original row is hidden while it is dragged and shown again in onStopDrag.
        	 itemView.setVisibility(View.INVISIBLE);
        	 // The current background is saved before it is overwritten, so onStopDrag can restore
        	 // it.
        	 defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
        	 itemView.setBackgroundColor(backgroundColor);
         }
         
         public void onStopDrag(View itemView) {
        	 Log.d(TAG,"Fine spostamento categoria");
        	 itemView.setVisibility(View.VISIBLE);
        	 itemView.setBackgroundColor(defaultBackgroundColor);
        	 
        	 // This only marks the order as changed. It is written to the database later, in
        	 // onPause, which keeps drags from causing a database write each time.
        	 mIsCategoryOrderModified = true;
         }
     };
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
	protected void onPause() {
		super.onPause();
	    
	    // Controllo se l'ordine delle categorie è stato modificato
	    if(mIsCategoryOrderModified){
	    	// Aggiorno l'ordine delle categorie
	    	updateCategoryOrder();
	    	
	    	// Ripristino la condizione iniziale
	    	mIsCategoryOrderModified = false;
	    }
	}
    
    /**
     * Task rimozione categoria
     */
    private class RemoveDataTask extends AsyncTask<Integer,Void, Boolean> {
    	ProgressDialog mProgressDialog;
    	
    	protected void onPreExecute(){
    		mProgressDialog = new ProgressDialog(mContext);
    		// The progress dialog cannot be cancelled, so the user waits for the deletion to
    		// finish.
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.setIndeterminate(false);
    		mProgressDialog.setMessage(mLanguageUtils.loadTraduction(21));
    		mProgressDialog.show();
    	}
    	
    	protected Boolean doInBackground(final Integer... param){
    		
    		// Estraggo l'ID della categoria da rimuovere
    		int categoryID = param[0];
    		
            // Cancello la categoria dal database
            DBCategory mCategoryTable = new DBCategory();
            mCategoryTable.DeleteByID(categoryID);
            
            return true;
        }
    	
    	protected void onPostExecute(Boolean result) {
    	    mProgressDialog.dismiss();
    		Toast.makeText(mContext, mLanguageUtils.loadTraduction(22), Toast.LENGTH_SHORT).show();
            
            // Ricarico la lista
            loadCategories();
        }
    }
    
	/**
	 * Adattatore categoria
	 */
	private class CategoryAdapter extends BaseAdapter {
		private int mRowLayout = R.layout.list_categories;
		private LayoutInflater mLayoutInflater;
		
		/**
		 * Drops and removes change this list in place. Its order is the order that
		 * updateCategoryOrder saves.
		 */
		public ArrayList<HashMap<String, Object>> mDataMap;
	
		public CategoryAdapter(ArrayList<HashMap<String, Object>> dataMap) {
			mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDataMap = dataMap;
		}
		
		/**
		 * Ritorna il numero di categorie
		 * 
		 * @return		Numero di categorie
		 */
		public int getCount(){
			return mDataMap.size();
		}
		
		public Map getItem(int position){
			return mDataMap.get(position);
		}
		
		public long getItemId(int position){
			Map mMap = mDataMap.get(position);
			// The "ID" value must be an Integer. It becomes the 'id' passed to the click listeners
			// and the ID saved as the order.
			return (Integer) mMap.get("ID");
		}
		
		public int getElementCount(int position){
			Map mMap = mDataMap.get(position);
			// "numberOfElements" must be an Integer. The remove action reads it to decide whether
			// to ask for confirmation.
			return (Integer)mMap.get("numberOfElements");
		}
		
		public View getView(int pos, View rowView, ViewGroup parent) {
			ViewHolder mHolder;
			if(rowView == null){
				rowView = mLayoutInflater.inflate(mRowLayout, null);
				mHolder = new ViewHolder();
				mHolder.Icon = (ImageView)rowView.findViewById(R.listCategories.image);
				mHolder.Title = (TextView)rowView.findViewById(R.listCategories.title);
				mHolder.Description = (TextView)rowView.findViewById(R.listCategories.description);
				mHolder.NumberOfElements = (TextView)rowView.findViewById(R.listCategories.numberOfElements);
				rowView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)rowView.getTag();
			}
		
			Map mMap = mDataMap.get(pos);
			
			// Imposto l'immagine
			String mIconName = (String)mMap.get("image");
			Bitmap mBitmap;
		    // "default" selects the bundled icon. Any other name is loaded from the categories
		    // image folder at 70x70. If loading returns null, the bundled icon is shown.
		    if(mIconName.equals("default")){
		    	mHolder.Icon.setImageResource(R.drawable.icon_photo);
		    }else{
		    	mBitmap = ImageUtils.LoadImage(PathUtils.CATEGORIES_IMAGE + mIconName,70,70);
		    	if(mBitmap != null){
		    		mHolder.Icon.setImageBitmap(mBitmap);
		    	}else{
		    		mHolder.Icon.setImageResource(R.drawable.icon_photo);
		    	}
		    }
		    
		    // Imposto il titolo 
		    mHolder.Title.setText((String)mMap.get("title"));
		    
		    // Imposto la descrizione
		    String mDescriptionText = (String)mMap.get("description");
		    // An empty description hides its view and centres the title vertically in the row.
		    if(mDescriptionText.equals("")){
		    	mHolder.Description.setVisibility(View.GONE);
		    	
		    	// Carico i parametri
		    	RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mHolder.Title.getLayoutParams();
		    	mParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		    	
		    }else{
		    	// A recycled row may come from one without description
		    	mHolder.Description.setVisibility(View.VISIBLE);
		    	((RelativeLayout.LayoutParams) mHolder.Title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL,0);
		    	mHolder.Description.setText(mDescriptionText);
		    }
		    
		    // Imposto il numero di elementi
		    mHolder.NumberOfElements.setText(Integer.toString((Integer)mMap.get("numberOfElements")));
			
			return rowView;
		}
		
		/**
		 * Gestisce la rimozione di una categoria
		 * 
		 * @param which		Categoria da eliminare (index)
		 */
		public void onRemove(int which) {
			// Out-of-range indexes are ignored, so a stray remove callback leaves the data
			// unchanged.
			if (which < 0 || which >= mDataMap.size()) return;
			mDataMap.remove(which);
		}
	
		/**
		 * Gestisce il drop di una categoria
		 * 
		 * @param from	Categoria da spostare (index)
		 * @param to	Destinazione (index)
		 */
		public void onDrop(int from, int to) {
			// The item is removed before it is inserted, so 'to' indexes the shortened list. For
			// example, moving from 0 to 2 in [A,B,C,D] gives [B,C,A,D]. Both indexes must be in
			// range, because there is no check here.
			HashMap<String,Object> mTempMap = mDataMap.get(from);
			mDataMap.remove(from);
			
			mDataMap.add(to, mTempMap);
		}
		
		// Variabili d'appoggio al layout di ogni riga
		class ViewHolder {
			ImageView Icon;
			TextView Title;
			TextView Description;
			TextView NumberOfElements;
		}
	}
	
	/**
	 * Adattatore per la ricerca elementi
	 */
	private class ElementAdapter extends BaseAdapter {
		private int mRowLayout = R.layout.list_search_elements;
		private LayoutInflater mLayoutInflater;
		
		/** Contiene le mappe */
		public ArrayList<HashMap<String, Object>> mDataMap;
		
		/** Controlla che sia la primissima visualizzazione della riga oppure no */
		private boolean mFirstView[];
	
		public ElementAdapter(ArrayList<HashMap<String, Object>> dataMap) {
			mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDataMap = dataMap;
			
			// Inizializzo il vettore della prima visualizzazione della riga
			mFirstView = new boolean[dataMap.size()];
			for(int i=0;i<mFirstView.length;i++){
				mFirstView[i] = true;
			}
		}
		
		/**
		 * Ritorna il numero di elementi
		 * 
		 * @return		Numero di elementi
		 */
		public int getCount(){
			return mDataMap.size();
		}
		
		public Map getItem(int position){
			return mDataMap.get(position);
		}
		
		public long getItemId(int position){
			Map mMap = mDataMap.get(position);
			return (Integer) mMap.get("ID");
		}
		
		public int getElementCategoryID(int position){
			Map mMap = mDataMap.get(position);
			return (Integer) mMap.get("categoryID");
		}
		
		/**
		 * Comunica che non è più la prima visualizzazione per nessuna riga
		 */
		public void showRestRow(){
			// This runs once the last visible child has been animated. After it, rows that scroll
			// into view later are drawn visible without waiting for an animation.
			for(int i=0;i<mFirstView.length;i++){
				mFirstView[i] = false;
			}
		}
		
		public View getView(int pos, View rowView, ViewGroup parent) {
			ViewHolder mHolder;
			if(rowView == null){
				rowView = mLayoutInflater.inflate(mRowLayout, null);
				mHolder = new ViewHolder();
				mHolder.Title = (TextView)rowView.findViewById(R.listSearchElements.description);
				mHolder.Category = (TextView)rowView.findViewById(R.listSearchElements.category);
				rowView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)rowView.getTag();
			}
		
			Map mMap = mDataMap.get(pos);
			
			// Imposto il titolo
		    mHolder.Title.setText((String)mMap.get("description"));
		    
		    // Imposto la categoria
		    mHolder.Category.setText(Html.fromHtml((String)mMap.get("category")));
			
		    if(mFirstView[pos]){
		    	// Nascondo la riga per la sua animazione
		    	rowView.setVisibility(View.INVISIBLE);
		    }else{
		    	// Visualizzo la riga
		    	rowView.setVisibility(View.VISIBLE);
		    }
		    
		    // A row is hidden only the first time its position is drawn. animationRowList makes
		    // the hidden rows visible and animates them, and every later redraw of that position
		    // shows the row at once.
		    mFirstView[pos] = false;
		    
			return rowView;
		}
		
		// Variabili d'appoggio al layout di ogni riga
		class ViewHolder {
			TextView Title;
			TextView Category;
		}
	}
}
