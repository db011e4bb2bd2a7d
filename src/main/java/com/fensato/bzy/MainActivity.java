/*
 * Hosts a local web page in a WebView that drives a streaming music player through two JavaScript
 * bridges: loadMusicList stores a JSON track list, and runAndroid.audio plays or pauses, jumps to
 * a track, opens a sleep-timer dialog or asks for an interstitial ad. play() streams the chosen
 * track by its id, and a background thread pushes progress and elapsed time back to the page each
 * second. The sleep dialog schedules a Timer that stops playback and ends the process. When the
 * config value "is_show" is "1", interstitial and banner ads load at startup, and banner callbacks
 * resize the WebView to leave room at the bottom. The page must send the list before audio
 * commands index into it.
 */
package com.fensato.bzy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = "BZY";
    private final static String TAG2 = "Interstitial";
    private WebView webView;
    private MediaPlayer player;
    private int pausePosition;
    /**
     * Track list set by the page through loadMusicList; play() reads the "id" of the element at
     * currentMusicIndex to build the stream address.
     */
    private  JSONArray musicsDatas;
    /**
     * Index into musicsDatas chosen by the page; next() moves it forward but stops at the last
     * element.
     */
    private  int currentMusicIndex;
    /**
     * Set by every play(); the "next" command uses it with the thread state to start the progress
     * thread once, then flips it back to false.
     */
    private Boolean ifFirst = false;
    /**
     * Id of the last track parsed; if parsing fails, play() streams with the previous value, which
     * starts at 0.
     */
    private int currPid;
    private String audioPlayerTime = "00:00";
    /**
     * Last row picked in the sleep dialog, 0 to 3, indexing both items and delays.
     */
    private int timeIndex = 0;
    private AlertDialog alertDialog2;
    /**
     * Sleep timer; it is swapped for a new Timer on each confirm because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer t = new Timer();
    String posId;
    /**
     * Banner height in dp; setWebViewHeight converts it back to pixels before subtracting it.
     */
    private int bannerAdHeight;
    private UnifiedInterstitialAD iad;
    UnifiedBannerView bv;
    String IposId;
    String adStatus;
    /**
     * True after an interstitial is received and false after a load failure; showAD requires it.
     */
    private boolean isLoadCPAD;
    /**
     * Threshold from 1 to 10 that a random draw must exceed before an interstitial is shown.
     */
    Integer ad_probability;
    String ad_probabilityStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adStatus = UTools.Config2Str(MainActivity.this,"is_show");
         ad_probabilityStr = UTools.Config2Str(MainActivity.this,"ad_probability");
        // Without an "ad_probability" entry the threshold defaults to 5; otherwise the text must
        // parse as an integer or Integer.valueOf throws.
        if(ad_probabilityStr == null) {
            ad_probability =5;
        }else {
            ad_probability =Integer.valueOf(ad_probabilityStr);
        }
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(MainActivity.this,UMConfigure.DEVICE_TYPE_PHONE,null);
        super.onCreate(savedInstanceState);
        player = new MediaPlayer();
        // requestWindowFeature has to run before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        webView =  findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Both bridges are added before loadUrl, so the page sees runAndroid and loadMusicList as
        // globals when it loads.
        webView.addJavascriptInterface(new JSInterface (), "runAndroid");
        webView.addJavascriptInterface(new JSInterface2 (), "loadMusicList");
        webView.loadUrl("file:///android_asset/web/index.html");
        bannerAdHeight=0;
        if(adStatus.equalsIgnoreCase("1")){
            getIAD().loadAD();
            getBanner().loadAD();
        }
    }

    /**
     * Returns the cached interstitial, creating it on first use with the position id from config
     * key "value4". The listeners call getIAD again, so every reload goes through this same
     * instance.
     */
    private UnifiedInterstitialAD getIAD() {
        String iPosId = getIPosID();
        if (this.iad != null) {
            return this.iad;
        }
        this.IposId = iPosId;
        if (this.iad != null) {
            this.iad.close();
            this.iad.destroy();
            this.iad = null;
        }
        if (this.iad == null) {
            this.iad = new UnifiedInterstitialAD(this, iPosId, new UnifiedInterstitialADListener() {
                @Override
                public void onNoAD(AdError adError) {
                  // On failure it requests another ad straight away and marks none ready, so
                  // showAD does nothing until onADReceive.
                  MainActivity.this.getIAD().loadAD();
                    MainActivity.this.isLoadCPAD = false;
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onADReceive() {
                    MainActivity.this.isLoadCPAD = true;
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onVideoCached() {
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onADExposure() {
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onADClosed() {
                  // After the ad closes, the same instance loads the next one so a later showAD
                  // has something to show.
                  MainActivity.this.getIAD().loadAD();
                }

                @Override
                public void onADClicked() {
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onADLeftApplication() {
                    Log.d(TAG2, "onNoAD: 123");
                }

                @Override
                public void onADOpened() {
                    Log.d(TAG2, "onNoAD: 123");
                }
            });
            // Video interstitials start muted and stay muted on their detail page.
            VideoOption.Builder builder = new VideoOption.Builder();
            builder.setAutoPlayMuted(true);
            builder.setDetailPageMuted(true);
            VideoOption videoOption = builder.build();
            this.iad.setVideoOption(videoOption);
        }
        return this.iad;
    }

    private String getIPosID() {
        return UTools.Config2Str(MainActivity.this, "value4");
    }

    /**
     * Destroys any earlier banner, builds a new one from config key "value3", sets its refresh
     * interval to 70 and lays it over the content at the bottom of the screen.
     */
    private UnifiedBannerView getBanner() {
        if (this.bv != null) {
            this.bv.destroy();
        }
        this.posId = getPosID();
        this.bv = new UnifiedBannerView(this, posId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // With no ad the reserved height drops to 0, so the WebView fills the whole
                // visible frame.
                bannerAdHeight =0;
                setWebViewHeight();
            }

            @Override
            public void onADReceive() {
                Log.i(TAG, "onADReceive");

            }
            @Override
            public void onADExposure() {
                // Banner height is the screen width divided by 6.4: a 1080 px wide screen gives
                // 169 px, which px2dip turns into 56 dp at density 3.
                Point size =new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                bannerAdHeight = px2dip(MainActivity.this, Math.round(size.x / 6.4f));
                setWebViewHeight();
                bannerAdHeight = px2dip(MainActivity.this, Math.round(size.x / 6.4f));
                setWebViewHeight();
            }

            @Override
            public void onADClosed() {
                bannerAdHeight =0;
                setWebViewHeight();
                Log.i(TAG, "onADClosed");
            }

            @Override
            public void onADClicked() {
                // The click URL is read from the banner's extra data when there is any; otherwise
                // an empty string is logged.
                Log.i(TAG, "onADClicked : "
                        + (MainActivity.this.bv.getExt() != null ? MainActivity.this.bv.getExt().get("clickUrl") : ""));
            }

            @Override
            public void onADLeftApplication() {
                Log.i(TAG, "onADLeftApplication");
            }
            @Override
            public void onADOpenOverlay() {
                Log.i(TAG, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay() {
                Log.i(TAG, "onADCloseOverlay");
            }
        });
        this.bv.setRefresh(70);
        // addContentView stacks the banner on top of the existing layout instead of replacing it.
        addContentView(this.bv,getUnifiedBannerLayoutParams());

        return this.bv;
    }

    private String getPosID() {
        return UTools.Config2Str(MainActivity.this, "value3");
    }

    /**
     * Full-width, bottom-aligned parameters with height width / 6.4 px; as a side effect it also
     * stores that height in dp in bannerAdHeight.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point size =new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(size.x,
                Math.round(size.x / 6.4f));
        params.gravity =Gravity.BOTTOM;
        bannerAdHeight = px2dip(MainActivity.this, Math.round(size.x / 6.4f));
        return params;
    }

  /**
   * Shows the interstitial only when one has been received and ads are enabled, and then only by
   * chance.
   */
  public void showAD () {
      if (isLoadCPAD) {
          if (adStatus.equalsIgnoreCase("1")) {
              // Math.random() lies in [0,1), so i is uniform over 1 to 10. With the default
              // threshold 5, draws 6 to 10 show the ad, 5 times in 10; a threshold of 10 stops
              // every showing.
              int i = (int) (1 + Math.random() * (10 - 1 + 1));
              if (i > ad_probability) {
            Log.d("ad_probability", "showAD: " + ad_probability);
                iad.show();
            }
        }
      }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest whole dp for positive values: 169 px at
     * density 3 is 56.33, which becomes 56.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sizes the WebView to the visible window frame minus the banner height converted back to
     * pixels: 56 dp at density 3 takes 168 px off.
     */
    private void setWebViewHeight() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        webView.setLayoutParams(new FrameLayout.LayoutParams(rect.width(), rect.height()-dip2px(MainActivity.this, bannerAdHeight)));

        webView.setMinimumHeight(bannerAdHeight);

    }

    /**
     * Gives 0 when no player exists, so the progress thread can call it without a check.
     */
    private int getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }
    public void showSingleAlertDialog() {
        final String[] items = {"15分钟","30分钟","45分钟","60分钟"};
        // Delays line up with items by index, in milliseconds: 15 minutes is 15 × 1000 × 60 =
        // 900000.
        final int[] delays = {15*1000*60,30*1000*60,45*1000*60,60*1000*60};
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle("定时关闭");

        builder2.setSingleChoiceItems(items, timeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The checked row starts at the last choice, timeIndex, so 确定 schedules what it shows.
               timeIndex = which;
            }
        });
        builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog2.dismiss();
                Toast.makeText(MainActivity.this, "程序将在" + items[timeIndex] + "后关闭，晚安！好梦！", Toast.LENGTH_SHORT).show();
                // Cancelling the old timer first means only the latest choice ends the app.
                t.cancel();
                t = new Timer();
                 t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's own thread, stops playback and ends the whole
                        // process.
                        player.stop();
                        System.exit(0);
                    }
                }, delays[timeIndex]);
            }
        });
        builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; a timer already scheduled keeps running.
                alertDialog2.dismiss();
            }
        });
        alertDialog2 = builder2.create();
        alertDialog2.show();
    }

    /**
     * Synchronized on the activity, the same lock the progress thread holds while it reads the
     * player.
     */
    private synchronized void pause(){
        player.pause();
    }

    /**
     * Restarts the player from scratch on the track at currentMusicIndex, so toggling play never
     * resumes a paused position.
     */
    private synchronized void  play(){
        player.reset();
        ifFirst = true;
        try {
            // A bad index or a missing "id" is only logged, and streaming goes on with the
            // previous currPid.
            currPid =  new JSONObject( musicsDatas.get(currentMusicIndex).toString()).getInt("id");
        } catch (Exception e ) {
            Log.d(TAG, "play: " + e);
        }
        try {
            // prepare() blocks the calling bridge thread until the remote stream is ready; looping
            // then repeats the track without end.
            player.setDataSource("https://cdn.audio-host.example/bzy/"+currPid + ".mp3");
            player.prepare();
            player.setLooping(true);
            player.getCurrentPosition();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Returning false lets MediaPlayer go on to the completion listener, which does
                // nothing here.
                mediaPlayer.reset();
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });
    }

    private  void next(){
        // At the last index nothing happens: with three tracks, index 2 stays at 2 and nothing
        // plays.
        if (currentMusicIndex < musicsDatas.length()-1) {
            Log.d(TAG, "next: " + currentMusicIndex);
            currentMusicIndex += 1;
            play();
        }
    }

    // Pushes the playback progress and current time to the web page once a second
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (true){
                    // Progress is pushed only while playing, so a paused player sends nothing. It waits
                    // while play() or pause() works on the player. Any exception ends the loop for good.
                    synchronized (MainActivity.this) {
                    if (player != null && player.isPlaying()) {
                        final int currentPosition = getCurrentPosition();
                        final int duration = player.getDuration();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                audioPlayerTime = ms2HMS(currentPosition);
                                // This is the position as a percentage of duration, for example
                                // 30000 of 120000 ms gives 25.00. The pattern always keeps two
                                // decimals, with a point whatever the locale, so it stays one argument.
                                double percentage = ((double) currentPosition / (double) duration) * 100;
                                DecimalFormat df = new DecimalFormat("#####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                String value = df.format(percentage);
                                // The percentage goes in as a bare number literal, and the time as
                                // a quoted string.
                                webView.loadUrl("javascript:getSilderValues("+ value +")");
                                webView.loadUrl("javascript:returnCurrTime('"+  audioPlayerTime +"')");
                            }
                        });
                    }
                    }
                    // Sleeping outside the lock keeps play() and pause() from waiting a whole
                    // second; an interrupt from onDestroy makes sleep throw and ends the loop.
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
    /**
     * Drops the milliseconds and splits the seconds into h:m:ss. For example, 3725000 ms gives
     * "1:2:05" and 65000 ms gives "1:05"; only the seconds are zero-padded.
     */
    public static String ms2HMS(int _ms){
        String HMStime = "";
        _ms = _ms / 1000;

        int hours =  (_ms) / 3600;
        int remainder = (_ms) % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        String dis_hour = "" + hours;
        String dis_minu = "" + minutes;
        String dis_seco = (seconds < 10 ? "0" + seconds : "" + seconds);

        if (hours < 1) {
            HMStime = dis_minu + ":" + dis_seco;
        }else{
            HMStime = dis_hour + ":" + dis_minu + ":" + dis_seco;
        }

        return HMStime;
    }
    /**
     * Bridge methods run on a WebView background thread, so the dialog and the ad are handed to
     * the UI thread. Unknown commands fall through and return "".
     */
    private final class JSInterface {
        @JavascriptInterface
        public String audio(String paramsString, int paramsFile) {
            String returnString = "";
            switch (paramsString) {
                case "play":
                    try {
                          // "play" toggles: a playing track is paused, and otherwise the given
                          // index starts from its beginning.
                          currentMusicIndex = paramsFile;
                        if (player.isPlaying()) {
                            pause();
                        }
                        else  {
                            play();
                        }
                    } catch (Exception e ) {
                        Log.d(TAG, "play: " + e);
                    }
                    break;
                case "next":
                    try {
                        // "next" always starts the given index and is the only command that can
                        // start the progress thread, once, while its state is still NEW.
                        currentMusicIndex = paramsFile;
                        Log.d(TAG, "audio: " + currentMusicIndex);
                        play();
                        if(ifFirst && thread.getState() == Thread.State.NEW) {
                            thread.start();
                            ifFirst =!ifFirst;
                        }
                    } catch (Exception e ) {
                        Log.d(TAG, "play: " + e);
                    }
                    break;
                 case  "clock":
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             showSingleAlertDialog();
                         }
                     });
                     break;
                case  "showAD":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAD();
                        }
                    });
                    break;
            }
            return returnString;
        }
    }

    /**
     * Replaces the whole track list; text that is not a JSON array is logged, and the previous
     * list stays.
     */
    private final class JSInterface2 {
        @JavascriptInterface
        public void loadMusicList(String paramsString) {
            try {
                musicsDatas = new JSONArray( paramsString);
            } catch (Exception e ) {
                Log.d("error", "audio:2 " + e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and falls back to the default handling once there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Session timing for the analytics SDK follows the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ad views, the player, the progress push and a pending sleep timer end with the activity.
        thread.interrupt();
        player.release();
        t.cancel();
        if (this.bv != null) {
            this.bv.destroy();
        }
        if (this.iad != null) {
            this.iad.destroy();
        }
    }
}
