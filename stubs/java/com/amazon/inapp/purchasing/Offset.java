// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

public enum Offset { BEGINNING }
