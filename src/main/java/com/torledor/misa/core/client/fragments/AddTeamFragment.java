/*
 * A borderless, untitled dialog that creates a team for the logged-in user. On the create click it
 * checks that the name is not empty and builds a Team with the user, the name and a fresh uuid. It
 * pins the team locally, saves it through the helper, notifies the registered listener if there is
 * one, and closes. An empty name shows an error on the field and leaves the dialog open.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.R;

import java.util.UUID;

public class AddTeamFragment extends DialogFragment {
    private View mRootView;
    private AddTeamCallbacks mAddTeamCallbacks;

    /**
     * Takes no arguments, so nothing is restored beyond the default fragment state.
     */
    public static AddTeamFragment newInstance() {
        AddTeamFragment addTeamFragment = new AddTeamFragment();
        return addTeamFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is turned off here because window features must be requested before the
        // dialog's content is attached.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_team, container, false);

        setUpFonts();

        TextView textView = (TextView) mRootView.findViewById(R.id.create_team);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText name = (EditText) mRootView.findViewById(R.id.name);
                if (name.getText().toString().length() != 0) {
                    ParseObject team = new ParseObject("Team");
                    // Ties the team to whoever is logged in at click time.
                    team.put("user", ParseUser.getCurrentUser());
                    team.put("name", ((EditText) mRootView.findViewById(R.id.name)).getText().toString());
                    // The random uuid is the key AddPlayerFragment later queries by.
                    team.put("uuid", UUID.randomUUID().toString());
                    // The local pin lets offline queries in AddPlayerFragment find this team
                    // before any server save finishes.
                    team.pinInBackground();

                    HelperFunctions.saveParseObject(team,getActivity());

                    // A dialog recreated by the system has no callback registered.
                    if (mAddTeamCallbacks != null)
                        mAddTeamCallbacks.onAddTeamDialogDissmised();
                    getDialog().dismiss();
                } else {
                    name.setError("Name is required.");
                }
            }
        });

        return mRootView;
    }

    /**
     * Loads the semibold font once per call and applies it to the name field and the create
     * button.
     */
    private void setUpFonts() {
        int[] ids = {
                R.id.name,
                R.id.create_team
        };
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        TextView textView;
        for (int id : ids) {
            textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }
    }

    /**
     * Throws ClassCastException if the fragment does not implement AddTeamCallbacks.
     */
    public void registerAddTeamCallbacks(Fragment fragment) {
        mAddTeamCallbacks = (AddTeamCallbacks) fragment;
    }

    public interface AddTeamCallbacks {
        void onAddTeamDialogDissmised();
    }
}
