// Stand-in for the ad SDK, which no registry serves: only the members the game calls.
package com.google.ads;

/**
 * The size of an ad, in dp.
 */
public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
