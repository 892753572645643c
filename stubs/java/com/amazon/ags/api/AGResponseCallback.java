// Stand-in for Amazon GameCircle, with only what eAmazonGameCircle calls: see AmazonGamesClient.
package com.amazon.ags.api;

public interface AGResponseCallback<T>
{
	void onComplete ( T result );
}
