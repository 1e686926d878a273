/*
 * Integer codes for the difficulty modes. ALL lists them in order, so callers can loop over every
 * mode.
 */
package com.prilerel.game.creepsheepdemo;

class Difficulty
{
	public static final int MODE_EASY = 0;
	public static final int MODE_MEDIUM = 1;
	public static final int MODE_HARD = 2;
	public static final int MODE_INSANE = 3;
	
	public static final int[] ALL = {MODE_EASY, MODE_MEDIUM, MODE_HARD, MODE_INSANE};
	
	public int mode = -1;
	
}
