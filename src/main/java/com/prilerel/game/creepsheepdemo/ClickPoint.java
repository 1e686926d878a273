package com.prilerel.game.creepsheepdemo;

import android.os.Bundle;

//simple class to store touches
//can be saved and restored to bundles
//not explicitly used for storing fox path but works as well
class ClickPoint
{
	/**
	 * Coordinates are surface pixels. The timer is lowered by each update cycle, and the point is
	 * drawn only while it stays above zero.
	 */
	public float x;
	public float y;
	public int timer;
	
	public ClickPoint(float x, float y, int time)
	{
		this.x = x;
		this.y = y;
		timer = time;
	}
	
	/**
	 * The keys "x", "y" and "timer" must match the ones restoreClicks reads.
	 */
	public Bundle saveClicks()
	{
		Bundle b = new Bundle();
		b.putFloat("x", x);
		b.putFloat("y", y);
		b.putInt("timer", timer);
		return b;
	}
	
	public static ClickPoint restoreClicks(Bundle b)
	{
		float x = b.getFloat("x");
		float y = b.getFloat("y");
		int t = b.getInt("timer");
		
		return new ClickPoint(x, y, t);
	}
}
