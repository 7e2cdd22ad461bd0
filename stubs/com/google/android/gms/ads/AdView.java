// Stand-in for the ad SDK's banner view: a plain placeholder View, sized by its AdSize, that draws a
// grey box with the word "Ad" once an ad has loaded. loadAd keeps the request and reports loaded and
// impression to the listener on the main looper (no network), each impression with a paid event of
// zero; a tap on a loaded ad reports a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Currency;
import java.util.Locale;

public class AdView extends View {
    /**
     * The error code the SDK uses for an invalid request.
     */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /**
     * The SDK's precision type for an exact value.
     */
    private static final int PRECISION_PRECISE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private AdRequest adRequest;
    private ResponseInfo responseInfo;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (responseInfo != null && adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Hears of each impression's revenue: the placeholder earns zero micros, in the currency of the
     * device's locale.
     */
    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    /**
     * The last request passed to loadAd, or null.
     */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * Null until an ad has loaded.
     */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Does nothing after destroy. Without an ad unit id or size the load fails, as in the SDK.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        adRequest = request;
        // The SDK fetches an ad over the network and can report onAdFailedToLoad for no fill or a
        // network error. Once the id and size are set, this stub never fails and reports success
        // on the next main-looper turn.
        handler.post(() -> {
            if (destroyed || adRequest != request) {
                return;
            }
            if (adUnitId == null || adSize == null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                            "Ad unit id and ad size must be set before loadAd."));
                }
                return;
            }
            responseInfo = new ResponseInfo(AdView.class.getName());
            invalidate();
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(
                        Currency.getInstance(Locale.getDefault()).getCurrencyCode(), PRECISION_PRECISE, 0));
            }
        });
    }

    /**
     * The placeholder has no refresh timer, so there is nothing to pause.
     */
    public void pause() {
    }

    /**
     * Empty here, whereas the SDK's resume restarts the ad's refresh.
     */
    public void resume() {
    }

    /**
     * Drops the listeners and any pending report.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        adListener = null;
        onPaidEventListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (responseInfo == null) {
            return;
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f,
                getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
