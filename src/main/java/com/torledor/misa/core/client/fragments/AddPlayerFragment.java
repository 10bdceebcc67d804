/*
 * A borderless, untitled dialog that adds a player to an existing team. It receives two parallel
 * lists of team names and team uuids, shows the names in a spinner, and on the create click
 * validates the name. It then looks up the chosen Team by uuid, from the local datastore when
 * offline. On a match it builds a Player pointing at that team, pins and saves it, notifies the
 * registered listener and closes. Notification only happens if registerAddPlayerCallbacks was
 * called with a fragment implementing AddPlayerCallbacks.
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
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddPlayerFragment extends DialogFragment {
    private View mRootView;
    private AddPlayerCallbacks mAddTeamPlayerCallbacks;
    /**
     * Parallel lists read from the arguments in onCreateView: the team_ids entry at index i is the
     * uuid of the team shown at spinner position i.
     */
    private  ArrayList<String> teams,team_ids;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is given a transparent background so only the inflated layout shows. The
        // title bar is turned off here because window features must be requested before content is
        // attached, and content is added after this returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Stores both lists in the arguments bundle so they are restored when the system recreates the
     * fragment. Callers must pass them with equal length and in matching order.
     */
    public static AddPlayerFragment newInstance(ArrayList<String> teams, ArrayList<String> team_ids) {
        AddPlayerFragment addPlayerFragment = new AddPlayerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("teams", teams);
        args.putStringArrayList("team_ids", team_ids);
        addPlayerFragment.setArguments(args);

        return addPlayerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_player, container, false);

        TextView textView = (TextView) mRootView.findViewById(R.id.create_player);

        teams = getArguments().getStringArrayList("teams");
        team_ids = getArguments().getStringArrayList("team_ids");

        Spinner spinner_role = (Spinner) mRootView.findViewById(R.id.spinner_team);
        // The adapter shows the teams list directly, so spinner positions line up with team_ids
        // indexes.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, teams);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        assert spinner_role != null;
        spinner_role.setAdapter(adapter);
        spinner_role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recolours and re-fonts the selected item each time, since the spinner builds a
                // fresh view for the chosen entry; a selection restored before layout has no view.
                if (view == null) return;
                TextView spinner_item = ((TextView) view);
                spinner_item.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_text_color));
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
                spinner_item.setTypeface(typeFace);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText name = (EditText) mRootView.findViewById(R.id.name);
                // Only a zero-length name is rejected; a name made of spaces passes.
                if (name.getText().toString().length() != 0) {

                    Spinner spinner_role = (Spinner) mRootView.findViewById(R.id.spinner_team);
                    // Re-fetches the spinner. Its selected view is null when the adapter is empty,
                    // which the branch below handles.
                    TextView errorText = (TextView)spinner_role.getSelectedView();

                    if (teams.size() == 0) {
                        // an empty spinner has no selected view
                        if (errorText != null)
                            errorText.setError("You need to have at least one team.");
                        else
                            Toast.makeText(getActivity(),"You need to have at least one team.",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Maps the spinner position to its uuid, e.g. the second team selected
                        // gives position 1 and team_ids.get(1).
                        String selectedUUID = team_ids.get(spinner_role.getSelectedItemPosition());
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
                        // When offline, the query reads only objects pinned on this device, such
                        // as teams pinned by AddTeamFragment. Otherwise it queries the server.
                        if (!HelperFunctions.isNetworkAvailabel(getActivity()))
                            query.fromLocalDatastore();

                        query.whereEqualTo("uuid", selectedUUID);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> scoreList, ParseException e) {
                                // A dialog dismissed or detached meanwhile drops the result; an
                                // error or an empty result shows a message and leaves it open.
                                if (getDialog() == null) return;
                                if (e == null) {
                                    // Uuids are generated per team, so only the first match is
                                    // used.
                                    if (scoreList.size() > 0) {
                                        ParseObject player = new ParseObject("Player");
                                        player.put("team", scoreList.get(0));
                                        // The name is read again from the field at save time, not
                                        // captured at click time.
                                        player.put("fullname", ((EditText) mRootView.findViewById(R.id.name)).getText().toString());
                                        player.put("uuid", UUID.randomUUID().toString());
                                        // Pinning keeps the player in the local datastore for
                                        // offline queries before the helper saves it.
                                        player.pinInBackground();
                                        HelperFunctions.saveParseObject(player,getActivity());

                                        // The callback fires before dismissing; a dialog recreated
                                        // by the system has none registered.
                                        if (mAddTeamPlayerCallbacks != null)
                                            mAddTeamPlayerCallbacks.onAddPlayerDialogDissmised();
                                        getDialog().dismiss();
                                    } else
                                        Toast.makeText(getActivity(),"Error: no such team exists",Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(getActivity(),"Error: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                } else {
                    // Shows the validation message on the field and keeps the dialog open.
                    name.setError("Name is required.");
                }
            }
        });

        setUpFonts();

        return mRootView;
    }

    /**
     * Applies the semibold asset font to the name field and create button. It must run after
     * mRootView is inflated, and it loads the font from assets on every call.
     */
    private void setUpFonts() {
        int[] ids = {
                R.id.name,
                R.id.create_player
        };
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        TextView textView;
        for (int id : ids) {
            textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }
    }

    /**
     * The cast throws ClassCastException if the given fragment does not implement
     * AddPlayerCallbacks.
     */
    public void registerAddPlayerCallbacks(Fragment fragment) {
        mAddTeamPlayerCallbacks = (AddPlayerCallbacks) fragment;
    }

    /**
     * Implemented by the host fragment to learn that a player was created, just before the dialog
     * closes.
     */
    public interface AddPlayerCallbacks {
        void onAddPlayerDialogDissmised();
    }
}
