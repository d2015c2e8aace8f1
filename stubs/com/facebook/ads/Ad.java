// Stand-in for Facebook Audience Network's Ad: what the listeners are handed back.
package com.facebook.ads;

public interface Ad {
}
