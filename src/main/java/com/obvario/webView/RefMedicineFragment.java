/*
 * Displays the Medicine portal page in a framed pane. onCreateView inflates the shared reference
 * layout and loads that page into the WebView. It then applies the grey frame background and the
 * weight and margins from FragLayoutParams to the returned root view.
 */
package com.obvario.webView;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.ehr_demo.R;

public class RefMedicineFragment extends Fragment {
private static String TAG = "ACS_Template";
    
    private WebView webViewSearch;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    }    
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View mainView = inflater.inflate(R.layout.reference_layout, container, false);
    	
    	webViewSearch = (WebView) mainView.findViewById(R.id.webViewSearch);
        webViewSearch.loadUrl("http://en.wikipedia.org/wiki/Portal:Medicine");
        // Installing a WebViewClient makes the WebView handle followed links itself instead of
        // launching an outside browser.
        webViewSearch.setWebViewClient(new WebViewClient());
        
        Drawable background = getResources().getDrawable(R.drawable.picture_frame_default_grey);
		// Margins and weight come from resources via FragLayoutParams rather than being fixed in
		// this class.
		FragLayoutParams params = new FragLayoutParams(getResources());
		
		mainView.setBackgroundDrawable(background);
        // MATCH_PARENT in both directions plus params.mWeight decides how much of a LinearLayout
        // parent this pane takes.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, params.mWeight);
        lp.setMargins(params.marginLeft, params.marginTop, params.marginRight, params.marginBottom);
        mainView.setLayoutParams(lp);
        
        return mainView;
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    }
	
}
