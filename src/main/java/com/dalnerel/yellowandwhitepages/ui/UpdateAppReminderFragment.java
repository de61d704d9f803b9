/*
 * Shows a dialog that cannot be cancelled, with a message and two buttons, and reports which
 * button was pressed to an optional listener. The download button dismisses the dialog, notifies
 * the listener and then opens the app store page through `UIUtils`, while the close button only
 * dismisses and notifies. The message and listener are set through setters before the dialog is
 * shown; the message is read only in `onCreateView`.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.UIUtils;

public class UpdateAppReminderFragment extends DialogFragment {

    public static final String TAG = UpdateAppReminderFragment.class.getName();

    /**
     * Text shown in the dialog; it stays empty unless `setText` is called before the view is
     * created.
     */
    private String text = "";
    private UpdateAppListener mUpdateAppListener;
    
    public static interface UpdateAppListener {
        public void onDownloadClicked();
        public void onCloseClicked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_update_app, null);

        TextView textView = (TextView) rootView.findViewById(R.id.update_text);
        textView.setText(text);

        Button download = (Button) rootView.findViewById(R.id.btn_download);
        Button close = (Button) rootView.findViewById(R.id.btn_close);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mUpdateAppListener != null)
                    mUpdateAppListener.onDownloadClicked();
                // The store page opens whether or not a listener is set, and it opens after the
                // listener has been notified.
                UIUtils.goToMarket(getActivity());
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mUpdateAppListener != null)
                    mUpdateAppListener.onCloseClicked();
            }
        });

        return rootView;
    }

    public void setUpdateAppListener(UpdateAppListener updateAppListener) {
        this.mUpdateAppListener = updateAppListener;
    }

    public void setText(String text) {
        this.text = text;
    }
}
