// Stand-in for the ad SDK, which no registry serves: a plain banner view that loads no ad from a
// server and reports each requested ad as received.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad
{
	private AdSize mSize = AdSize.BANNER;
	private AdListener mListener;

	public AdView(Activity activity, AdSize size, String adUnitId)
	{
		super(activity);
		mSize = size;
	}

	/**
	 * Inflated from a layout; the banner keeps its default size.
	 */
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if (mListener != null)
		{
			mListener.onReceiveAd(this);
		}
	}

	public void stopLoading()
	{
	}

	/**
	 * Measures as the banner's size, within what the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mSize.width * density), widthMeasureSpec),
				resolveSize((int) (mSize.height * density), heightMeasureSpec));
	}
}
