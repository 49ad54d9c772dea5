package com.briremex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategoryElement;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.widget.ActionItem;
import com.briremex.widget.DragNDropListView;
import com.briremex.widget.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the elements of the category, allows drag-and-drop reordering, and writes the new order to
 * the database when the fragment pauses.
 */
public class CategoryFragmentElements extends Fragment {
	private final String TAG = "SD " + CategoryFragmentElements.class.getSimpleName();
	/*
	 * Costanti
	 */
	// Codici per le attività aperte
	private final int ADD_ELEMENT = 1;
	private final int EDIT_ELEMENT = 2;
	private final int REMOVE_ELEMENT = 3;
	/*
	 * Oggetti
	 */
	private Context mContext;
	private Activity mActivity;
	private LanguageUtils mLanguageUtils;
	private Bundle mCategoryParams;
	private DragNDropListView mElementList;
	private LinearLayout mEmptyLayout;

	/*
	 * Variabili globali
	 */
	private int mCategoryID = 0;
	private boolean mIsElementOrderModified = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
		mActivity = activity;
		mLanguageUtils = new LanguageUtils(mContext, CategoryFragmentElements.class, SettingsUtils.loadLanguage());

		/*
		 * Parametri passati all'attività per la visualizzazione della categoria
		 */
		// Recupero i paramentri inviati
		mCategoryParams = activity.getIntent().getBundleExtra("category");
		// Without the bundle, mCategoryID stays 0 and that value is used for loading and for new
		// elements.
		if(mCategoryParams != null) {
			// Recupero l'ID della categoria
			mCategoryID = mCategoryParams.getInt("ID", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container == null) {
			return null;
		}

		final LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.fragment_category_elements, container, false);

		/*
		 * Pulsante per l'aggiunta di un nuovo elemento
		 */
		final Button mAddElement = (Button) mView.findViewById(R.fragmentCategoryElement.addElement);
		mAddElement.setText(mLanguageUtils.loadTraduction(11));
		mAddElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, EditElement.class);

				Bundle mParams = new Bundle();
				mParams.putInt("ID", mCategoryID);

				mIntent.putExtra("category", mParams);
				startActivityForResult(mIntent, ADD_ELEMENT);

				mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		/*
		 * Elenco degli elementi
		 */
		mElementList = (DragNDropListView) mView.findViewById(R.fragmentCategoryElement.elementList);
		mElementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id) {
				Intent mIntent = new Intent(mContext, ViewElement.class);
				/*
				 * Informazioni della categoria (ID)
				 */
				Bundle mCategoryParams = new Bundle();
				// ID della categoria
				mCategoryParams.putInt("ID", ((ElementAdapter) mElementList.getAdapter()).getElementCategoryID(position));
				// Assegno i valori
				mIntent.putExtra("category", mCategoryParams);
				
				/*
				 * Informazioni sull'elemento (ID)
				 */
				Bundle mElementParams = new Bundle();
				// ID dell'elemento
				mElementParams.putInt("ID", (int) id);
				// Assegno i valori
				mIntent.putExtra("element", mElementParams);

				startActivity(mIntent);
				mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		/*
		 * Parametri per l'elenco
		 */
		// Attivazione lista drag&drop
		mElementList.setDragNDrop(true);
		// Procedura per il rilascio dell'elemento
		mElementList.setDropListener(mDropListener);
		// Procedura per la rimozione dell'elemento
		mElementList.setRemoveListener(mRemoveListener);
		// Durante lo spostamento dell'elemento
		mElementList.setDragListener(mDragListener);

		/*
		 * Messaggio che indica l'assenza di elementi
		 */
		mEmptyLayout = (LinearLayout) mView.findViewById(R.fragmentCategoryElement.empty);
		final TextView mEmptyMessage = (TextView) mView.findViewById(R.fragmentCategoryElement.emptyMessage);
		// Messaggio
		mEmptyMessage.setText(mLanguageUtils.loadTraduction(10));

		return mView;
	}

	@Override
	public void onPause() {
		super.onPause();

		/*
		 * Se ho modificato l'ordine salvo i cambiamenti
		 */
		if(mIsElementOrderModified) {
			// Only a finished drag sets this flag. Saving here, before onResume reloads, means the
			// reload reads back the new order.
			updateElementOrder();
		}
	}

	/*
	 * Aggiorna l'ordine degli elementi
	 */
	private void updateElementOrder() {
		// Recupero l'adapter
		ListAdapter mAdapter = mElementList.getAdapter();
		// Controllo se si tratta dell'oggetto corretto 
		if(mAdapter instanceof ElementAdapter) {
			// Converto l'oggetto corretto
			ElementAdapter mElementAdapter = (ElementAdapter) mAdapter;

			/*
			 * Aggiorno ogni elemento dell'elenco con la nuova posizione
			 */
			for(int i = 0; i < mElementAdapter.getCount(); i++) {
				// Positions start from 1: rows 0, 1, 2 are stored with orders 1, 2, 3.
				DBCategoryElement mElementTable = new DBCategoryElement();
				// Passo nella tabella l'ID
				mElementTable.setID((int) mElementAdapter.getItemId(i));
				// Aggiorno l'ordine (dall'uno)
				mElementTable.updateOrderByID(i + 1);
			}
		}
		Log.d(TAG, "Aggiornato ordine elementi");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up elements added or edited in other activities. It also
		// replaces the adapter and its first-view flags.
		loadElements();
	}

	/**
	 * Carico l'elenco degli elementi
	 */
	private void loadElements() {
		// Carico l'elenco degli elementi
		DBCategoryElement mElementTable = new DBCategoryElement();
		// A result of 1 means rows were found, 2 means the category is empty, and anything else is
		// an error and shows a toast.
		DatabaseResult mElementResult = mElementTable.loadOrderedElementByCategoryID(mCategoryID);
		// Controllo se sono stati trovati elementi
		if(mElementResult.getResult() == DatabaseResult.Loading.EXISTS) {
			// Elenco dei dati da inserire nella lista
			ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

			// A do-while is used because a result of 1 leaves the table already on the first row.
			do {
				// Aggiungo una riga con i dati dell'elemento
				HashMap<String, Object> mHashMap = new HashMap<String, Object>();

				// Parametri
				mHashMap.put("ID", mElementTable.getID());
				mHashMap.put("description", mElementTable.getDescription());
				mHashMap.put("categoryID", mElementTable.getCategoryID());

				// Inserisco la riga
				mData.add(mHashMap);
			} while(mElementTable.nextResult());

			// Adattatore per la lista degli elementi
			ElementAdapter mAdapter = new ElementAdapter(mData);
			// Indico l'adapter
			mElementList.setAdapter(mAdapter);

			// Visibilità della lista
			mElementList.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);

			/*
			 * Animazione per le righe
			 */
			mElementList.postDelayed(new Runnable() {
				public void run() {
					animationRowList();
				}

			}, 10);

			/*
			 * Pressione prolungata su una riga
			 */
			mElementList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int pos, final long id) {
					// The long-press menu is attached only when elements exist.
					final QuickAction mItemQuickAction = new QuickAction(mContext, 0);
					
					// Modifica elemento
					mItemQuickAction.addActionItem(new ActionItem(EDIT_ELEMENT, mLanguageUtils.loadTraduction(1), getResources().getDrawable(R.drawable.icon_edit)));
					// Rimuovi elemento
					mItemQuickAction.addActionItem(new ActionItem(REMOVE_ELEMENT, mLanguageUtils.loadTraduction(2), getResources().getDrawable(R.drawable.icon_remove)));

					/*
					 * Quando viene selezionata un'opzione
					 */
					mItemQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int actionPos, int actionId) {
							switch(actionId) {
							case EDIT_ELEMENT:
								Intent mIntent = new Intent(mContext, EditElement.class);
								/*
								 * Informazioni della categoria (ID)
								 */
								Bundle mCategoryParams = new Bundle();
								// ID della categoria
								mCategoryParams.putInt("ID", ((ElementAdapter) mElementList.getAdapter()).getElementCategoryID(pos));
								// Assegno i valori
								mIntent.putExtra("category", mCategoryParams);
								
								/*
								 * Informazioni sull'elemento (ID)
								 */
								Bundle mElementParams = new Bundle();
								// ID dell'elemento
								mElementParams.putInt("ID", (int) id);
								// Assegno i valori
								mIntent.putExtra("element", mElementParams);

								startActivity(mIntent);
								mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								break;
							case REMOVE_ELEMENT:
								// Removal asks for confirmation first and then deletes in a
								// background task.
								showRemoveElementConfirm((int) id);
								break;
							}
						}
					});

					mItemQuickAction.show(v);

					Log.d(TAG, "Click prolungato sull'elemento " + Integer.toString(pos));
					return true;
				}
			});
		} else if(mElementResult.getResult() == DatabaseResult.Loading.NOTEXISTS) {
			// Nessun elemento inserito
			mElementList.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(3), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Animazione per la visualizzazione dell'elenco degli elementi
	 */
	private void animationRowList() {
		// Indicizzazione delle righe
		for(int i = 0; i < mElementList.getChildCount(); i++) {
			// Only rows currently on screen are animated. The start offset staggers them by 90 ms
			// each, so the fourth row (i = 3) starts after 270 ms.
			View mRow = mElementList.getChildAt(i);
			// Resetto l'introduzione
			mRow.setVisibility(View.VISIBLE);
			// Animazione dell'item
			Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_row_with_alpha_right_to_left);
			// Inizio temporale
			mAnimation.setStartOffset(i * 90);
			// Attivo l'animazione
			mAnimation.reset();
			// Rimuovo animazioni precedenti
			mRow.clearAnimation();
			// Inizio l'animazione
			mRow.startAnimation(mAnimation);

			// L'ultima riga attiva la visualizzazione della restante lista
			if(i == mElementList.getChildCount() - 1) {
				((CategoryFragmentElements.ElementAdapter) mElementList.getAdapter()).showRestRow();
			}
		}
	}

	/**
	 * Conferma per la rimozione di un elemento
	 * 
	 * @param elementID
	 */
	private void showRemoveElementConfirm(final int elementID) {
		// Create custom dialog object
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		// Set dialog title, icon, message, etc
		mBuilder.setTitle(mLanguageUtils.loadTraduction(4))
		.setMessage(mLanguageUtils.loadTraduction(5))
		.setIcon(R.drawable.icon_alert)
		.setCancelable(false)
		// Conferma
		.setPositiveButton(mLanguageUtils.loadTraduction(6), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The delete runs off the UI thread. After it, the list and the expiry-dates page
				// are both reloaded.
				new RemoveDataTask().execute(elementID);
			}
		})
		// Annulla
		.setNegativeButton(mLanguageUtils.loadTraduction(7), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		mBuilder.create().show();
	}

	/**
	 * Rimuove l'elemento dal database
	 */
	private class RemoveDataTask extends AsyncTask<Integer, Void, Boolean> {
		// Dialog di attesa
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			// Dialog di attesa dell'elemento
			mProgressDialog = new ProgressDialog(mContext);
			// Impedisco di chiudere manualmente la finestra
			mProgressDialog.setCancelable(false);
			// Imposto la barra come non indeterminata
			mProgressDialog.setIndeterminate(false);
			// Imposto il messaggio
			mProgressDialog.setMessage(mLanguageUtils.loadTraduction(9));
			// Visualizzo il dialog
			mProgressDialog.show();			
		}

		@Override
		protected Boolean doInBackground(Integer... param) {
			// ID dell'elemento
			int mElementID = param[0];

			// Carico l'elemento
			DBCategoryElement mElementTable = new DBCategoryElement();
			// Elimino
			mElementTable.DeleteByID(mElementID);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Elimino il dialog d'attesa
			mProgressDialog.dismiss();

			// Avviso l'utente
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(8), Toast.LENGTH_SHORT).show();

			// Indicizzo nuovamente gli elementi della lista
			loadElements();
			
			// Sotto voce "Scadenziario"
			CategoryFragmentExpiryDates.loadExpiryDates();
		}
	}

	/*
	 * Durante il trascinamento dell'elemento
	 */
	private DragNDropListView.DragListener mDragListener = new DragNDropListView.DragListener() {
		// ARGB highlight color used while a row is dragged.
		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			Log.d(TAG, "Inizio spostamento elemento");
			itemView.setVisibility(View.INVISIBLE);
			// The row's previous background color is kept so onStopDrag can restore it.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
		}

		@Override
		public void onStopDrag(View itemView) {
			Log.d(TAG, "Fine spostamento elemento");
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			// Si è modificato l'ordine
			mIsElementOrderModified = true;
		}
	};

	/*
	 * Al rilascio dell'elemento trascinato
	 */
	private DragNDropListView.DropListener mDropListener = new DragNDropListView.DropListener() {
		public void onDrop(int from, int to) {
			// Elemento spostato
			ElementAdapter adapter = (ElementAdapter) mElementList.getAdapter();
			// Row maps move together with their "ID", so updateElementOrder writes each ID's new
			// position.
			adapter.onDrop(from, to);
			// Aggiornamento
			mElementList.invalidateViews();
		}
	};

	/*
	 * Durante la rimozione dell'elemento
	 */
	private DragNDropListView.RemoveListener mRemoveListener = new DragNDropListView.RemoveListener() {
		public void onRemove(int which) {
			ElementAdapter adapter = (ElementAdapter) mElementList.getAdapter();
			// This removes the row only from the in-memory list. The database is untouched, and
			// the row returns on the next load.
			adapter.onRemove(which);

			// Aggiornamento
			mElementList.invalidateViews();
		}
	};

	/*
	 * Adattatore per l'elenco degli elementi
	 */
	private class ElementAdapter extends BaseAdapter {
		private int mRowLayout = R.layout.list_elements;
		private LayoutInflater mLayoutInflater;
		private boolean mFirstView[];
		public ArrayList<HashMap<String, Object>> mDataMap;

		/*
		 * Controllo i parametri
		 */
		public ElementAdapter(ArrayList<HashMap<String, Object>> dataMap) {
			super();
			mDataMap = dataMap;

			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inizializzo l'array di booleani
			mFirstView = new boolean[dataMap.size()];

			// Indicizzo l'array
			for(int i = 0; i < mFirstView.length; i++) {
				mFirstView[i] = true;
			}
		}

		/*
		 * Dimensione del mappatura dei dati
		 */
		@Override
		public int getCount() {
			return mDataMap.size();
		}

		@Override
		public Map getItem(int position) {
			return mDataMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			Map mMap = mDataMap.get(position);
			// "ID" is stored as an Integer and widened to long, because the adapter API uses long
			// ids.
			return (Integer) mMap.get("ID");
		}

		/**
		 * @param position
		 * @return ID della categoria
		 */
		public int getElementCategoryID(int position) {
			return (Integer) mDataMap.get(position).get("categoryID");
		}

		/**
		 * Mostra il resto dell'elenco
		 */
		public void showRestRow() {
			for(int i = 0; i < mFirstView.length; i++) {
				mFirstView[i] = false;
			}
		}

		/*
		 * Visualizza un elemento dell'elenco
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Controllo la registrazione dell'oggetto
			if(convertView == null) {
				// Imposto il layout per questo oggetto
				convertView = mLayoutInflater.inflate(mRowLayout, null);

				holder = new ViewHolder();
				holder.Title = (TextView) convertView.findViewById(R.listElements.description);

				// Identificativo per la posizione
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Dati per la riga nella posizione
			Map mMap = mDataMap.get(position);

			// Titolo dell'elemento
			holder.Title.setText((String) mMap.get("description"));

			// Nascondo l'elemento se necessario
			if(mFirstView[position]) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
			// Each position is hidden only on its first draw. Later draws show it normally.
			mFirstView[position] = false;

			// Row view
			return convertView;
		}

		/**
		 * Static layout elements in ListView.
		 * Used to prevent calls to findViewById() on each row.
		 */
		class ViewHolder {
			TextView Title;
		}

		/**
		 * Rimuove l'elemento dall'elenco
		 * @param which
		 */
		public void onRemove(int which) {
			// Out-of-range indexes are ignored.
			if(which < 0 || which >= mDataMap.size())
				return;
			mDataMap.remove(which);
		}

		/**
		 * Elemento spostato nelle posizioni
		 * 
		 * @param from
		 * @param to
		 */
		public void onDrop(int from, int to) {
			// The row is removed before being inserted, so "to" indexes into the shortened list.
			// For example, [A, B, C] with from 0 and to 2 becomes [B, C, A].
			HashMap<String, Object> mTempMap = mDataMap.get(from);
			mDataMap.remove(from);
			mDataMap.add(to, mTempMap);
		}
	}
}
