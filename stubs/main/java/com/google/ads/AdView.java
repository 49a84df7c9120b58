// Stand-in for the AdMob SDK's AdView, which no registry here serves: a plain solid banner of its
// size. There is no ad server, so each loadAd tells the listener that an ad was received.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdSize size;
    private AdListener listener;

    /**
     * The stub ignores adUnitId, whereas the SDK requests its ads for that unit.
     */
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
        setBackgroundColor(Color.rgb(255, 200, 0));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onReceiveAd(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = size.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (size.width * density);
        setMeasuredDimension(width, (int) (size.height * density));
    }
}
