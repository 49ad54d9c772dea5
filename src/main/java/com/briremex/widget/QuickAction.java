package com.briremex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briremex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup di azioni ancorato a una view, con una freccia che punta all'ancora.
 * Orientamento 0: voci affiancate (icona sopra il titolo); 1: voci in colonna.
 */
public class QuickAction
{
	private final String TAG = "SD " + QuickAction.class.getSimpleName();

	/**
	 * Orientamenti accettati dal costruttore
	 */
	private static final int HORIZONTAL = 0;
	private static final int VERTICAL = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private int mOrientation;

	/**
	 * Radice del popup, contenitore delle voci e contenitore scorrevole
	 */
	private View mRootView;
	private ViewGroup mTrack;
	private View mScroller;
	private ImageView mArrowUp;
	private ImageView mArrowDown;

	private List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;

	/**
	 * Ultima view passata a show()
	 */
	private View mAnchor;

	/**
	 * Riceve la voce premuta: posizione nel menu e identificativo della voce
	 */
	public interface OnActionItemClickListener
	{
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context pContext, int pOrientation)
	{
		mContext = pContext;
		mOrientation = (pOrientation == HORIZONTAL) ? HORIZONTAL : VERTICAL;
		mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = mInflater.inflate(mOrientation == HORIZONTAL ? R.layout.popup_horizontal : R.layout.popup_vertical, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mScroller = mRootView.findViewById(R.id.scroller);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(pContext);
		// Lo sfondo trasparente permette la chiusura con un tocco esterno
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	/**
	 * Aggiunge una voce in fondo al menu
	 */
	public void addActionItem(ActionItem pAction)
	{
		final int mPos = mActionItems.size();
		final int mActionId = pAction.getActionId();
		mActionItems.add(pAction);

		View mItemView = mInflater.inflate(mOrientation == HORIZONTAL ? R.layout.popup_action_item_horizontal : R.layout.popup_action_item_vertical, mTrack, false);

		ImageView mIcon = (ImageView) mItemView.findViewById(R.id.iv_icon);
		if(pAction.getIcon() != null)
		{
			mIcon.setImageDrawable(pAction.getIcon());
		}
		else
		{
			mIcon.setVisibility(View.GONE);
		}

		TextView mTitle = (TextView) mItemView.findViewById(R.id.tv_title);
		if(pAction.getTitle() != null && pAction.getTitle().length() > 0)
		{
			mTitle.setText(pAction.getTitle());
		}
		else
		{
			mTitle.setVisibility(View.GONE);
		}

		mItemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mListener != null)
				{
					mListener.onItemClick(QuickAction.this, mPos, mActionId);
				}
				mWindow.dismiss();
			}
		});
		mItemView.setFocusable(true);
		mItemView.setClickable(true);

		mTrack.addView(mItemView);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener pListener)
	{
		mListener = pListener;
	}

	/**
	 * View a cui il popup è stato ancorato l'ultima volta (null prima di show)
	 */
	public View getAnchor()
	{
		return mAnchor;
	}

	/**
	 * Mostra il popup sotto l'ancora, o sopra se sotto non c'è spazio
	 */
	public void show(View pAnchor)
	{
		if(mWindow.isShowing())
		{
			mWindow.dismiss();
		}
		mAnchor = pAnchor;

		DisplayMetrics mMetrics = mContext.getResources().getDisplayMetrics();
		int mScreenWidth = mMetrics.widthPixels;
		int mScreenHeight = mMetrics.heightPixels;

		// Rettangolo dell'ancora sullo schermo
		int[] mLocation = new int[2];
		pAnchor.getLocationOnScreen(mLocation);
		Rect mAnchorRect = new Rect(mLocation[0], mLocation[1], mLocation[0] + pAnchor.getWidth(), mLocation[1] + pAnchor.getHeight());

		// Misura del popup senza limiti di altezza
		ViewGroup.LayoutParams mScrollerParams = mScroller.getLayoutParams();
		mScrollerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mScroller.setLayoutParams(mScrollerParams);
		measureRoot(mScreenWidth);
		int mRootWidth = mRootView.getMeasuredWidth();
		int mRootHeight = mRootView.getMeasuredHeight();

		int mSpaceAbove = mAnchorRect.top;
		int mSpaceBelow = mScreenHeight - mAnchorRect.bottom;
		boolean mOnTop = mRootHeight > mSpaceBelow && mSpaceAbove > mSpaceBelow;

		// Se non c'è spazio a sufficienza si limita l'altezza della parte scorrevole
		int mAvailable = mOnTop ? mSpaceAbove : mSpaceBelow;
		if(mRootHeight > mAvailable && mAvailable > 0)
		{
			int mArrowHeight = mArrowUp.getMeasuredHeight();
			mScrollerParams.height = Math.max(mAvailable - mArrowHeight, 0);
			mScroller.setLayoutParams(mScrollerParams);
			measureRoot(mScreenWidth);
			mRootWidth = mRootView.getMeasuredWidth();
			mRootHeight = mRootView.getMeasuredHeight();
		}

		// Centrato sull'ancora, senza uscire dallo schermo
		int mXPos = mAnchorRect.centerX() - mRootWidth / 2;
		mXPos = Math.max(0, Math.min(mXPos, mScreenWidth - mRootWidth));
		int mYPos = mOnTop ? mAnchorRect.top - mRootHeight : mAnchorRect.bottom;

		showArrow(mOnTop ? mArrowDown : mArrowUp, mOnTop ? mArrowUp : mArrowDown, mAnchorRect.centerX() - mXPos, mRootWidth);

		mWindow.setWidth(mRootWidth);
		mWindow.showAtLocation(pAnchor, Gravity.NO_GRAVITY, mXPos, mYPos);
		Log.d(TAG, "Popup mostrato in " + mXPos + "," + mYPos);
	}

	/**
	 * Misura la radice entro la larghezza dello schermo
	 */
	private void measureRoot(int pScreenWidth)
	{
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(pScreenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Mostra la freccia indicata con il centro su pCenterX (relativo al popup) e nasconde l'altra
	 */
	private void showArrow(ImageView pShow, ImageView pHide, int pCenterX, int pRootWidth)
	{
		int mArrowWidth = pShow.getMeasuredWidth();
		int mLeft = Math.max(0, Math.min(pCenterX - mArrowWidth / 2, pRootWidth - mArrowWidth));

		ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) pShow.getLayoutParams();
		mParams.leftMargin = mLeft;
		pShow.setLayoutParams(mParams);

		pShow.setVisibility(View.VISIBLE);
		pHide.setVisibility(View.INVISIBLE);
	}
}
