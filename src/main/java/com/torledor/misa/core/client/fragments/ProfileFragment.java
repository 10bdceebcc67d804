/*
 * Shows the signed-in Parse user's full name and email and offers sign-out. Sign-out shows a
 * progress dialog that cannot be cancelled, logs out in the background, closes the dialog and then
 * starts the activity class held in Constants.LoginActivityClass. setUpFonts applies a regular
 * font to the two values and a semibold font to their labels.
 */
package com.torledor.misa.core.client.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;

public class ProfileFragment extends BaseFragment {

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container,
                false);

        TextView full_name = (TextView)mRootView.findViewById(R.id.full_name);
        // Requires a logged-in user; if ParseUser.getCurrentUser() is null, this line throws.
        full_name.setText(ParseUser.getCurrentUser().getString("full_name"));

        TextView email = (TextView)mRootView.findViewById(R.id.email);
        email.setText(ParseUser.getCurrentUser().getString("email"));

        TextView sign_out = (TextView) mRootView.findViewById(R.id.sign_out);

        sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog mDialog = new ProgressDialog(getActivity());
                mDialog.setInverseBackgroundForced(false);
                // Not cancelable so the user cannot leave before logout finishes; it is dismissed
                // when logout is done.
                mDialog.setCancelable(false);
                mDialog.show();

                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        mDialog.dismiss();
                        // A logout error is only logged; the login screen is opened in both cases.
                        if (e != null) {
                            Log.i("TORLEDOR", "Logging out error: " + e.toString());
                        }

                        Intent intent = new Intent(getActivity(), Constants.LoginActivityClass);
                        startActivity(intent);
                    }
                });
            }
        });

        setUpFonts();

        return mRootView;
    }

    private void setUpFonts() {
        // The two value views get the regular font; the semibold label views are listed separately
        // below.
        int[] ids={R.id.full_name, R.id.email};

        int[] ids_sbold={R.id.full_name_txt, R.id.email_txt};

        Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Regular.ttf");

        for(int id:ids){
            TextView textview=(TextView)mRootView.findViewById(id);
            textview.setTypeface(typeFace);
        }

        typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-SemiBold.ttf");

        for(int id:ids_sbold){
            TextView textview=(TextView)mRootView.findViewById(id);
            textview.setTypeface(typeFace);
        }
    }
}
