// Stand-in for the Google Mobile Ads banner: a plain view, drawn as the solid strip its layout
// gives it; it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
