// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: it carries no targeting and asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
