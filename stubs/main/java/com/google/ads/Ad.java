// Stand-in for the AdMob SDK's Ad, which no registry here serves: an ad that a listener hears of.
package com.google.ads;

public interface Ad {
}
