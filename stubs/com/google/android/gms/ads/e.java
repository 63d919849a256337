package com.google.android.gms.ads;

/**
 * Stand-in for an ad request (plain stand-in: the ad service is not rebuilt); built by e.a_2().d().
 */
public class e {
    public static class a_2 {
        public e d() {
            return new e();
        }
    }
}
