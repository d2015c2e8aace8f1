// Stand-in for Facebook Audience Network's AdError (never produced: the stand-in ads do not fail).
package com.facebook.ads;

public class AdError {
    public String getErrorMessage() {
        return "";
    }
}
