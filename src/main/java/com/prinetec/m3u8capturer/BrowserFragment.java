/*
 * Hosts a WebView browser that inspects each resource request for HLS playlist and media URLs,
 * blocks requests that AdBlocker flags, and turns a captured link into a play, copy or download
 * choice. Interception hooks add matching URLs to a synchronized list that cleanMediaList prunes,
 * a snackbar appears while that list is non-empty, and each new page clears it. Downloading runs
 * in steps: masterService fetches the master playlist, the broadcast receiver parses it and either
 * asks for a resolution or goes straight to playlistService, and the second broadcast parses the
 * segments, stores them as JSON in shared preferences and starts the download. The fields m3u8,
 * baseUrl, HLSLISTS and mpos carry state between these asynchronous steps, so each step relies on
 * the one before it having set them.
 */
package com.prinetec.m3u8capturer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host activity must implement onBackPressedFragmentListener, which onAttach enforces. The
 * fragment also reads and writes MainActivity statics: the shared WebView, the snackbar, the ad
 * objects, the ad-check cache and the current page URL.
 */
public class BrowserFragment extends Fragment implements AdvancedWebView.Listener {

    /**
     * Spinner position from the resolution dialog. Position 0 is the "choose" prompt, so the
     * chosen variant is HLSLISTS.get(mpos - 1). It is reset to 0 once the playlist step has
     * finished.
     */
    private int mpos = 0;
    private ProgressBar mProgressBar;
    /**
     * Media URLs captured for the current page. It is cleared in onPageStarted and pruned by
     * cleanMediaList.
     */
    private List<String> mediaList;
    /**
     * URL of the last finished page; the receiver derives the saved video name from it.
     */
    private String currentVisitedUrl;
    /**
     * Wait dialog created by showDialog. It cannot be cancelled, so only the broadcast receiver
     * closes it.
     */
    private ProgressDialog pDialog;
    /**
     * Variants of the last parsed master playlist, or the single sentinel entry described on
     * ParseMasterFile.
     */
    private ArrayList<HLS> HLSLISTS;
    private ArrayList<HlsPlaylist> playList;
    /**
     * Playlist URL used by the segment step. ParseMasterFile sets it in the sentinel case, and the
     * resolution dialog's OK button sets it otherwise.
     */
    private String baseUrl;
    private ArrayAdapter<String> dataAdapterForResolution;
    private Spinner spinner;
    private int androidApiLevel;
    private onBackPressedFragmentListener mCallBack;
    /**
     * Link chosen for download in ViewOptions. The receiver passes it to ParseMasterFile after
     * masterService reports success.
     */
    private String m3u8 = "";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.browser_layout, container, false);
    }

    /**
     * Loads and then shows the interstitial held in a MainActivity static. It runs after every
     * manual capture, after a copy, and when the resolution dialog opens.
     */
    private void ShowAds() {

        MainActivity.startAppAd.loadAd();
        MainActivity.startAppAd.showAd(getActivity());
    }

    private void setupVideoView(View view) {

        mProgressBar = view.findViewById(R.id.mprogressBar);
        // The WebView is kept in a MainActivity static, so the activity and this fragment drive
        // the same instance.
        MainActivity.mWebView = view.findViewById(R.id.webview);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        setupVideoView(view);
        // WebView request callbacks add to the list on background threads while the UI thread
        // clears and reads it, so it is synchronized.
        mediaList = Collections.synchronizedList(new ArrayList<String>());
        // MainActivity calls this with a link typed by the user. The link joins the captured list,
        // and the options dialog opens for the first entry.
        MainActivity.setOnM3u8EnteredListener(new onM3u8EnteredListener() {
            @Override
            public void onM3u8Entered(String m3u8Link) {

                if (mediaList == null) {
                    // Guard for a callback that arrives before mediaList has been created.
                    mediaList = Collections.synchronizedList(new ArrayList<String>());
                }
                // An empty link is not added, but the dialog still opens for whatever is already
                // first in the list, if anything is.
                if (!m3u8Link.equals("")) {
                      mediaList.add(m3u8Link);
                }
                if (mediaList.size() > 0)
                    if (mediaList.get(0) != null) {
                        // cleanMediaList returns true on every call, so the ad is shown each time
                        // before the options dialog.
                        if (cleanMediaList()) {
                            ShowAds();
                        }
                        ViewOptions(mediaList.get(0));
                    }
            }
        });

        // Cached once so the request hooks, which run on WebView worker threads, compare against a
        // plain field.
        androidApiLevel = Build.VERSION.SDK_INT;

        WebSettings webSettings = MainActivity.mWebView.getSettings();
        // Pinch zoom is on, but the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        MainActivity.mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Fallback start page, used when the fragment was created without arguments.
        String Url = "https://www.google.com";
        if (getArguments()!=null) {
            Url = getArguments().getString("url");

        }
        MainActivity.mWebView.loadUrl(Url);
        MainActivity.mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                mProgressBar.setProgress(newProgress);
                // The bar is hidden at 100 percent; onPageStarted makes it visible again for the
                // next load.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        MainActivity.mWebView.setWebViewClient(new WebViewClient() {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Log.i("adblock", "responses");
                boolean ad;
                if (!MainActivity.loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    MainActivity.loadedUrls.put(url, ad);
                } else {
                    ad = MainActivity.loadedUrls.get(url);
                }
                return ad ? AdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, url);
            }
        });

        // Capture and ad blocking both live in this client. Every request passes through
        // cleanMediaList, the ad check and then webResourceResponse, which records media URLs.
        MainActivity.mWebView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedHttpAuthRequest(WebView webView, final HttpAuthHandler httpAuthHandler, String s, String s1) {
            }

            // Overload the WebView calls below API 21; the level check inside limits its work to
            // those versions.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                //react to network call
                cleanMediaList();
                // The snackbar advertises captured links as soon as the list holds any, even while
                // the page is still loading.
                if (!MainActivity.snackbar.isShown() && mediaList.size() > 0) {
                    MainActivity.snackbar.show();
                }
                WebResourceResponse response = null;
                try {
                    if (androidApiLevel < Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("Adblock", "responses");
                        boolean ad;
                        // MainActivity.loadedUrls caches the verdict per URL, so AdBlocker.isAd
                        // runs only once for each distinct URL.
                        if (!MainActivity.loadedUrls.containsKey(url)) {
                            ad = AdBlocker.isAd(url);
                            MainActivity.loadedUrls.put(url, ad);
                        } else {
                            ad = MainActivity.loadedUrls.get(url);
                        }
                        // An ad request gets the empty resource from AdBlocker instead of being
                        // fetched.
                        if (ad)
                            return AdBlocker.createEmptyResource();

                        // webResourceResponse only records media URLs and returns null on every
                        // path, so the request then falls through to a normal load.
                        response = webResourceResponse(

                                url

                                , null
                                , 0
                        );

                        if (response != null) {
                            return response;
                        }
                    }

                } catch (Exception e) {
                }

                // A null response, including after any swallowed exception, lets the WebView fetch
                // the resource itself.
                return response;
            }


            // Overload used on API 21 and later. It also has the request headers, which it passes
            // on to webResourceResponse.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {


                //react to network call
                Log.i("event", "shouldInterceptRequest (21) |" + request.getUrl().toString());
                cleanMediaList();
                String murl = request.getUrl().toString();
                // Manifest URLs from this host are recorded directly here, before the ad check
                // runs.
                if (murl.contains("dailymotion.com") && (murl.contains("https://www.dailymotion.com/cdn/manifest/video") && (murl.contains(".m3u8")))) {
                    mediaList.add(murl);
                }

                if (!MainActivity.snackbar.isShown() && mediaList.size() > 0) {
                    MainActivity.snackbar.show();
                }

                WebResourceResponse response = null;
                try {

                    Log.i("Adblock", "responses");
                    String url = request.getUrl().toString();
                    boolean ad;
                    if (!MainActivity.loadedUrls.containsKey(url)) {
                        ad = AdBlocker.isAd(url);
                        MainActivity.loadedUrls.put(url, ad);
                    } else {
                        ad = MainActivity.loadedUrls.get(url);
                    }
                    if (ad) {
                        return AdBlocker.createEmptyResource();

                    }

                    // Called for its side effect on mediaList; the returned value is null.
                    response = webResourceResponse(

                            request.getUrl().toString()

                            , request.getRequestHeaders()
                            , 0
                    );

                    if (response != null) {
                        return response;
                    }
                } catch (Exception e) {
                }

                return response;
            }


            // Links are only logged; returning false keeps navigation inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("event", "shouldOverrideUrlLoading |" + url);
                return false;
            }


            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Returning false on API 24+ lets the WebView load the navigation itself.
                return false;
            }


            // Each new page hides the snackbar and empties the captured list, so links never carry
            // over from one page to the next.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The banner ad view is hidden while the URL contains this host name and shown for
                // every other page.
                if (url.contains("youtube")) {
                    MainActivity.mAdView.setVisibility(View.GONE);
                } else {
                    MainActivity.mAdView.setVisibility(View.VISIBLE);
                }
                Log.i("event", "onPageStarted |" + url);
                mProgressBar.setVisibility(View.VISIBLE);
                // Shared page URL for other screens, such as the bookmark action behind the menu
                // refresh.
                MainActivity.current_page_url = url;
                if (MainActivity.snackbar.isShown()) {
                    MainActivity.snackbar.dismiss();
                }
                mediaList.clear();
                mCallBack.minvalidateOptionsMenu();

            }

            // When the page finishes, the list is pruned and the snackbar reappears if any capture
            // survived.
            @Override
            public void onPageFinished(WebView view, String url) {
                mCallBack.minvalidateOptionsMenu();
                currentVisitedUrl = url;
                Log.i("event", "onPageFinished |" + url);
                mProgressBar.setVisibility(View.GONE);
                cleanMediaList();
                if (mediaList.size() > 0) {
                    MainActivity.snackbar.show();
                }
            }

        });

    }

    /**
     * Sorts a requested URL into "record" or "ignore" by substring and regex tests. Only URLs that
     * also contain ".m3u8" (or ".mp4" for one host) are added to mediaList, and the method always
     * returns null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse webResourceResponse(String str, Map<String, String> header, int responseCode) {

        Log.i("export", str);

        if ((str.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha"))
                || str.toLowerCase(Locale.getDefault()).contains("areyouhuman")
                || (str.toLowerCase(Locale.getDefault()).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)"))) {

            return null;
        }

        // Host-specific rules come first. Each branch only decides whether to add the URL, and
        // several of them require ".m3u8" in addition to the other substrings.
        if (str.contains("cdnmoly.co/")) {
            if (str.contains("master.m3u8")) {
                Log.i("mediaListAdd", str);
                if (str.contains(".m3u8")) {
                    mediaList.add(str);
                }
            }
        } else if (str.contains("video-otp1-1.xx.fbcdn.net/")) {
            if (str.contains(".mp4")) {
                mediaList.add(str);
            }
        } else if (str.contains("dailymotion.com")) {
            if (str.contains("https://www.dailymotion.com/cdn/manifest/video")) {
                if (str.contains(".m3u8")) {

                    mediaList.add(str);
                }
            }
        } else if (str.contains("//href.li/")) {
            return null;
        } else if (str.contains("jtvnw.net")) {
            if (str.contains("previews-ttv")) {
                if (str.contains(".jpg")) {
                    Log.i("mediaListAdd", str);
                    if (str.contains(".m3u8")) {

                        mediaList.add(str);
                    }
                }
            }
        } else if (str.contains(".mycdn.me/")) {
            return null;
        } else if (str.contains("sndcdn.com")) {
            if (str.contains(".mp3")) {
                if (str.contains(".m3u8")) {

                    mediaList.add(str);
                }
            } else if (str.contains("/artworks-")) {
                if (str.contains(".jpg")) {
                    if (str.contains(".m3u8")) {

                        mediaList.add(str);
                    }
                }
            }
        } else if (str.contains("ok.ru/videoembed/")) {
            return null;

        } else if (str.contains("videoplayback") && str.contains("source=youtube")) {
            return null;
        } else if ((str.toLowerCase(Locale.getDefault())
                .matches("^.*(\\.mp4|\\.mp4|\\.webm|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)"))
                || (str.toLowerCase(Locale.getDefault())
                .matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)"))) {
            if (str.contains(".m3u8")) {
                mediaList.add(str);
            }


        }

        return null;
    }




    /**
     * Shows the bookmark and search actions and resumes the WebView. The service result receiver
     * is registered only while the fragment is resumed.
     */
    @Override
    public void onResume() {

        super.onResume();
        mCallBack.setVisibilityBookMark(true);
        mCallBack.setVisibilitySearch(true);
        MainActivity.mWebView.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter(masterService.NOTIFICATION));
    }

    @Override
    public void onPause() {

        super.onPause();
        // Broadcasts arriving after this point, while the fragment is paused, are not received.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.mWebView.onDestroy();
        // Closing the browser removes every cookie the WebView had stored.
        android.webkit.CookieSyncManager.createInstance(getActivity());
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards activity results to AdvancedWebView, which handles results such as file chooser
        // picks.
        MainActivity.mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * AdvancedWebView listener callbacks: they keep the page URL and options menu up to date,
     * parallel to the WebViewClient hooks above.
     */
    @Override
    public void onPageStarted(String s, Bitmap bitmap) {
        MainActivity.current_page_url = s;
        Log.i("event", "onPageStarted |" + s);
        mCallBack.minvalidateOptionsMenu();
    }

    @Override
    public void onPageFinished(String s) {
        Log.i("event", "onPageFinished |" + s);
        mCallBack.minvalidateOptionsMenu();
        currentVisitedUrl = s;
        mCallBack.minvalidateOptionsMenu();
    }

    @Override
    public void onPageError(int i, String s, String s1) {
        mCallBack.minvalidateOptionsMenu();
    }

    @Override
    public void onDownloadRequested(String s, String s1, String s2, long l, String s3, String s4) {

    }

    @Override
    public void onExternalPageRequest(String s) {

    }

    /**
     * Four choices for one link, in this order: the in-app PlayerFragment, an external video app,
     * copy to clipboard, or download. The index in the switch follows the order of the options
     * array.
     */
    private void ViewOptions(String m3u8Url) {

        CharSequence options[] = new CharSequence[]{
                getResources().getString(R.string.defaultPlayer),
                getResources().getString(R.string.mediaPlayer),
                getResources().getString(R.string.copy),
                getResources().getString(R.string.download)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.option));
        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        // The URL travels in the "url" argument, and the fragment goes on the back
                        // stack so Back returns to the browser.
                        Bundle bundle = new Bundle();
                        bundle.putString("url", m3u8Url);
                        Fragment playerFragment = new PlayerFragment();
                        playerFragment.setArguments(bundle);
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, playerFragment)
                                .addToBackStack(null)
                                .commit();
                        MainActivity.snackbar.dismiss();
                        break;
                    case 1:

                        dialog.cancel();
                        Intent mintent = new Intent(Intent.ACTION_VIEW);
                        mintent.setDataAndType(Uri.parse(m3u8Url), "video/*");
                        startActivity(mintent);
                        // The external player is launched and then this activity is finished.
                        getActivity().finish();


                        break;

                    case 2:

                        dialog.cancel();
                        copyText(m3u8Url);
                        Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                        ShowAds();
                        break;

                    case 3:

                        dialog.cancel();
                        // Saved for the receiver, which parses the downloaded master file against
                        // this URL.
                        m3u8 = m3u8Url;
                        // Non-".mp4" links start the HLS download chain via masterService, with
                        // "master.txt" as the file type. An ".mp4" link is simply loaded in the
                        // WebView instead.
                        if (!m3u8Url.contains(".mp4")) {
                            callMasterService(m3u8Url, "master.txt");
                        } else {
                            MainActivity.mWebView.loadUrl(m3u8Url);
                        }
                        break;


                }
            }
        });
        builder.show();


    }

    /**
     * Copies text to the system clipboard, using the old text-only clipboard class before API 11
     * and ClipData from API 11 on.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void copyText(String link) {

        Log.i("copy-m3u8", link);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(link);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", link);
            clipboard.setPrimaryClip(clip);

        }
    }

    /**
     * Turns a downloaded master playlist into variant entries. A file without #EXT-X-STREAM-INF
     * lines is taken to be a media playlist itself, and a single sentinel entry is returned with
     * bandwidth "0", resolution "0" and an empty URI. The receiver checks for that sentinel.
     */
    public ArrayList<HLS> ParseMasterFile(String url, File mdir) {

        ArrayList<HLS> mHLSList = new ArrayList<>();
        List<String> mFile;
        // read file
        mFile = readFile(mdir);
        Log.i("readingFile", "finish");
        String value = String.valueOf(mFile.size());
        Log.i("master-array-size", value);
        // a file without variant tags is treated as a chunk list rather than a master list
        if (!mFile.toString().contains("#EXT-X-STREAM-INF")) {
            Log.i("Type -M3u8", "This is the chunkedlist");
            // In the sentinel case the master URL itself is the media playlist, so it becomes
            // baseUrl for the segment step.
            baseUrl = url;
            HLS hls = new HLS();
            hls.setBandwidth("0");
            hls.setResolution("0");
            hls.setPlaylist_M3U8("");
            mHLSList.add(hls);

        } else {
            Log.i("Type -M3u8", "This is the masterlist");
            // parsing master file
            for (int i = 0; i < mFile.size(); i++) {
                HLS hls = new HLS();
                String line = mFile.get(i);
                boolean isStreamInf = line.startsWith("#EXT-X-STREAM-INF");
                if (isStreamInf) {
                    // Splits the tag on commas and takes the text after "=" for the bandwidth and
                    // resolution attributes. For example,
                    // "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720" yields "1280000"
                    // and "1280x720".
                    String[] mlist = line.split(",");
                    for (String attribute : mlist) {
                        if (attribute.contains("BANDWIDTH")) {
                            hls.setBandwidth(attribute.split("=")[1]);
                        } else if (attribute.contains("RESOLUTION")) {
                            hls.setResolution(attribute.split("=")[1]);
                        }

                    }
                    //adding the playlist to our list
                    if (i < (mFile.size() - 1)) {
                        String tPlaylist_M3U8 = mFile.get(i + 1);
                        // Between the two branches, whatever line follows the tag becomes the
                        // variant URI and the entry is added. A tag on the final line adds
                        // nothing.
                        if (tPlaylist_M3U8.contains(".m3u8")) {
                            hls.setPlaylist_M3U8(tPlaylist_M3U8);
                            mHLSList.add(hls);

                        } else if (!tPlaylist_M3U8.contains(".m3u8") || (tPlaylist_M3U8.contains("http"))) {

                            Log.i("tPlaylist_M3U8", "TStext.notcontains(.m3u8)||TStext.contains(http)");
                            hls.setPlaylist_M3U8(tPlaylist_M3U8);
                            mHLSList.add(hls);
                        }
                    }
                }
            }
        }
        return mHLSList;
    }

    private final static String IV_ATTR = "IV";
    private static final String URI_ATTR = "URI";
    /**
     * Captures the quoted value lazily, so URI="key.bin" yields key.bin and stops at the first
     * closing quote.
     */
    private static final Pattern URI_ATTR_REGEX = Pattern.compile(URI_ATTR + "=\"(.+?)\"");
    /**
     * Captures from "IV=" up to the first comma, dot or asterisk, for example 0x1A2B from
     * ",IV=0x1A2B".
     */
    private static final Pattern IV_ATTR_REGEX = Pattern.compile(IV_ATTR + "=([^,.*]+)");


    /**
     * Returns the first capture group, or null when the pattern does not occur anywhere in the
     * line.
     */
    public static String parseOptionalStringAttr(String line, Pattern pattern) {
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }


    /**
     * Like parseOptionalStringAttr, but a missing match is an error reported with the tag name and
     * the line.
     */
    public static String parseStringAttr(String line, Pattern pattern, String tag)
            throws ParserException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find() && matcher.groupCount() == 1) {
            return matcher.group(1);
        }
        throw new ParserException("Couldn't match " + tag + " tag in " + line);
    }


    /**
     * Checked exception for playlist parsing. Extending IOException lets it be caught with other
     * I/O failures.
     */
    public static class ParserException extends IOException {

        public ParserException(String message) {
            super(message);
        }

        public ParserException(Throwable cause) {
            super(cause);
        }

        public ParserException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Builds one HlsPlaylist per #EXTINF line. Each entry takes its segment URL from the next line
     * and its key data from the line before it or from the previous entry.
     */
    public ArrayList<HlsPlaylist> ParsePlaylistFile(String playListUrl, File mdir) {
        Log.i("ParsingPlaylist", "begin");
        ArrayList<HlsPlaylist> mplayList = new ArrayList<HlsPlaylist>();
        List<String> mFile;
        // read file
        mFile = readFile(mdir);
        String value = String.valueOf(mFile.size());
        Log.i("playlist-array-size", value);
        for (int i = 0; i < mFile.size(); i++) {
            if (mFile.get(i).contains("#EXTINF:")) {
                HlsPlaylist hlsPlaylist = new HlsPlaylist();
                // check the preceding line for an encryption key
                String pretext = mFile.get(i - 1);
                // A key placed before a segment holds for it and every segment after it, until the
                // next key.
                if (pretext.contains("#EXT-X-KEY")) {
                    // The IV may be absent, in which case it stays null.
                    hlsPlaylist.setIv(parseOptionalStringAttr(pretext, IV_ATTR_REGEX));
                    Log.i("EXT-X-KEY-IV", String.valueOf(hlsPlaylist.getIv()));
                    try {
                        // A tag whose URI cannot be matched is only logged, so the segment keeps
                        // no key URI.
                        String mUriKey = parseStringAttr(pretext, URI_ATTR_REGEX, URI_ATTR);
                        if (mUriKey.contains("http")) {
                            hlsPlaylist.setUriKey(mUriKey);
                        } else {
                            hlsPlaylist.setUriKey(playListUrl + "/" + mUriKey);
                        }
                        Log.i("EXT-X-KEY-URI", hlsPlaylist.getUriKey());
                    } catch (ParserException e) {
                        e.printStackTrace();
                    }

                } else if (!mplayList.isEmpty()) {
                    HlsPlaylist previous = mplayList.get(mplayList.size() - 1);
                    hlsPlaylist.setIv(previous.getIv());
                    hlsPlaylist.setUriKey(previous.getUriKey());
                }

                String tsExt = mFile.get(i + 1);
                if (!tsExt.startsWith("/")) {
                    hlsPlaylist.setUrl(playListUrl + "/" + tsExt);
                } else {
                    hlsPlaylist.setUrl(playListUrl + tsExt);
                }
                Log.i("playlist", playListUrl + "/" + tsExt);
                mplayList.add(hlsPlaylist);
            }
        }

        return mplayList;
    }

    /**
     * Reads the file line by line into a list. On an IOException it returns whatever lines were
     * read so far, possibly none; for an empty list ParseMasterFile returns the sentinel.
     */
    public List<String> readFile(File dir) {

        Log.i("readingFile", "begin");
        List<String> mFile = new ArrayList<String>();
        // read file
        try {
            BufferedReader br;
            String line;
            br = new BufferedReader(new FileReader(dir));
            while ((line = br.readLine()) != null) {
                mFile.add(line);
                Log.i("line", line);
            }
            br.close();

        } catch (IOException e) {

            e.printStackTrace();
        }


        return mFile;
    }

    /**
     * Starts masterService with the URL and a type name in the extras, behind the wait dialog. Its
     * result comes back through the broadcast receiver with ServiceType "1".
     */
    public void callMasterService(String urlToDownload, String name) {

        Intent mIntent = new Intent(getActivity(), masterService.class);
        mIntent.putExtra("url", urlToDownload);
        mIntent.putExtra("type", name);
        CheckNetworkConnection checkNetworkConnection = new CheckNetworkConnection();
        if (checkNetworkConnection.isConnectionAvailable(getActivity())) {
            showDialog();
            pDialog.setMessage(getResources().getString(R.string.LoadingInfo));
            // starting service
            getActivity().startService(mIntent);
        } else {
            String msg = getResources().getString(R.string.checkNetworkConn);
            CheckNetworkConnection.showAlertDialog(msg, getActivity());
        }

    }

    /**
     * Same as callMasterService but for playlistService, whose broadcast arrives with ServiceType
     * "2".
     */
    public void callPlaylistService(String urlToDownload, String name) {
        Intent mIntent = new Intent(getActivity(), playlistService.class);
        mIntent.putExtra("url", urlToDownload);
        mIntent.putExtra("type", name);
        CheckNetworkConnection checkNetworkConnection = new CheckNetworkConnection();
        if (checkNetworkConnection.isConnectionAvailable(getActivity())) {
            showDialog();
            pDialog.setMessage(getResources().getString(R.string.LoadingInfo));
            // starting service
            getActivity().startService(mIntent);
        } else {
            String msg = getResources().getString(R.string.checkNetworkConn);
            CheckNetworkConnection.showAlertDialog(msg, getActivity());
        }

    }

    /**
     * Each call creates a new dialog in pDialog, so the receiver dismisses the most recent one.
     */
    public void showDialog() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setTitle(getResources().getString(R.string.not_wait));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Scales a bandwidth number by 1024 steps and keeps the first decimal digit of the remainder.
     * Example: 5000000 gives 4882 MB with digit "8", then 4 GB with digit "7", so "(=~4,7 GB)".
     * Values under 1024 show as "(=~n,0 KB)".
     */
    public String getSize(Long size) {
        String suffix = "KB";
        String s1 = "0";

        if (size >= 1024) {
            suffix = "MB";
            s1 = String.valueOf(size%1024*10/1024);
            size /= 1024;
            if (size >= 1024) {
                suffix = "GB";
                s1 = String.valueOf(size%1024*10/1024);
                size /= 1024;
            }
        }

        return "(=~" + size + ","+ s1+" "+suffix + ")";


    }
    /**
     * Lets the user pick a variant, a format (ts or mp4) and a storage location. It then resolves
     * the variant URL, saves the choices and starts playlistService.
     */
    private void resulotionDialog() {
        Log.i("Resulotiondialog", "begin");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.spinner_layout);
        dialog.setTitle(getResources().getString(R.string.resulotion));

        // One slot more than the variants, because index 0 holds the prompt text.
        String[] cozunurluk = new String[HLSLISTS.size() + 1];
        int x = 1;
        cozunurluk[0] = getResources().getString(R.string.choose);
        for (HLS hls : HLSLISTS) {
            if ((hls.getResolution() != null)) {
                Log.i("getResolution", "null değil");
                // The label combines the resolution with getSize of the bandwidth, for example
                // "1280x720 (=~1,2 MB)" for bandwidth 1280000. Entries with no resolution show the
                // raw bandwidth.
                String band = getSize(Long.valueOf(hls.getBandwidth()));
                cozunurluk[x] = hls.getResolution() + " "+band;
                x++;
            } else {
                Log.i("getResolution", "null");
                cozunurluk[x] = hls.getBandwidth();
                x++;
            }
        }

        final RadioGroup groupFormat = dialog.findViewById(R.id.radioGroupFormat);
        final RadioGroup groupLocation = dialog.findViewById(R.id.radioGrouplocation);
        Button dialogButton = dialog.findViewById(R.id.buttonOK);
        spinner = dialog.findViewById(R.id.spinner);


        // Creating adapter for spinner
        dataAdapterForResolution = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cozunurluk);
        // Drop down layout style - list view with radio button
        dataAdapterForResolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapterForResolution);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mpos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing OK while the prompt is still selected does nothing, and the dialog
                // stays open.
                if(mpos != 0){



                    // getting bandwidth for calculating avaible free space
                    String neededBandWidth = HLSLISTS.get(mpos-1).getBandwidth();
                    dialog.dismiss();
                    String gBaseUrl = HLSLISTS.get(mpos-1).getPlaylist_M3U8();
                    Log.i("selected resulotion",gBaseUrl);
                    // clean list
                    if (cleanMediaList()){
                        int q1 = mediaList.get(0).lastIndexOf('/');
                        String currentSgmnt = mediaList.get(0).substring(0,q1);
                        if(gBaseUrl.contains("http")){
                            Log.i("getPlaylist_M3U8", "contains-http");
                        }else{
                            boolean exit = true;
                            while (exit){
                                Log.i("correct url result", "in-loop");
                                if(currentSgmnt.contains(".m3u8")){
                                    Log.i("correct url result", "contains .m3u8");
                                    Log.i("correct url result", "current sgmnt-removed");
                                    int p = currentSgmnt.lastIndexOf('/');
                                    currentSgmnt = currentSgmnt.substring(0, p);
                                    Log.i("correct url result", "current sgmnt-" + currentSgmnt);
                                }else {
                                    Log.i("correct url result", "not-contains .m3u8");
                                    Log.i("correct url result", "out-loop");
                                    Log.i("correct url result", "current sgmnt-" + currentSgmnt);
                                    exit = false;
                                }
                            }
                            gBaseUrl = currentSgmnt.concat("/"+gBaseUrl);
                        }
                    }

                    // Defaults apply when no radio button is checked in a group.
                    String choiceofFormat = "ts";
                    String choiceofLocation = "internal";
                    // get selected radio button from radioGroup
                    int selectedId = groupFormat.getCheckedRadioButtonId();
                    int selectedIdlocation = groupLocation.getCheckedRadioButtonId();
                    switch (selectedId){
                        case R.id.mp4:
                            choiceofFormat = "mp4";
                            break;
                        case R.id.ts:
                            choiceofFormat = "ts";
                            break;
                    }

                    switch (selectedIdlocation){
                        case R.id.external:
                            choiceofLocation = "external";
                            break;
                        case R.id.internal:
                            choiceofLocation = "internal";
                            break;
                    }


                    Log.i("playlist url",gBaseUrl);
                    // baseUrl now points at the chosen variant, which the second receiver step
                    // uses to build segment URLs.
                    baseUrl = gBaseUrl;

                    // check free memory is enough or not ?

                    if(choiceofLocation.equals("internal") && IsMemoryOk(Long.valueOf(neededBandWidth))){

                        // Creating shared preferences for storing location & format
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("APP_CONSTANT",
                                Context.MODE_PRIVATE);
                        // Location and format are stored under APP_CONSTANT for the download step
                        // to read.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("LOCATION",choiceofLocation);
                        editor.putString("FORMAT",choiceofFormat);
                        editor.commit();
                        // starting for getting playlist
                        callPlaylistService(gBaseUrl,"playlist.txt");
                    }else{
                        // Reached either when external storage was chosen or when the internal
                        // free-space check failed. External storage needs a removable, mounted
                        // volume; the failed-space case shows the storage message.
                        if (choiceofLocation.equals("external")){
                            Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                            Boolean isSDSupportedDevice = Environment.isExternalStorageRemovable();
                            if(isSDSupportedDevice && isSDPresent)
                            {
                                // Creating shared preferences for storing location & format
                                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("APP_CONSTANT",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("LOCATION",choiceofLocation);
                                editor.putString("FORMAT",choiceofFormat);
                                editor.commit();
                                // starting to get Playlist
                                callPlaylistService(gBaseUrl,"playlist.txt");
                            }else{
                                // Toast
                                Toast.makeText(getActivity(),"Sd-Card is not present!",Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            // Toast
                            String msg = getResources().getString(R.string.storage);
                            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });
        // now that the dialog is set up, it's time to show it
        dialog.show();
    }

    /**
     * Drops every entry in which "http" occurs at least twice, such as a URL that carries another
     * URL in its query. The lock on the synchronized list keeps request threads from adding
     * entries during the index loop. It returns true on every call.
     */
    public boolean cleanMediaList(){

        synchronized (mediaList) {
            for (int i = 0; i < mediaList.size(); i++) {


                String tmp = mediaList.get(i);
                int old_lenght = tmp.length();
                int new_lenght = tmp.replace("http", "").length();
                int sub = old_lenght - new_lenght;
                if (sub > 4) {

                    // Stepping back keeps the entry that moves into slot i from being skipped.
                    mediaList.remove(i--);

                }
            }
        }
            return true;
    }

    /**
     * Returns the last path segment of the string as a file name. On a URISyntaxException the name
     * stays empty.
     */
    public String getLastSegmentInUrl(String url){

        String name = "";
        if(url.contains("")){
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            url = timeStamp;
        }
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            String[] segment = path.split("/");
            name = segment[segment.length-1];
            Log.i("lastSegment",name);
        } catch (URISyntaxException e) {

        }
        return name;
    }

    /**
     * When the device manufacturer matches the string, this opens that vendor's autostart settings
     * screen by explicit component name.
     */
    private void XiaomiAutoStart()
    {
        String manufacturer = "xiaomi";
        if(manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER))
        {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(intent);
        }
    }


    /**
     * Fails fast with a descriptive ClassCastException if the host activity does not implement the
     * callback interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallBack = (onBackPressedFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onBackPressedFragmentListener");
        }
    }

    /**
     * Example: needed 2000000 gives mneeded (2000000 / 1024) * 2 = 3906. That figure is compared
     * with the free space of external storage in kilobytes. megAvailable is only logged.
     */
    private boolean IsMemoryOk(long needed) {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long casts keep block size times available blocks from overflowing int arithmetic on
        // large volumes.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        Long megAvailable = getAvailableInternalMemorySize(stat.getBlockSize(),stat.getBlockCount());
        Long mneeded = (needed/1024)*2;
        Log.i("megAvaible",String.valueOf(megAvailable));
        Log.i("needed space",String.valueOf(mneeded));
        if(bytesAvailable / 1024 > mneeded){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Multiplies the two arguments and scales the product with formatSize. In IsMemoryOk the
     * result is only logged.
     */
    public Long getAvailableInternalMemorySize(long blockSize,long availableBlocks) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableSpace;


        availableSpace = availableBlocks * blockSize;
        return formatSize(availableSpace);
    }

    /**
     * Divides by 1024 at most twice. For example, 5000000000 becomes 4882812 and then 4768, while
     * 500 stays 500.
     */
    public Long formatSize(long size) {
        long kBytes = 1024;

        if (size >= kBytes) {
            size = size / kBytes;
            if (size >= kBytes) {
                size = size / kBytes;
            }
        }
        return size;
    }

    /**
     * Handles results from both services. ServiceType "1" means the master playlist is on disk,
     * and "2" means the media playlist is. Any result other than RESULT_OK closes the wait dialog
     * with a network message.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String ServiceType = bundle.getString("ServiceType");
                // A failed master or playlist download closes the wait dialog and says so.
                if (bundle.getInt(masterService.RESULT) != Activity.RESULT_OK) {
                    pDialog.dismiss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.checkNetworkConn), Toast.LENGTH_SHORT).show();
                }
                if(ServiceType.equals("1")){
                    int resultCode = bundle.getInt(masterService.RESULT);
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i("RECEIVER: ","MasterService received");
                        File root = Environment.getExternalStorageDirectory();
                        // masterService's result is read from this fixed path under external
                        // storage.
                        File cacheDir = new File( root.getAbsolutePath() + "/M3u8Capturer/master/master.txt");
                        pDialog.dismiss();
                        Log.i("Parsing", "Master-File");
                        HLSLISTS = ParseMasterFile(m3u8,cacheDir);
                        if(HLSLISTS != null){
                            // Sentinel check from ParseMasterFile. A plain media playlist goes
                            // straight to playlistService with baseUrl; a real master list opens
                            // the resolution dialog.
                            if (HLSLISTS.size() == 1 && (HLSLISTS.get(0).getBandwidth() == "0" && HLSLISTS.get(0).getResolution() == "0"))
                            {
                                //ChunkedList
                                callPlaylistService(baseUrl,"playlist.txt");

                            }else {
                                // Masterfile
                                resulotionDialog();
                                ShowAds();
                            }
                        }

                    }

                }else if(ServiceType.equals("2")){


                    int resultCode = bundle.getInt(masterService.RESULT);
                    if (resultCode == Activity.RESULT_OK) {
                        // Playlist File is downloaded
                        Log.i("RECEIVER: ", "PlayListService received");
                        File root = Environment.getExternalStorageDirectory();
                        File cacheDir = new File(root.getAbsolutePath() + "/M3u8Capturer/playlist/playlist.txt");

                        String playlistBaseUrl;
                        if (baseUrl.contains(".m3u8")) {
                            int x = baseUrl.lastIndexOf('/');
                            playlistBaseUrl = baseUrl.substring(0, x);
                            if (HLSLISTS.get(0).getPlaylist_M3U8().contains("http")) {
                                Log.i("getPlaylist_M3U8", "contains-http");
                                try {
                                    URL url = new URL(playlistBaseUrl);
                                    playlistBaseUrl = url.getProtocol() + "://" + url.getHost();
                                    Log.i("correct url result", playlistBaseUrl);
                                } catch (MalformedURLException e) {

                                }
                            } else {
                                boolean exit = true;
                                while (exit) {
                                    Log.i("correct url result", "in-loop");
                                    if (playlistBaseUrl.contains(".m3u8")) {
                                        Log.i("correct url result", "contains .m3u8");
                                        Log.i("correct url result", "current sgmnt-removed");
                                        int p = playlistBaseUrl.lastIndexOf('/');
                                        playlistBaseUrl = playlistBaseUrl.substring(0, p);
                                        Log.i("correct url result", "current sgmnt-" + playlistBaseUrl);
                                    } else {
                                        Log.i("correct url result", "not-contains .m3u8");
                                        Log.i("correct url result", "out-loop");
                                        Log.i("correct url result", "current sgmnt-" + playlistBaseUrl);
                                        exit = false;
                                    }
                                }

                            }
                        } else {
                            playlistBaseUrl = baseUrl;
                        }

                        Log.i("playlistBaseUrl", playlistBaseUrl);
                        playList = ParsePlaylistFile(playlistBaseUrl, cacheDir);
                        Log.i("ParsedPlaylistSize", String.valueOf(playList.size()));

                        // The name saved under VIDEONAME, which the download call also receives.
                        String fname = getLastSegmentInUrl(currentVisitedUrl);
                        pDialog.dismiss();

                        // creating an timestamp for making a unique notificationID
                        String timeStamp = new SimpleDateFormat("mmssSSS").format(new Date());
                        // The "mmssSSS" stamp has at most 7 digits, so it always fits an int. For
                        // example, "0512345" is parsed as 512345 and serves as the notification
                        // id.
                        Log.i("timestamp", timeStamp);

                        //Saving name of the currentVideo
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_CONSTANT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("VIDEONAME", fname);
                        // ts File
                        Gson gson = new Gson();
                        // The whole segment list, including key URIs and IVs, is kept as one Gson
                        // JSON string for the download side.
                        String jsonText = gson.toJson(playList);
                        Log.i("jsonText", jsonText);
                        editor.putString("M3U8_PLAYLIST", jsonText);
                        // saving selected resolution with bandwidth
                        if (mpos != 0) {
                            // The selected variant's bandwidth, or with mpos 0 (the sentinel path)
                            // the sentinel's "0".
                            editor.putString("BANDWIDTH", HLSLISTS.get(mpos - 1).getBandwidth());
                        } else {
                            editor.putString("BANDWIDTH", HLSLISTS.get(0).getBandwidth());
                        }

                        editor.putInt("NOTIFICATION_CODE", Integer.valueOf(timeStamp));
                        editor.commit();
                        // reset mpos
                        mpos = 0;

                        String msg = getResources().getString(R.string.not_downloading);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        // starting download service
                        DownloadIntent downloadIntent = new DownloadIntent(getActivity());
                        // Starts the download with the name and segment count; resetting mpos just
                        // before means the next download starts from the prompt.
                        downloadIntent.callDownloadService(fname, playList.size(), 0, 0L);

                    }


                }
            }
        }
    };
}
