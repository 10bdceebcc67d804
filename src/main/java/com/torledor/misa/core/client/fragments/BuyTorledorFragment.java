/*
 * A borderless, untitled support-library dialog offering two choices. Buy opens a fixed vendor web
 * page through an ACTION_VIEW intent. Connect closes this dialog and asks the host MainActivity to
 * open its device list. The icon is tinted black when Constants.GeneralApp is set, and the text
 * views get the title and body fonts.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;

public class BuyTorledorFragment extends DialogFragment {
    private static final int REQUEST_ENABLE_BT = 2;
    private View mRootView;

    public static BuyTorledorFragment newInstance() {
        BuyTorledorFragment fragment = new BuyTorledorFragment();
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before content is attached, so the title bar is
        // removed here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_buy_torledor, container, false);

        setUpFonts();

        TextView buy = (TextView) mRootView.findViewById(R.id.buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://vendor.example/";
                // Any installed app that handles web links can answer this implicit intent,
                // usually a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        TextView connect = (TextView) mRootView.findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() commits its removal asynchronously, so getActivity() still returns the
                // host on the next line. The cast requires that host to be MainActivity.
                dismiss();
                ((MainActivity) getActivity()).openTorledorDevicesDialog();
            }
        });

        ImageView torledor_icon = (ImageView) mRootView.findViewById(R.id.torledor_icon);
        setColor(torledor_icon);

        return mRootView;
    }

    /**
     * Tints the icon black only when the GeneralApp flag is set; otherwise the drawable keeps its
     * own colours.
     */
    private void setColor(ImageView icon) {
        if (Constants.GeneralApp)
            icon.setColorFilter(Color.BLACK);

    }

    /**
     * Uses two weights: semibold for the heading and both buttons, regular for the not-connected
     * message.
     */
    private void setUpFonts() {
        TextView welcome = (TextView) mRootView.findViewById(R.id.welcome);
        TextView no_connected = (TextView) mRootView.findViewById(R.id.no_connected);
        TextView buy = (TextView) mRootView.findViewById(R.id.buy);
        TextView connect = (TextView) mRootView.findViewById(R.id.connect);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        welcome.setTypeface(typeFace);
        buy.setTypeface(typeFace);
        connect.setTypeface(typeFace);

        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
        no_connected.setTypeface(typeFace);
    }

}
