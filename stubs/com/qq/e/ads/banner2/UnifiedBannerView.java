// Stand-in for Tencent's ad SDK (com.qq.e): a banner that always fills with a plain placeholder,
// one solid colour and the word 广告; a tap closes it, as the SDK's close button does. No ad is
// fetched.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class UnifiedBannerView extends TextView {

    private final UnifiedBannerADListener listener;
    private final Map<String, Object> ext = new HashMap<>();

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
        setText("广告（点击关闭）");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
                listener.onADClosed();
            }
        });
    }

    // Delivers the placeholder on the main thread, as the SDK delivers its ads.
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onADReceive();
                listener.onADExposure();
            }
        });
    }

    // The placeholder never changes, so there is nothing to refresh.
    public void setRefresh(int seconds) {
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
