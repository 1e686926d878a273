// Stand-in for the ad SDK, which no registry serves: only the members the game calls.
package com.google.ads;

/**
 * A request for an ad.
 */
public class AdRequest
{
	/**
	 * Why an ad could not be received.
	 */
	public enum ErrorCode
	{
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
