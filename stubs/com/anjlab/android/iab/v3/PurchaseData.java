// Stand-in for anjlab's PurchaseData: n is the purchase time, q the purchase token.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public Date n;
    public String q;
}
