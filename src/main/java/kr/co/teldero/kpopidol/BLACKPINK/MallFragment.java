/*
 * Hosts a WebView that shows a shop page chosen by a numeric mall type or by a custom URL.
 * onCreateView configures the WebView and loads the page at once, so setMall must run before the
 * view is created, or else be followed by loadMallUrl. setMall also sets a pending flag, and the
 * next finished page load clears the WebView history, so canGoBack and goBack cannot lead back
 * into the previous mall. The chrome client turns the page's alert and confirm calls into dialogs
 * and drives the progress bar.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class MallFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
	private static final String TAG = "MallFragment";

	private ViewGroup rootView;

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * When customUrl is null, loadMallUrl picks its built-in address from this value; 0 and any
	 * unknown value use the default entry.
	 */
	private int mallType;
	/**
	 * When non-null, this address is loaded instead of the mallType entry.
	 */
	private String customUrl;
	/**
	 * Set by setMall and consumed once by the next onPageFinished.
	 */
	private boolean clearHistoryPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "+++ onCreate +++");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "+++ onCreateView +++");
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.mall_fragment, container,
				false);

		setupWebView(rootView);

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "+++ onDestroy +++");
		
		super.onDestroy();
	}

	/**
	 * Must run before canGoBack, goBack or loadMallUrl, which all dereference webView.
	 */
	private void setupWebView(ViewGroup rootView) {
		progressBar = rootView.findViewById(R.id.progress_loader);

		webView = rootView.findViewById(R.id.webview_mall);
		// This encoding applies to pages that declare none.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setBackgroundColor(Color.BLACK);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		
		// setMixedContentMode exists only from API 21, so older devices skip it. A secure page
		// loads no insecure content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		
		// With false, only the in-memory cache is cleared and disk files are kept.
		webView.clearCache(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setJavaScriptEnabled(true);

		// The clients are installed before loadMallUrl, so the first load already reports progress
		// and clears pending history.
		webView.setWebViewClient(new MallWebViewClient());
		webView.setWebChromeClient(new MallChromeClient());

		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Loads whatever setMall stored earlier; with no call, mallType 0 and a null customUrl
		// give the default page.
		loadMallUrl();
	}

	private class MallChromeClient extends WebChromeClient {

		/**
		 * The page's alert() blocks until result.confirm() runs, and the dialog cannot be
		 * cancelled, so OK is the only way out. Returning true tells the WebView that the app has
		 * shown the dialog.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url,
				String message, final JsResult result) {
			new AlertDialog.Builder(getActivity())
				.setTitle("MediaCast")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							result.confirm();
						}
					})
				.setCancelable(false)
				.create()
				.show();			

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url,
				String message, final JsResult result) {            
			// Like onJsAlert, but Cancel answers the page's confirm() with false.
			new AlertDialog.Builder(getActivity())
				.setTitle("MediaCast")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							result.confirm();
						}
					})
				.setNegativeButton(android.R.string.cancel,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							result.cancel();
						}
					})
				.setCancelable(false)
				.create()
				.show();
		    
			return true;           
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			Log.d(TAG, "+++ Web page loading : " + progress + " +++");
			progressBar.setVisibility(progress < 100 ? View.VISIBLE
					: View.INVISIBLE);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.d(TAG, "+++ onReceivedTitle : " + title + " +++");
		}

	}

	private class MallWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(clearHistoryPending) {
				clearHistoryPending = false;
				webView.clearHistory();
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "+++ onPageStarted : " + url + " +++");
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			
			
			Log.d(TAG, "+++ doUpdateVisitedHistory : " + url + " +++");
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.e(TAG, "+++ onReceivedError : " + errorCode + " +++");
		}

	}

	public void onClick(View v) {
		int id = v.getId();
	}

	/**
	 * Both back methods go straight to the WebView and need onCreateView to have run.
	 */
	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack(){
		webView.goBack();
	}

	/**
	 * Compares only the stored type; customUrl plays no part. A custom URL with the same type
	 * therefore counts as the same mall.
	 */
	public boolean isSameMallType(int type){
		boolean ret = mallType == type;
		Log.d(TAG, "+++ isSameMallType:ret : " + ret + " +++");
		return ret;
	}

	/**
	 * customUrl wins when set. Otherwise mallType picks the address: setMall(2, null) loads the
	 * case 2 entry, and setMall(9, null) falls through to the default.
	 */
	public void loadMallUrl() {
		String url = customUrl;

		if(url == null) {
			switch(mallType) {
			case 1: url = "http://www.kbeautymart.com"; break;
			case 2: url = "https://cokodive.com/collections/bts"; break;
			case 3: url = "https://cokodive.com/collections/top"; break;
			case 4: url = "http://english.visitseoul.net/hotels"; break;
			case 5: url = "https://www.viagogo.com/Concert-Tickets/K-Pop"; break;
			case 0:
			default: url = "http://crazykpop.com/50-bts"; break;
			}
		}

		Log.d(TAG, "+++ mWebViewMall, url : " + webView + ", " + url + " +++");
		webView.loadUrl(url);
	}

	/**
	 * Only stores the values. Nothing loads until loadMallUrl runs or the view is created. The
	 * flag makes the next finished page clear history.
	 */
	public void setMall(int type, String url) {
		this.mallType = type;
		customUrl = url;
		clearHistoryPending = true;
	}
}
