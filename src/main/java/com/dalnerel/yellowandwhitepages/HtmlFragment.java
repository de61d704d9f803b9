/*
 * Inflates a layout with a title view and a body view, fills the body with HTML read from an asset
 * or a raw resource, and makes its links tappable. The constructors only set the four fields.
 * onSaveInstanceState writes them to the bundle and onCreate reads them back before reporting the
 * page view, so a fragment rebuilt by the system shows the same page. onCreateView relies on those
 * fields already being in place and calls readHtml, which picks the source.
 */
package com.dalnerel.yellowandwhitepages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.TmpFileUtils;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;

/**
 * Shows an HTML page from a raw resource or an asset, with an optional title, and reports a
 * Webtrends page view when given a page name.
 */
public class HtmlFragment extends Fragment {
    /**
     * Bundle keys; onSaveInstanceState and onCreate must use the same key for each field or a
     * restored fragment loses that value.
     */
    private static final String STATE_RAW = "html_raw";
    private static final String STATE_ASSET = "html_asset";
    private static final String STATE_PAGE = "html_page";
    private static final String STATE_TITLE = "html_title";

    /**
     * Zero means no raw resource; it is only read when mAssetName is null.
     */
    private int mRawRes;
    private String mAssetName;
    private String mWtPage;
    /**
     * Zero hides the title view instead of setting text.
     */
    private int mTitleRes;

    /** Used by the fragment manager on re-creation; the values come back from the saved state. */
    public HtmlFragment() {
    }

    public HtmlFragment(int rawRes, String wtPage) {
        // Passing 0 as the title resource means the title view is hidden.
        this(rawRes, wtPage, 0);
    }

    public HtmlFragment(int rawRes, String wtPage, int titleRes) {
        mRawRes = rawRes;
        mWtPage = wtPage;
        mTitleRes = titleRes;
    }

    public HtmlFragment(String assetName, String wtPage) {
        mAssetName = assetName;
        mWtPage = wtPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state the constructor's values are kept; with it every field is
        // overwritten, and a missing key gives 0 or null.
        if (savedInstanceState != null) {
            mRawRes = savedInstanceState.getInt(STATE_RAW);
            mAssetName = savedInstanceState.getString(STATE_ASSET);
            mWtPage = savedInstanceState.getString(STATE_PAGE);
            mTitleRes = savedInstanceState.getInt(STATE_TITLE);
        }
        // Runs on every creation, re-creation included, so each one reports a view; a null page
        // name reports nothing. The name is sent both in the path "ANDROID YELLOW/<page>" and as
        // the "page" pair.
        if (mWtPage != null) {
            Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/" + mWtPage, "_mainreq", "1",
                    "site_type", "ANDROID YELLOW", "site_language",
                    Util.getLocale(getActivity()), "page", mWtPage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_html, container, false);

        TextView title = (TextView) root.findViewById(R.id.htmlTitle);
        if (mTitleRes != 0) {
            title.setText(mTitleRes);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView content = (TextView) root.findViewById(R.id.htmlContent);
        // Html.fromHtml turns the markup into styled text with link spans, and the movement method
        // is what lets those spans respond to taps.
        content.setText(Html.fromHtml(readHtml()));
        content.setMovementMethod(LinkMovementMethod.getInstance());
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_RAW, mRawRes);
        outState.putString(STATE_ASSET, mAssetName);
        outState.putString(STATE_PAGE, mWtPage);
        outState.putInt(STATE_TITLE, mTitleRes);
    }

    private String readHtml() {
        try {
            // An asset name, when set, wins over the raw resource id.
            return TmpFileUtils.readText(mAssetName != null ? getActivity().getAssets().open(mAssetName)
                    : getResources().openRawResource(mRawRes));
        } catch (IOException e) {
            // On a read failure the page shows empty instead of the fragment failing.
            Global.e(this, "Cannot read the html page", e);
            return "";
        }
    }
}
