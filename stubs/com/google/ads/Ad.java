// Stand-in for the ad SDK, which no registry serves: only the members the game calls.
package com.google.ads;

/**
 * An ad that can be loaded and stopped.
 */
public interface Ad
{
	void loadAd(AdRequest request);

	void stopLoading();
}
