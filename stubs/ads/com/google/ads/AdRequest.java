/*
 * Stand-in for the AdMob ad request (an ad service, not served here); it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
