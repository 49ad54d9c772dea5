package com.briremex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView con spostamento delle righe (drag and drop). Con setDragNDrop(true) una riga toccata nella
 * sua parte sinistra (il primo quarto della larghezza, dove Main mostra l'icona della categoria) e
 * trascinata oltre la soglia di tocco viene spostata: rilasciata dentro la lista va nella posizione
 * della riga sotto il dito (DropListener), rilasciata fuori dalla lista viene rimossa
 * (RemoveListener). Un movimento che parte dal resto della riga fa scorrere la lista (o passare
 * alla pagina accanto, dentro un ViewPager). Tocchi semplici e pressioni prolungate restano quelli
 * della ListView.
 */
public class DragNDropListView extends ListView
{
	private final String TAG = "SD " + DragNDropListView.class.getSimpleName();

	/**
	 * Trasparenza dell'immagine della riga trascinata
	 */
	private static final int DRAG_ALPHA = 200;

	/**
	 * Parte della larghezza, da sinistra, da cui parte il trascinamento
	 */
	private static final int DRAG_AREA_DIVISOR = 4;

	private boolean mIsDragNDrop = false;
	private boolean mIsDragging = false;

	/**
	 * Vero se il tocco corrente ha già dato una pressione prolungata gestita
	 */
	private boolean mIsLongPressed = false;

	private int mTouchSlop;

	/**
	 * Punto di inizio del tocco e riga toccata
	 */
	private int mDownX;
	private int mDownY;
	private int mStartPosition = INVALID_POSITION;

	/**
	 * Riga trascinata, sua immagine e posizione del dito
	 */
	private View mDragView;
	private Bitmap mDragBitmap;
	private int mDragOffsetY;
	private int mDragX;
	private int mDragY;
	private Paint mDragPaint = new Paint();

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	/**
	 * Riga rilasciata dentro la lista
	 */
	public interface DropListener
	{
		public void onDrop(int from, int to);
	}

	/**
	 * Riga rilasciata fuori dalla lista
	 */
	public interface RemoveListener
	{
		public void onRemove(int which);
	}

	/**
	 * Inizio, movimento e fine del trascinamento
	 */
	public interface DragListener
	{
		public void onStartDrag(View itemView);

		public void onDrag(int x, int y, ListView listView);

		public void onStopDrag(View itemView);
	}

	public DragNDropListView(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		mTouchSlop = ViewConfiguration.get(pContext).getScaledTouchSlop();
		mDragPaint.setAlpha(DRAG_ALPHA);
	}

	/**
	 * Attiva o disattiva lo spostamento delle righe; disattivandolo si annulla quello in corso
	 */
	public void setDragNDrop(boolean pIsDragNDrop)
	{
		if(!pIsDragNDrop && mIsDragging)
		{
			stopDrag();
		}
		mIsDragNDrop = pIsDragNDrop;
	}

	public void setDropListener(DropListener pListener)
	{
		mDropListener = pListener;
	}

	public void setRemoveListener(RemoveListener pListener)
	{
		mRemoveListener = pListener;
	}

	public void setDragListener(DragListener pListener)
	{
		mDragListener = pListener;
	}

	/**
	 * Il listener viene avvolto per sapere se la pressione prolungata è stata gestita: in quel caso
	 * il tocco non diventa un trascinamento
	 */
	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener pListener)
	{
		if(pListener == null)
		{
			super.setOnItemLongClickListener(null);
			return;
		}
		super.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				boolean mHandled = pListener.onItemLongClick(parent, view, position, id);
				if(mHandled)
				{
					mIsLongPressed = true;
				}
				return mHandled;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent)
	{
		// Anche se la riga consuma il tocco serve sapere dove è iniziato
		if(mIsDragNDrop && pEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			prepareDrag((int) pEvent.getX(), (int) pEvent.getY());
		}
		return super.onInterceptTouchEvent(pEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent)
	{
		if(!mIsDragNDrop)
		{
			return super.onTouchEvent(pEvent);
		}

		int mX = (int) pEvent.getX();
		int mY = (int) pEvent.getY();

		switch(pEvent.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				prepareDrag(mX, mY);
				break;

			case MotionEvent.ACTION_MOVE:
				if(!mIsDragging && canStartDrag(mX, mY))
				{
					startDrag(pEvent);
				}
				if(mIsDragging)
				{
					drag(mX, mY);
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if(mIsDragging)
				{
					drop(mX, mY);
					return true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if(mIsDragging)
				{
					stopDrag();
					return true;
				}
				break;

			default:
				break;
		}
		return super.onTouchEvent(pEvent);
	}

	@Override
	protected void dispatchDraw(Canvas pCanvas)
	{
		super.dispatchDraw(pCanvas);

		// Immagine della riga che segue il dito
		if(mIsDragging && mDragBitmap != null)
		{
			pCanvas.drawBitmap(mDragBitmap, mDragX - mDownX, mDragY - mDragOffsetY, mDragPaint);
		}
	}

	/**
	 * Inizio di un tocco: riga sotto il dito
	 */
	private void prepareDrag(int pX, int pY)
	{
		mDownX = pX;
		mDownY = pY;
		mIsLongPressed = false;
		if(!mIsDragging)
		{
			mStartPosition = pointToPosition(pX, pY);
		}
	}

	/**
	 * Si trascina solo una riga valida toccata nella sua parte sinistra, oltre la soglia di tocco e
	 * senza pressione prolungata
	 */
	private boolean canStartDrag(int pX, int pY)
	{
		if(mStartPosition == INVALID_POSITION || mIsLongPressed || getAdapter() == null || mStartPosition >= getCount()
				|| mDownX >= getWidth() / DRAG_AREA_DIVISOR)
		{
			return false;
		}
		return Math.abs(pX - mDownX) > mTouchSlop || Math.abs(pY - mDownY) > mTouchSlop;
	}

	private void startDrag(MotionEvent pEvent)
	{
		View mRow = getChildAt(mStartPosition - getFirstVisiblePosition());
		if(mRow == null)
		{
			mStartPosition = INVALID_POSITION;
			return;
		}

		// La ListView annulla pressione, tocco e pressione prolungata in attesa
		MotionEvent mCancel = MotionEvent.obtain(pEvent);
		mCancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(mCancel);
		mCancel.recycle();

		// Il contenitore (ad esempio un ViewPager) non deve prendersi il tocco
		ViewParent mParent = getParent();
		if(mParent != null)
		{
			mParent.requestDisallowInterceptTouchEvent(true);
		}

		mIsDragging = true;
		mDragView = mRow;
		mDragOffsetY = mDownY - mRow.getTop();
		mDragX = mDownX;
		mDragY = mDownY;

		if(mDragListener != null)
		{
			mDragListener.onStartDrag(mRow);
		}

		// Immagine della riga dopo onStartDrag, che può cambiarne lo sfondo
		if(mRow.getWidth() > 0 && mRow.getHeight() > 0)
		{
			mDragBitmap = Bitmap.createBitmap(mRow.getWidth(), mRow.getHeight(), Bitmap.Config.ARGB_8888);
			mRow.draw(new Canvas(mDragBitmap));
		}

		Log.d(TAG, "Inizio trascinamento riga " + mStartPosition);
		invalidate();
	}

	private void drag(int pX, int pY)
	{
		mDragX = pX;
		mDragY = pY;

		// Vicino ai bordi la lista scorre, se può
		int mEdge = getHeight() / 8;
		if(pY < mEdge && canScrollList(-1))
		{
			scrollListBy(-mTouchSlop);
		}
		else if(pY > getHeight() - mEdge && canScrollList(1))
		{
			scrollListBy(mTouchSlop);
		}

		if(mDragListener != null)
		{
			mDragListener.onDrag(pX, pY, this);
		}
		invalidate();
	}

	/**
	 * Fine del trascinamento: spostamento dentro la lista, rimozione fuori
	 */
	private void drop(int pX, int pY)
	{
		int mFrom = mStartPosition;
		boolean mIsOutside = pX < 0 || pX > getWidth() || pY < 0 || pY > getHeight();
		int mTo = mIsOutside ? INVALID_POSITION : positionAt(pY);

		stopDrag();

		if(mIsOutside)
		{
			Log.d(TAG, "Rimozione riga " + mFrom);
			if(mRemoveListener != null)
			{
				mRemoveListener.onRemove(mFrom);
			}
		}
		else if(mTo != INVALID_POSITION)
		{
			Log.d(TAG, "Spostamento riga da " + mFrom + " a " + mTo);
			if(mDropListener != null)
			{
				mDropListener.onDrop(mFrom, mTo);
			}
		}
	}

	private void stopDrag()
	{
		View mRow = mDragView;

		mIsDragging = false;
		mDragView = null;
		mStartPosition = INVALID_POSITION;
		if(mDragBitmap != null)
		{
			mDragBitmap.recycle();
			mDragBitmap = null;
		}

		if(mRow != null && mDragListener != null)
		{
			mDragListener.onStopDrag(mRow);
		}
		invalidate();
	}

	/**
	 * Riga all'altezza pY (dentro la lista): il divisore conta per la riga seguente, sotto l'ultima
	 * riga vale l'ultima
	 */
	private int positionAt(int pY)
	{
		int mChildCount = getChildCount();
		if(mChildCount == 0 || getCount() == 0)
		{
			return INVALID_POSITION;
		}

		int mPosition = getFirstVisiblePosition() + mChildCount - 1;
		for(int i = 0; i < mChildCount; i++)
		{
			if(pY < getChildAt(i).getBottom())
			{
				mPosition = getFirstVisiblePosition() + i;
				break;
			}
		}
		return Math.max(0, Math.min(mPosition, getCount() - 1));
	}
}
