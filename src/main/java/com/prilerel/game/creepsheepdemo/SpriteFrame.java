/*
 * Pairs a drawable with its display time; Sprite.update advances once accumulated time exceeds it.
 */
package com.prilerel.game.creepsheepdemo;

import android.graphics.drawable.Drawable;

/*
 * Drawable animation object for sprite animation.
 */
class SpriteFrame {

	public Drawable drawable;
	/**
	 * Milliseconds; for example, 50 with 16 ms updates switches after the fourth update, at 64.
	 */
	public int duration;
	
	public SpriteFrame(Drawable drawable, int duration)
	{
		this.drawable = drawable;
		this.duration = duration;
	}

}
