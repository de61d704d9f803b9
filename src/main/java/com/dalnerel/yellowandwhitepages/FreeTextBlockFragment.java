/*
 * Shows one free text block, picked by index from a view page passed in as XML. The block's title
 * goes into a TextView, and its long description goes into a WebView after
 * Util.cleanStringForWebView.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class FreeTextBlockFragment extends Fragment {
    public static final String EXTRA_VIEWPAGECONTENT = "com.dalnerel.extra.viewpagecontent";
    public static final String EXTRA_INDEX = "com.dalnerel.extra.index";

    protected WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent theIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        // A missing index reads as -1, which returns the layout with nothing filled in.
        int i = theIntent.getIntExtra(EXTRA_INDEX, -1);

        String xml = theIntent.getStringExtra(EXTRA_VIEWPAGECONTENT);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activitymoreinformation, null);

        ViewPage vp = new ViewPage(null, null, null);
        // Parse failures are only printed, and the code then reads whatever freeTextBlocks holds.
        try {
            vp.getMessageFromXMLString(xml);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
        }

        // Index 2 needs at least 3 blocks; with fewer, the layout is returned with nothing filled
        // in.
        if (i >= 0 && vp.freeTextBlocks.size() >= i + 1) {
            String title = vp.freeTextBlocks.get(i).getCv().getAsString("title");
            String moreInformation = vp.freeTextBlocks.get(i).getCv().getAsString("longDescription");

            webView = (WebView) rootView.findViewById(R.id.webViewFreeTextBlockShort);
            // The HTML is loaded as UTF-8 text with no base URL.
            webView.loadDataWithBaseURL (null, Util.cleanStringForWebView(moreInformation), "text/html", "UTF-8", null );

            TextView tv = (TextView) rootView.findViewById(R.id.textViewMoreInformationTitle);
            tv.setText(title);
        }

        return rootView;
    }
}
