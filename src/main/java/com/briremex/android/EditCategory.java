/*
 * Lets the user create a category or edit an existing one: a title, a description, an icon chosen
 * in PickIcon and an ordered list of named fields. onCreate reads the category ID from the intent;
 * 0 starts an empty list, and any other value makes loadCategoryData fill the form from DBCategory
 * and DBCategoryField. The field list lives in mFields, whose maps hold "title" and "ID", with
 * mNumberOfFields rising and falling with it. Every add, move, rename or removal changes mFields
 * and then calls refreshFieldList, which rebuilds all rows from it and ends with one input row for
 * a new field. saveCategory writes the category, then its icon file, then each field in list
 * order, while onResume and onActivityResult handle the exit flag shared with Main and the lock
 * screen.
 */
package com.briremex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.briremex.database.DatabaseResult;
import com.briremex.database.table.DBCategory;
import com.briremex.database.table.DBCategoryField;
import com.briremex.helpers.ImageUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.PathUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.helpers.StringUtils;
import com.briremex.widget.ActionItem;
import com.briremex.widget.ImageButton;
import com.briremex.widget.QuickAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Activity per la modifica di una nuova categoria
 */
public class EditCategory extends Activity
{

	/**
	 * Variabile utilizzata nei moduli anteriori per segnalare la richiesta di uscita dall'applicazione
	 */
	public static int EXIT_REQUESTED = 0;

	/**
	 * Tag dell'activity per i log
	 */
	private final String TAG = "SD " + EditCategory.class.getSimpleName();

	/**
	 * Contesto dell'application
	 */
	private Context mContext;

	/**
	 * ScrollView all'interno della quale viene visualizzato l'elenco dei campi per le schede
	 */
	private ScrollView mScrollView;

	/**
	 * Contiene per ogni campo il titolo e l'ID
	 */
	private ArrayList<HashMap<String, Object>> mFields = new ArrayList<HashMap<String, Object>>();

	/**
	 * Risorsa selezionata nella classe <code>PickIcon</code>
	 */
	private int mResIcon = -1;

	/**
	 * Nome del file immagine
	 */
	private String mPathIcon = "default";

	/**
	 * Numero di campi definiti nell'activity
	 */
	private int mNumberOfFields = 0;

	/**
	 * In un'imminente operazione si rende necessario far scorrere verso il basso la <code>ScrollView</code>
	 */
	private boolean mScrollDown = false;

	/**
	 * ImageView contenente l'icona della categoria
	 */
	private ImageView mIcon;

	/**
	 * Classe per il caricamento della lingua
	 */
	private LanguageUtils mLanguageUtils;

	/**
	 * ID della categoria in esame
	 */
	private int mCategoryID = 0;

	/**
	 * Valore di ritorno dalla classe <code>PickIcon</code>
	 */
	private final int PICK_ICON = 1;

	/**
	 * Valore di ritorno dall'avvio della classe <code>SblockCombination</code>
	 */
	private final int SBLOCK = 2;

	/**
	 * Inizializzazione dell'activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate and setContentView must run first, because every findViewById below reads
		// views from the inflated screen_edit_category layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_edit_category);

		// The activity itself is the context used for inflaters, toasts, dialogs and the intents
		// it starts.
		mContext = this;
		mScrollView = (ScrollView) findViewById(R.editCategory.scrollView);

		// Every visible string comes from loadTraduction with a numeric key, so labels, hints,
		// toasts and dialog texts follow the language returned by SettingsUtils.loadLanguage.
		mLanguageUtils = new LanguageUtils(mContext, EditCategory.class, SettingsUtils.loadLanguage());

		// The caller passes the category to edit as an int "ID" inside a Bundle extra named
		// "category"; if the bundle or the ID is missing, mCategoryID stays 0, which the rest of
		// the class treats as creating a new category.
		Bundle mParams = getIntent().getBundleExtra("category");
		if (mParams != null)
		{
			mCategoryID = mParams.getInt("ID", 0);
			Log.d(TAG, "Modifica della categoria con ID " + Integer.toString(mCategoryID));
		}

		TextView mIconTitle = (TextView) findViewById(R.editCategory.iconTitle);
		mIconTitle.setText(mLanguageUtils.loadTraduction(5));

		TextView mIconText = (TextView) findViewById(R.editCategory.iconText);
		mIconText.setText(mLanguageUtils.loadTraduction(6));

		mIcon = (ImageView) findViewById(R.editCategory.icon);
		// Tapping the icon opens PickIcon for a result; the chosen drawable resource comes back in
		// onActivityResult under the request code PICK_ICON.
		mIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(mContext, PickIcon.class), PICK_ICON);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		TextView mTitleTitle = (TextView) findViewById(R.editCategory.titleTitle);
		mTitleTitle.setText(mLanguageUtils.loadTraduction(7));

		EditText mTitle = (EditText) findViewById(R.editCategory.title);
		mTitle.setHint(mLanguageUtils.loadTraduction(8));

		TextView mDescriptionTitle = (TextView) findViewById(R.editCategory.descriptionTitle);
		mDescriptionTitle.setText(mLanguageUtils.loadTraduction(9));

		EditText mDescription = (EditText) findViewById(R.editCategory.description);
		mDescription.setHint(mLanguageUtils.loadTraduction(10));

		TextView mFieldTitle = (TextView) findViewById(R.editCategory.fieldTitle);
		mFieldTitle.setText(mLanguageUtils.loadTraduction(11));

		ImageButton mSaveButton = (ImageButton) findViewById(R.editCategory.save);
		// Validation and all database writes happen in saveCategory; the screen closes from there
		// only after a field has been stored.
		mSaveButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				saveCategory();
			}
		});

		LinearLayout mPrevious = (LinearLayout) findViewById(R.actionbarEditCategory.previous);
		mPrevious.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// This calls the overridden finish below, so leaving by the back area also plays
				// the fade transition and hides the keyboard.
				finish();
			}
		});

		// Each of the four info icons gets its own QuickAction holding a single item with a help
		// text, and a tap shows that popup anchored to the tapped icon.
		final QuickAction mIconQuickAction = new QuickAction(mContext, 1);
		mIconQuickAction.addActionItem(new ActionItem(0, mLanguageUtils.loadTraduction(12)));
		ImageView mIconInformations = (ImageView) findViewById(R.editCategory.iconInformations);
		mIconInformations.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mIconQuickAction.show(v);
			}
		});

		final QuickAction mTitleQuickAction = new QuickAction(mContext, 1);
		mTitleQuickAction.addActionItem(new ActionItem(0, mLanguageUtils.loadTraduction(13)));
		ImageView mTitleInformations = (ImageView) findViewById(R.editCategory.titleInformations);
		mTitleInformations.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mTitleQuickAction.show(v);
			}
		});

		final QuickAction mDescriptionQuickAction = new QuickAction(mContext, 1);
		mDescriptionQuickAction.addActionItem(new ActionItem(0, mLanguageUtils.loadTraduction(14)));
		ImageView mDescriptionInformations = (ImageView) findViewById(R.editCategory.descriptionInformations);
		mDescriptionInformations.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mDescriptionQuickAction.show(v);
			}
		});

		final QuickAction mFieldQuickAction = new QuickAction(mContext, 1);
		mFieldQuickAction.addActionItem(new ActionItem(0, mLanguageUtils.loadTraduction(15)));
		ImageView mFieldInformations = (ImageView) findViewById(R.editCategory.fieldInformations);
		mFieldInformations.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mFieldQuickAction.show(v);
			}
		});

		// For a new category only the input row is added, at position 0 because mNumberOfFields is
		// still 0, and keys 2 and 1 give the screen and button titles; for an edit, keys 4 and 3
		// are used and loadCategoryData builds the rows.
		if (mCategoryID == 0)
		{
			addRowField(null, mNumberOfFields);

			setScreenTitle(mLanguageUtils.loadTraduction(2));
			setButtonTitle(mLanguageUtils.loadTraduction(1));
		}
		else
		{
			setScreenTitle(mLanguageUtils.loadTraduction(4));
			setButtonTitle(mLanguageUtils.loadTraduction(3));

			loadCategoryData();

			Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.icon_save);
			mSaveButton.setCompoundDrawables(mDrawable, null, null, null);
		}
	}

	/**
	 * Risposta di ritorno di un activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PICK_ICON:
				// Only RESULT_OK is handled, so a cancelled picker leaves the icon untouched; a
				// returned -1 also clears any earlier pick in mResIcon, so saveCategory then
				// writes no new icon file.
				if (resultCode == RESULT_OK)
				{
					if (data != null)
					{
						mResIcon = data.getIntExtra("icon_resource", -1);
						if (mResIcon != -1)
						{
							mIcon.setImageResource(mResIcon);
							Log.d(TAG, "Risorsa icona: " + Integer.toString(mResIcon));
						}
						else
						{
							Toast.makeText(mContext, mLanguageUtils.loadTraduction(16), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(mContext, mLanguageUtils.loadTraduction(16), Toast.LENGTH_SHORT).show();
						Log.e(TAG, "Il valore 'data' è nullo ");
					}
				}

			break;

			case SBLOCK:
				// The unlock screen must return RESULT_OK; any other result counts as a refusal,
				// so Main's exit flag is raised and this activity closes.
				if (resultCode == RESULT_OK)
				{
					Log.d(TAG, "Applicazione sbloccata");
				}
				else
				{
					Main.EXIT_REQUESTED = 1;
					finish();
				}
			break;
		}
	}

	/**
	 * Operazioni da eseguire nel momento in cui l'activity torna in primo piano
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// When an exit is pending the activity finishes and the lock checks are skipped; otherwise
		// SettingsUtils.checkAutomaticBlock runs ahead of the isBlocked test in checkBlock.
		if (!checkExit())
		{
			SettingsUtils.checkAutomaticBlock();

			checkBlock();
		}
	}

	/**
	 * Controlla (se richiesta) l'uscita dall'applicazione.
	 * 
	 * @return <code>true</code> Se si esce dall'applicazione
	 */
	private boolean checkExit()
	{
		// mCheck starts true and is cleared only when no exit is pending.
		boolean mCheck = true;

		// The flag is consumed: it is reset to 0 here so that a later onResume does not exit
		// again, and it is passed on by setting Main.EXIT_REQUESTED to 1 before finishing.
		if (EXIT_REQUESTED == 1)
		{
			EXIT_REQUESTED = 0;
			Main.EXIT_REQUESTED = 1;

			Log.d(TAG, "Richiesta uscita dall'applicazione");
			finish();
		}
		else
		{
			mCheck = false;
		}

		return mCheck;
	}

	/**
	 * Controllo del blocco dell'applicazione
	 */
	private void checkBlock()
	{
		if (SettingsUtils.isBlocked())
		{
			// When the app is locked, SblockCombination starts with scope "sblock", and its answer
			// arrives in onActivityResult under SBLOCK, where anything but RESULT_OK closes this
			// screen.
			Intent mIntent = new Intent(mContext, SblockCombination.class);
			mIntent.putExtra("scope", "sblock");
			startActivityForResult(mIntent, SBLOCK);
		}
	}

	/**
	 * Aggiunge una nuova riga in coda all'elenco
	 * 
	 * @param name
	 *            Valore impostato quando la riga da aggiungere è già esistente
	 * @param position
	 *            Numero di identificazione del campo
	 */
	private void addRowField(String name, final int position)
	{
		// A null or empty name marks the input row for a new field; any other name marks a row
		// showing an entry of mFields, and the two kinds show opposite sets of controls.
		final boolean mIsNewField = (name == null || name.equals("")) ? true : false;

		LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mFieldContent = (LinearLayout) findViewById(R.editCategory.fieldContent);
		final View mView = mLayoutInflater.inflate(R.layout.list_edit_category_field, null);

		TextView mPosition = (TextView) mView.findViewById(R.listEditCategoryField.position);
		// The up, down, remove and modify handlers parse this text back from the row and use it as
		// the index into mFields.
		mPosition.setText(Integer.toString(position));

		final TextView mFieldName = (TextView) mView.findViewById(R.listEditCategoryField.name);
		mFieldName.setText(((mIsNewField) ? "" : name));
		// Stored rows show a read-only name, while the input row shows an enabled EditText with
		// hint 29 instead.
		mFieldName.setVisibility((mIsNewField) ? View.GONE : View.VISIBLE);

		final EditText mFieldEditName = (EditText) mView.findViewById(R.listEditCategoryField.editName);
		mFieldEditName.setHint(mLanguageUtils.loadTraduction(29));
		mFieldEditName.setVisibility((mIsNewField) ? View.VISIBLE : View.GONE);
		mFieldEditName.setEnabled(mIsNewField);

		ImageView mUpIcon = (ImageView) mView.findViewById(R.listEditCategoryField.up);
		int mUpIconVisibility = View.VISIBLE;
		// The up arrow is gone on the input row and INVISIBLE, keeping its space so rows stay
		// aligned, on the first entry, since it has nothing above it.
		if (mIsNewField)
		{
			mUpIconVisibility = View.GONE;
		}
		else
		{
			if (position == 0)
			{
				mUpIconVisibility = View.INVISIBLE;
			}
		}
		mUpIcon.setVisibility(mUpIconVisibility);
		mUpIcon.setEnabled(!mIsNewField);
		mUpIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				TextView mPositionText = (TextView) ((View) v.getParent()).findViewById(R.listEditCategoryField.position);

				int mPosition = Integer.parseInt(mPositionText.getText().toString().trim());
				// Swaps with the entry above and rebuilds every row; for example, tapping up on
				// row 2 swaps mFields entries 2 and 1. Row 0 shows no arrow, so index -1 is not
				// reached from the screen.
				Collections.swap(mFields, mPosition, mPosition - 1);

				Log.d(TAG, "Spostato il campo '" + mFields.get(mPosition).get("title") + "' dalla posizione " + Integer.toString(mPosition)
						+ " alla posizione " + Integer.toString(mPosition - 1));

				refreshFieldList();
			}
		});

		ImageView mDownIcon = (ImageView) mView.findViewById(R.listEditCategoryField.down);
		int mDownIconVisibility = View.VISIBLE;
		if (mIsNewField)
		{
			mDownIconVisibility = View.GONE;
		}
		else
		{
			// The last entry is index mNumberOfFields - 1, for example row 2 with three fields, so
			// hiding its down arrow keeps mPosition + 1 inside mFields in the handler below.
			if (position == mNumberOfFields - 1)
			{
				mDownIconVisibility = View.INVISIBLE;
			}
		}
		mDownIcon.setVisibility(mDownIconVisibility);
		mDownIcon.setEnabled(!mIsNewField);
		mDownIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				TextView mPositionText = (TextView) ((View) v.getParent()).findViewById(R.listEditCategoryField.position);

				int mPosition = Integer.parseInt(mPositionText.getText().toString().trim());
				// Swaps with the entry below and rebuilds every row, so the moved field's position
				// text is refreshed too.
				Collections.swap(mFields, mPosition, mPosition + 1);

				Log.d(TAG, "Spostato il campo '" + mFields.get(mPosition).get("title") + "' dalla posizione " + Integer.toString(mPosition)
						+ " alla posizione " + Integer.toString(mPosition + 1));

				refreshFieldList();
			}
		});

		ImageView mRemoveIcon = (ImageView) mView.findViewById(R.listEditCategoryField.remove);
		mRemoveIcon.setVisibility(((mIsNewField) ? View.GONE : View.VISIBLE));
		mRemoveIcon.setEnabled(!mIsNewField);
		mRemoveIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				TextView mPositionText = (TextView) ((View) v.getParent()).findViewById(R.listEditCategoryField.position);
				int mPosition = Integer.parseInt(mPositionText.getText().toString().trim());

				// For a stored category a confirmation dialog comes first, because removeField
				// then deletes the field from the database at once; for a new category nothing is
				// stored yet, so the row goes directly.
				if (mCategoryID > 0)
				{
					showRemoveDialog(mPosition, v);
				}
				else
				{
					removeField(mPosition, v);
				}
			}
		});

		ImageView mConfirmIcon = (ImageView) mView.findViewById(R.listEditCategoryField.confirm);
		mConfirmIcon.setVisibility(((mIsNewField) ? View.VISIBLE : View.GONE));
		mRemoveIcon.setEnabled(!mIsNewField);
		mConfirmIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Setting mScrollDown before adding makes addFieldToList scroll to the bottom and
				// lets the new input row take focus when its slide-in animation ends.
				mScrollDown = true;

				String mFieldNameText = mFieldEditName.getText().toString().trim();

				if (!mFieldNameText.equals(""))
				{
					// New fields are listed with ID 0, while loaded fields keep the ID read from
					// DBCategoryField; saveCategory passes that ID unchanged to setID.
					addFieldToList(mFieldNameText, 0);
				}
				else
				{
					Toast.makeText(mContext, mLanguageUtils.loadTraduction(17), Toast.LENGTH_SHORT).show();
				}
			}
		});

		final ImageView mModifyIcon = (ImageView) mView.findViewById(R.listEditCategoryField.modify);
		if (!mConfirmIcon.isShown())
		{
			mModifyIcon.setVisibility((mIsNewField) ? View.GONE : View.VISIBLE);
		}
		else
		{
			mModifyIcon.setVisibility(View.GONE);
		}
		mModifyIcon.setEnabled(!mIsNewField);
		mModifyIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The modify icon hides itself, then the name slides out to the left; when that
				// animation ends the EditText takes its place, prefilled with the current name,
				// fades in and takes focus.
				v.setVisibility(View.GONE);

				TextView mPositionText = (TextView) ((View) v.getParent()).findViewById(R.listEditCategoryField.position);
				final int mPosition = Integer.parseInt(mPositionText.getText().toString().trim());

				final TextView mName = (TextView) ((View) v.getParent()).findViewById(R.listEditCategoryField.name);
				final EditText mEditName = (EditText) ((View) v.getParent()).findViewById(R.listEditCategoryField.editName);

				Animation mNameAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_category_field_with_alpha_right_to_left);
				mNameAnimation.setAnimationListener(new AnimationListener()
				{
					public void onAnimationStart(Animation animation)
					{
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationEnd(Animation animation)
					{
						mName.setVisibility(View.GONE);
						mEditName.setVisibility(View.VISIBLE);

						mEditName.setEnabled(true);
						mEditName.setText(mName.getText().toString().trim());

						Animation mEditNameAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
						mEditNameAnimation.reset();

						mEditName.clearAnimation();
						mEditName.startAnimation(mEditNameAnimation);

						mEditName.requestFocus();
					}
				});
				mNameAnimation.reset();

				mName.clearAnimation();
				mName.startAnimation(mNameAnimation);

				// Up, down and remove are hidden while renaming, so the row cannot be moved or
				// deleted mid-edit, and the confirm icon gets a new listener replacing the one set
				// for new fields.
				ImageView mUpIcon = (ImageView) ((View) v.getParent()).findViewById(R.listEditCategoryField.up);
				mUpIcon.setVisibility(View.GONE);

				ImageView mDownIcon = (ImageView) ((View) v.getParent()).findViewById(R.listEditCategoryField.down);
				mDownIcon.setVisibility(View.GONE);

				ImageView mRemoveIcon = (ImageView) ((View) v.getParent()).findViewById(R.listEditCategoryField.remove);
				mRemoveIcon.setVisibility(View.GONE);

				ImageView mConfirmIcon = (ImageView) ((View) v.getParent()).findViewById(R.listEditCategoryField.confirm);
				mConfirmIcon.setVisibility(View.VISIBLE);

				mConfirmIcon.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						mScrollDown = true;

						// An empty name is refused, as for a new field
						if (mEditName.getText().toString().trim().equals(""))
						{
							Toast.makeText(mContext, mLanguageUtils.loadTraduction(17), Toast.LENGTH_SHORT).show();
							return;
						}

						// The replacement map keeps the old ID, so on save the rename updates the
						// same stored field; set keeps its position, and refreshFieldList rebuilds
						// the rows, which ends the edit.
						HashMap<String, Object> mOldField = mFields.get(mPosition);

						HashMap<String, Object> mNewField = new HashMap<String, Object>();
						mNewField.put("title", mEditName.getText().toString().trim());
						mNewField.put("ID", mOldField.get("ID"));

						mFields.set(mPosition, mNewField);

						Log.d(TAG, "Modificato il campo '" + mOldField.get("title") + "' alla posizione " + Integer.toString(mPosition)
								+ " in '" + mFields.get(mPosition).get("title") + "'");

						refreshFieldList();
					}
				});
			}
		});

		// refreshFieldList clears the container before calling this once per entry, so rows appear
		// in mFields order with the input row last.
		mFieldContent.addView(mView);

		// Only the input row slides in, and it requests focus at the end only when mScrollDown was
		// set by a confirm tap, so rows built while loading do not take focus.
		if (mIsNewField)
		{
			Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_category_field_with_alpha_up_to_down);
			mAnimation.setAnimationListener(new AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
					if (mScrollDown)
					{
						mView.requestFocus();
					}
				}
			});
			mAnimation.reset();

			mView.clearAnimation();
			mView.startAnimation(mAnimation);
		}
	}

	/**
	 * Aggiunge un campo alla lista
	 * 
	 * @param name
	 *            Nome del nuovo campo
	 * @param ID
	 *            Numero di identificazione del nuovo campo
	 */
	private void addFieldToList(String name, int ID)
	{
		// Each entry holds "title" as a String and "ID" as an Integer; the casts in
		// refreshFieldList, saveCategory and removeField rely on these types.
		HashMap<String, Object> mFieldData = new HashMap<String, Object>();
		mFieldData.put("title", name);
		mFieldData.put("ID", ID);
		mFields.add(mFieldData);

		Log.d(TAG, "Aggiunto alla lista il campo '" + name + "' numero " + Integer.toString(mNumberOfFields) + " con ordine "
				+ Integer.toString(mFields.size()) + " e ID = " + Integer.toString(ID));

		// Adding here and the decrement in removeField keep mNumberOfFields equal to
		// mFields.size(); addRowField uses it for the input row's index and to find the last
		// entry.
		mNumberOfFields++;

		// The whole list is rebuilt on each add, so loading n stored fields rebuilds it n times.
		refreshFieldList();

		if (mScrollDown)
		{
			// The scroll is posted to the view's queue so it runs after the rebuilt rows have been
			// laid out and counted in the scroll range.
			mScrollView.post(new Runnable()
			{
				public void run()
				{
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Aggiorna grafica dell'elenco dei campi
	 */
	private void refreshFieldList()
	{
		// Rows get indices 0 to size-1 from their place in mFields, and the input row gets
		// mNumberOfFields, the next free index.
		LinearLayout mFieldContent = (LinearLayout) findViewById(R.editCategory.fieldContent);
		mFieldContent.removeAllViews();

		for (int i = 0; i < mFields.size(); i++)
		{
			addRowField((String) mFields.get(i).get("title"), i);
		}

		addRowField(null, mNumberOfFields);
	}

	/**
	 * Salva in memoria la nuova categoria
	 */
	private void saveCategory()
	{
		// The checks run in order: an empty title gives toast 20, an empty field list gives toast
		// 21, and only then is anything written.
		EditText mTitle = (EditText) findViewById(R.editCategory.title);
		String mTitleText = mTitle.getText().toString().trim();

		if (!(mTitleText.equals("")))
		{
			if (mFields.size() > 0)
			{
				DBCategory mCategoryTable = new DBCategory();
				// In modifica carico la categoria per mantenerne l'ordine
				if (mCategoryID != 0)
				{
					// When editing, loading the stored record first lets getOrder return its
					// stored order, which is written back unchanged below.
					mCategoryTable.LoadByID(mCategoryID);
				}
				mCategoryTable.setTitle(mTitleText);

				EditText mDescription = (EditText) findViewById(R.editCategory.description);
				mCategoryTable.setDescription(mDescription.getText().toString().trim());

				mCategoryTable.setID(mCategoryID);

				if (mCategoryID == 0)
				{
					// A new category goes after the last one; for example, if the highest stored
					// order is 4, it gets 5.
					mCategoryTable.setOrder((mCategoryTable.getLastOrderInTheList() + 1));
				}
				else
				{
					mCategoryTable.setOrder(mCategoryTable.getOrder());
				}

				DatabaseResult mCategoryResult = mCategoryTable.Save();

				// SUCCESS is the only code treated as success. The first Save is needed before
				// the icon file is named, because the name is built from the category's ID.
				if (mCategoryResult.getResult() == DatabaseResult.Saving.SUCCESS)
				{
					// An icon file is written only when one was picked on this screen: the
					// resource is decoded and saved as PNG in CATEGORIES_IMAGE under the new ID
					// padded by fillZero to width 5, and that name replaces mPathIcon; otherwise
					// mPathIcon keeps the loaded name or "default".
					if (mResIcon != -1)
					{
						String mIconName = StringUtils.fillZero(Integer.toString(mCategoryTable.getID()), 5);
						Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), mResIcon);
						ImageUtils.SaveImage(mBitmap, CompressFormat.PNG, PathUtils.CATEGORIES_IMAGE, mIconName);
						mPathIcon = mIconName;
					}

					if (mPathIcon != null)
					{
						mCategoryTable.setIcon(mPathIcon);
					}
					else
					{
						mCategoryTable.setIcon("default");
					}

					// This second Save stores the icon name; its result is not checked.
					mCategoryTable.Save();

					// Fields are stored in list order with a 1-based order, so mFields entry 0
					// gets order 1, and each is linked to the ID the category has after its first
					// Save.
					for (int i = 0; i < mFields.size(); i++)
					{
						DBCategoryField mFieldTable = new DBCategoryField();
						mFieldTable.setID((Integer) mFields.get(i).get("ID"));
						mFieldTable.setDescription((String) mFields.get(i).get("title"));
						mFieldTable.setCategoryID(mCategoryTable.getID());
						mFieldTable.setOrder((i + 1));
						DatabaseResult mFieldResult = mFieldTable.Save();

						// ERROR from a field save is treated as a failure and shown to the
						// user.
						if (mFieldResult.getResult() == DatabaseResult.Saving.ERROR)
						{
							Toast.makeText(mContext, mLanguageUtils.loadTraduction(18), Toast.LENGTH_SHORT).show();
							Log.e(TAG, mFieldResult.getErrorMessage());
						}
						else
						{
							// Each field save that does not return ERROR sets RESULT_OK and calls
							// finish.
							setResult(RESULT_OK);
							finish();
						}
					}
				}
				else
				{
					Toast.makeText(mContext, mLanguageUtils.loadTraduction(19), Toast.LENGTH_SHORT).show();
					Log.e(TAG, mCategoryResult.getErrorMessage());
				}
			}
			else
			{
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(21), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(20), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Carica i dati della categoria da modificare
	 */
	private void loadCategoryData()
	{
		DBCategory mCategoryTable = new DBCategory();
		DatabaseResult mCategoryResult = mCategoryTable.LoadByID(mCategoryID);

		// Only EXISTS fills the form; any other result shows toast 23 and leaves the form empty,
		// with no field rows.
		if (mCategoryResult.getResult() == DatabaseResult.Loading.EXISTS)
		{
			// The stored icon is loaded at 70 by 70 from CATEGORIES_IMAGE plus its name; without a
			// bitmap the placeholder icon_photo is shown and mPathIcon becomes "default", which is
			// stored if no new icon is picked.
			Bitmap mBitmap = ImageUtils.LoadImage(PathUtils.CATEGORIES_IMAGE + mCategoryTable.getIcon(), 70, 70);
			if (mBitmap != null)
			{
				mIcon.setImageBitmap(mBitmap);
				mPathIcon = mCategoryTable.getIcon();
			}
			else
			{
				mIcon.setImageResource(R.drawable.icon_photo);
				mPathIcon = "default";
			}

			EditText mTitle = (EditText) findViewById(R.editCategory.title);
			mTitle.setText(mCategoryTable.getTitle());

			EditText mDescription = (EditText) findViewById(R.editCategory.description);
			mDescription.setText(mCategoryTable.getDescription());

			DBCategoryField mFieldTable = new DBCategoryField();
			DatabaseResult mResult = mFieldTable.loadByCategoryID(mCategoryID);

			if (mResult.getResult() == DatabaseResult.Loading.EXISTS)
			{
				// After loadByCategoryID the first record is current, so do/while reads it before
				// nextResult advances, stopping when nextResult returns false; each record is
				// listed with its stored ID.
				do
				{
					addFieldToList(mFieldTable.getDescription(), mFieldTable.getID());
				}
				while (mFieldTable.nextResult());
			}
			else
			{
				// Without stored fields the list gets just its input row. Only ERROR is
				// reported; any other result that is not EXISTS gives no message.
				refreshFieldList();
				if (mResult.getResult() == DatabaseResult.Loading.ERROR)
				{
					Toast.makeText(mContext, mLanguageUtils.loadTraduction(22), Toast.LENGTH_SHORT).show();
					Log.e(TAG, mResult.getErrorMessage());
				}
			}
		}
		else
		{
			Toast.makeText(mContext, mLanguageUtils.loadTraduction(23), Toast.LENGTH_SHORT).show();
			Log.e(TAG, mCategoryResult.getErrorMessage());
		}
	}

	/**
	 * Imposta il testo dell'action bar
	 * 
	 * @param title
	 *            Testo da impostare
	 */
	private void setScreenTitle(String title)
	{
		// Writes into the action bar's screenTitle view; onCreate calls it once, with key 2 for a
		// new category or 4 for an edit.
		TextView mTextView = (TextView) findViewById(R.actionbarEditCategory.screenTitle);
		mTextView.setText(title);
	}

	/**
	 * Imposta il testo del pulsante per il salvataggio
	 * 
	 * @param title
	 *            Testo da impostare
	 */
	private void setButtonTitle(String title)
	{
		// Sets the save button's label: key 1 for a new category, 3 for an edit.
		ImageButton mButton = (ImageButton) findViewById(R.editCategory.save);
		mButton.setText(title);
	}

	/**
	 * Mostra la richiesta finale di eliminazione di un campo
	 * 
	 * @param position
	 *            Posizione del campo all'interno della lista
	 * @param view
	 *            Vista in esame
	 */
	private void showRemoveDialog(final int position, final View view)
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		// The dialog cannot be cancelled by back or an outside tap, so only its buttons close it:
		// key 26 removes the field at the same position and view, and key 27 dismisses it, leaving
		// the list unchanged.
		mBuilder.setTitle(mLanguageUtils.loadTraduction(24)).setMessage(mLanguageUtils.loadTraduction(25)).setIcon(R.drawable.icon_alert)
				.setCancelable(false).setPositiveButton(mLanguageUtils.loadTraduction(26), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeField(position, view);
					}
				}).setNegativeButton(mLanguageUtils.loadTraduction(27), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});

		mBuilder.create().show();
	}

	/**
	 * Rimuove un campo dalla lista
	 * 
	 * @param position
	 *            Posizione del campo all'interno della lista
	 * @param view
	 *            Vista in esame
	 */
	private void removeField(int position, View view)
	{
		// view is the tapped remove icon, so its parent is the row, which slides out and is set
		// GONE when the animation ends.
		final LinearLayout mRow = (LinearLayout) view.getParent();

		Animation mRemoveAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_category_field_with_alpha_right_to_left);
		mRemoveAnimation.setAnimationListener(new AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				mRow.setVisibility(View.GONE);
			}
		});
		mRemoveAnimation.reset();

		mRow.clearAnimation();
		mRow.startAnimation(mRemoveAnimation);

		// For a stored category the field is deleted from the database at once by its ID, before
		// the category is saved again; a failure shows toast 28, but the entry is still removed
		// from the list.
		if (mCategoryID > 0)
		{
			DBCategoryField mFieldTable = new DBCategoryField();
			DatabaseResult mResult = mFieldTable.DeleteByID((Integer) mFields.get(position).get("ID"));

			if (mResult.getResult() == DatabaseResult.Deleting.SUCCESS)
			{
				Log.d(TAG, "Eliminato da database il campo con ID " + mFields.get(position).get("ID"));
			}
			else
			{
				Toast.makeText(mContext, mLanguageUtils.loadTraduction(28), Toast.LENGTH_SHORT).show();
				Log.e(TAG, mResult.getErrorMessage());
			}
		}

		// Later entries shift down one index, for example removing entry 1 of three makes the old
		// entry 2 become 1, and the rebuild renumbers their rows.
		HashMap<String, Object> mRemovedField = mFields.remove(position);
		Log.d(TAG, "Rimosso dalla lista il campo '" + mRemovedField.get("title") + "' numero " + Integer.toString(position));

		mNumberOfFields--;

		refreshFieldList();
	}

	/**
	 * Chiusura dell'activity
	 */
	public void finish()
	{
		// After super.finish the fade transition is applied; the keyboard is then hidden using the
		// save button's window token, which any view attached to this window provides.
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Nasconde la tastiera
		InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageButton mSaveButton = (ImageButton) findViewById(R.editCategory.save);
		mInputMethodManager.hideSoftInputFromWindow(mSaveButton.getWindowToken(), 0);
	}

}
