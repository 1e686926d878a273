// Stand-in for the ad SDK, which no registry serves: only the members the game calls.
package com.google.ads;

/**
 * Receives what happens to an ad.
 */
public interface AdListener
{
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
