/*
 * Draws a tip box: a translucent black rounded rectangle near the bottom of the view, holding an
 * optional icon and a multi-line string resource. scaleTips builds the paints and the base
 * rectangle, then setMessage and setIcon load resources and call updateRect, which sets the box's
 * top edge. A message must be set before setIcon, update or drawTip, since those read mMessage.
 * Only the resource ids survive saveState and restoreState.
 */
package com.prilerel.game.creepsheepdemo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class Tips {
	
	/** LDPI screen width*/
	public final static float LDPI_SCREEN_WIDTH = 320f;
	
	private Drawable mIcon;
	
	private Rect mIconRect;
	
	private String[] mMessage;
		
	private RectF mRect;
	
	private Paint mBGColor, mFont;
	
	private static final float BACKGROUND_OFFSET = 10, FONT_SIZE = 13,
			ROUNDED_CORNER_RADIUS = 10, MESSAGE_OFFSET = 10;
	
	private int mIconId, mMessageId;
	
	private DrawView mView;
	
	public Tips(DrawView view) {
		
		// The default height leaves out 72/480 of the view height, so a 480-pixel-high view gives
		// 408.
		this(view, view.getWidth(), view.getHeight() - 
				(int) (72.0 * view.getHeight() / 480.0));
		
	}
	
	public Tips(DrawView view, float view_width, float view_height) {
		
		mView = view;
		
		scaleTips(view_width, view_height);
		
	}
	
	public void scaleTips(float view_width, float view_height) {
		
		mBGColor = new Paint();
		mBGColor.setARGB(180, 0, 0, 0);
		
		mFont = new Paint();
		mFont.setARGB(255, 255, 255, 255);
		mFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// The text size scales with width: 13 at 320 pixels wide, 26 at 640.
		mFont.setTextSize((view_width / LDPI_SCREEN_WIDTH) * FONT_SIZE);
		mFont.setTextAlign(Paint.Align.LEFT);
		mFont.setAntiAlias(true);
		
		// The starting box spans the lower half of the given height, inset by 10 on every side.
		mRect = new RectF(BACKGROUND_OFFSET, 
				(view_height / 2) - BACKGROUND_OFFSET, 
				view_width - BACKGROUND_OFFSET,
				view_height - BACKGROUND_OFFSET);
		
		mIcon = null;
		mIconRect = new Rect(0, 0, 0, 0);
		
	}
	
	public Tips(DrawView view, GameState gameState, float view_width, 
			float view_height, String actionName, int message) {
		
		this(view, view_width, view_height);
		
		setMessage(message);
		
	}
	
	public void setColors(Paint bgColor, Paint font) {
		
		mBGColor = bgColor;
		mFont = font;
		
	}
	
	public void setIcon(int icon) {
		
		mIcon = mView.getResources().getDrawable(icon);
		mIconId = icon; 

		updateRect();
	
	}
	
	public void setMessage(int message) {
		
		mMessage = mView.getResources().getString(message).split("\n");
		mMessageId = message;

		updateRect();
		
	}
	
	private void updateRect() {
		
		// Grow the background upwards so it fits the text or the icon, whichever is taller
		float y = mRect.bottom - 2 * BACKGROUND_OFFSET;
		
		if (mMessage.length * mFont.getTextSize()
				> mIconRect.height())
			y -= mMessage.length * mFont.getTextSize();
		else
			y -= mIconRect.height();
		
		mRect = new RectF(mRect.left, y, mRect.right, mRect.bottom);
		
		if (mIcon != null) {
			// The icon sits at the box's top, 20 pixels from the left, at its natural size.
			mIconRect = new Rect((int) (2 * BACKGROUND_OFFSET), (int) y, 
					(int) (mIcon.getIntrinsicWidth() + 2 * BACKGROUND_OFFSET),
					(int) (y + mIcon.getIntrinsicHeight()));

			mIcon.setBounds(mIconRect);
		
		}

	}
	
	public boolean update(long elapsedTime) {
			
		// The top is recomputed from the fixed bottom each time, so calling this every frame
		// leaves the box the same size.
		updateRect();
		
		return true;
		
	}
	
	public void drawTip(Canvas canvas) {
		
		canvas.drawRoundRect(mRect, ROUNDED_CORNER_RADIUS, 
				ROUNDED_CORNER_RADIUS, mBGColor);
		
		if (mIcon != null)
			mIcon.draw(canvas);
		
		// drawText places text by its baseline, so the first line is pushed down one text height.
		float x = MESSAGE_OFFSET, y = mRect.top + MESSAGE_OFFSET + mFont.getTextSize(); 
		
		if (mIcon != null) {
			// When there is an icon, the text starts 10 pixels past the icon's right edge.
			x += mIconRect.right;
		}
		
		for (int i = 0; i < mMessage.length; i++) {
			
			canvas.drawText(mMessage[i], x, y, mFont);
			y += mFont.getTextSize();
			
		}
		
	}
	
	public Bundle saveState() {
		
		Bundle map = new Bundle();
		map.putInt("MessageID", mMessageId);
		map.putInt("IconID", mIconId);
		
		return map;
		
	}
	
	public void restoreState(DrawView view, Bundle map) {
		
		// The message is restored before the icon because updateRect needs mMessage. A tip that
		// never had an icon saved the id 0, which names no resource.
		setMessage(map.getInt("MessageID"));
		if (map.getInt("IconID") != 0)
			setIcon(map.getInt("IconID"));
		
	}

}
