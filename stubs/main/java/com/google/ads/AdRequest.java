// Stand-in for the AdMob SDK's AdRequest, which no registry here serves: a request for one ad.
package com.google.ads;

public class AdRequest {
    /** Why no ad came; with no ad server here, none ever fails. */
    public enum ErrorCode {
    }
}
