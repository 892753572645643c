// Stand-in for Amazon GameCircle, with only what eAmazonGameCircle calls: see AmazonGamesClient.
package com.amazon.ags.api;

public enum AmazonGamesFeature { Achievements, Leaderboards }
