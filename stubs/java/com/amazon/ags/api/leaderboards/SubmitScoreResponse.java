// Stand-in for Amazon GameCircle, with only what eAmazonGameCircle calls: see AmazonGamesClient.
package com.amazon.ags.api.leaderboards;

public class SubmitScoreResponse
{
	final boolean m_error;
	SubmitScoreResponse ( boolean error ) { m_error = error; }
	public boolean isError () { return m_error; }
}
