// Stand-in for Amazon GameCircle, with only what eAmazonGameCircle calls: see AmazonGamesClient.
package com.amazon.ags.api;

public enum AmazonGamesStatus { CANNOT_INITIALIZE, NOT_AUTHENTICATED, NOT_AUTHORIZED }
