// Stand-in for Amazon GameCircle, with only what eAmazonGameCircle calls: see AmazonGamesClient.
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
	void onServiceNotReady ( AmazonGamesStatus status );
	void onServiceReady ( AmazonGamesClient client );
}
