package com.prilerel.game.creepsheepdemo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Fills the screen with black, draws three centred text lines and an animated fox near the bottom.
 */
public class SpecialTipScreen {
	private String mTextTop, mTextMain, mTextBottom;
	private Paint mPaint;
	private Fox mFox;

	public SpecialTipScreen(DrawView gamePanel, String fox_animation,
			String msg_top, String msg_main, String msg_bottom) {
		mTextTop = msg_top;
		mTextMain = msg_main;
		mTextBottom = msg_bottom;
		mPaint = new Paint();
		mFox = new Fox(gamePanel, 0, 0);
		mFox.setCurrentAnimation(fox_animation);
	}

	public void setScreenDimensions(int max_x, int max_y) {
		mFox.setX(max_x / 2);
		// Places the fox's bottom edge 10 px above the bottom of the screen.
		mFox.setY(max_y - mFox.spriteImageHeight / 2 - 10);
	}

	public void setTextBottom(String msg_bottom) {
		mTextBottom = msg_bottom;
	}

	public void update(long elapsedTime) {
		mFox.updateAnimation(elapsedTime);
	}

	public void draw(Canvas canvas) {
		// fill the canvas with black
		canvas.drawARGB(255, 0, 0, 0);

		// If screen width is 320 -> scale = 1, higher resolution -> text size
		// increases
		float scale = canvas.getWidth() / 320.0f;

		// Text aliasing
		mPaint.setAntiAlias(true);
		// Text color
		mPaint.setARGB(255, 255, 255, 255);

		// Text aligned center horizontally
		mPaint.setTextAlign(Paint.Align.CENTER);

		// Text size 10 pixels at 320 width
		mPaint.setTextSize(10.0f * scale);

		// Typeface normal
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

		// Text centered horizontally, above the vertical center
		canvas.drawText(mTextTop, canvas.getWidth() / 2,
				canvas.getHeight() / 2 - 50.0f * scale, mPaint);

		// Sizes and offsets all scale with width; at 480 px, scale 1.5 makes this text 37.5 px.
		mPaint.setTextSize(25.0f * scale);

		// Typeface bold
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// Text at the center of the screen
		canvas.drawText(mTextMain, canvas.getWidth() / 2,
				canvas.getHeight() / 2, mPaint);

		mPaint.setTextSize(15.0f * scale);

		// Typeface italic
		mPaint.setTypeface(Typeface
				.create(Typeface.DEFAULT, Typeface.ITALIC));
		// Text centered horizontally, below the vertical center
		canvas.drawText(mTextBottom, canvas.getWidth() / 2,
				canvas.getHeight() / 2 + 20.0f * scale, mPaint);

		// The fox is drawn last so it appears on top of the text.
		mFox.draw(canvas);

	}

}
