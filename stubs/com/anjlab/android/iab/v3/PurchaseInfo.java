// Stand-in for anjlab's PurchaseInfo (never produced by the stand-in billing): l is the response data / signature, n the purchase data.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public String l;
    public PurchaseData n;
}
