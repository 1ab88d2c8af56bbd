// Stand-in for Google Mobile Ads' banner view: it loads nothing and takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden from the start, unlike the library's banner.
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }
}
