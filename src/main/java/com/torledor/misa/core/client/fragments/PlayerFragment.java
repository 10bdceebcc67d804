/*
 * Shows the current user's teams from Parse as an expandable list, where each team can open its
 * players and a tapped player becomes the user's "selected_player". Every query reads from the
 * local datastore when HelperFunctions.isNetworkAvailabel reports no network, and every team and
 * player fetched is pinned, so offline lists show what was loaded earlier. Two buttons open the
 * add-team and add-player dialogs, and their dismiss callbacks rebuild the team list. The async
 * tasks only start Parse queries; rows are built in the query callbacks, through onProgressUpdate.
 * A shortcut icon jumps to the measurement screen.
 */
package com.torledor.misa.core.client.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.Helper.TeamWithPlayers;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PlayerFragment extends BaseFragment implements AddTeamFragment.AddTeamCallbacks, AddPlayerFragment.AddPlayerCallbacks {

    private View mRootView;
    /**
     * Built in parallel with team_ids: index i of both lists comes from the same Team object, and
     * each list is replaced on every add-player tap.
     */
    private ArrayList<String> teams;
    private ArrayList<String> team_ids;
    /**
     * Kept so the async tasks can inflate team and player rows after onCreateView has returned.
     */
    private LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_player, container,
                false);

        mInflater = inflater;

        setUpFonts();

        LinearLayout add_additional_player = (LinearLayout)mRootView.findViewById(R.id.add_player);

        add_additional_player.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");

                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.orderByAscending("name");

                // The constraints set above still apply when the query is switched to the local
                // datastore.
                if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                    query.fromLocalDatastore();
                }

                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> scoreList, ParseException e) {
                        if(e == null) {
                            // An empty result shows a toast instead of the dialog, because a
                            // player needs a team to be added to.
                            if(scoreList.size() > 0) {
                                teams = new ArrayList<String>();
                                team_ids = new ArrayList<String>();

                                for(ParseObject team: scoreList) {
                                    teams.add("Team: " + team.getString("name"));
                                    team_ids.add(team.getString("uuid"));
                                }

                                try {
                                    AddPlayerFragment addPlayerFragment = AddPlayerFragment.newInstance(teams, team_ids);
                                    // Registering this fragment hands the dialog the
                                    // onAddPlayerDialogDissmised callback below, which rebuilds
                                    // the team list.
                                    addPlayerFragment.registerAddPlayerCallbacks(PlayerFragment.this);
                                    addPlayerFragment.show(getActivity().getFragmentManager(), "dialog");
                                } catch (Exception ex) {

                                }
                            } else {
                                Toast.makeText(getActivity(), "You need to have at least one team.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Error.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        LinearLayout add_team = (LinearLayout)mRootView.findViewById(R.id.add_team);

        add_team.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                try {
                    AddTeamFragment addTeamFragment = AddTeamFragment.newInstance();
                    addTeamFragment.registerAddTeamCallbacks(PlayerFragment.this);
                    addTeamFragment.show(getActivity().getFragmentManager(), "dialog");
                } catch (Exception ex) {

                }
            }
        });

        ImageView measurement_shortcut = (ImageView)mRootView.findViewById(R.id.measurement_shortcut);

        measurement_shortcut.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                MeasurementFragment nextFrag = new MeasurementFragment();

                getActivity().getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .commit();

                // popBackStack only queues a pop, so getBackStackEntryCount stays the same while
                // the loop runs and one pop is queued per entry; with 3 entries, i runs 0, 1, 2
                // and three pops are queued.
                FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
                for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    fm.popBackStack();
                }
            }
        });

        LinearLayout team_list = (LinearLayout)mRootView.findViewById(R.id.team_list);
        // Cleared before populating so a re-created view does not show the team rows twice.
        team_list.removeAllViews();

        new PopulateTeamView().execute();

        return mRootView;
    }

    private void setColor(ImageView plus) {
        // The plus/minus icon is tinted white when Constants.GeneralApp is true and black
        // otherwise.
        if(Constants.GeneralApp) {
            plus.setColorFilter(Color.WHITE);
        } else {
            plus.setColorFilter(Color.BLACK);
        }
    }

    private void setUpFonts() {
        int[] ids={R.id.add_team_text, R.id.add_player_text};

        Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-SemiBold.ttf");

        for(int id:ids){
            TextView textview=(TextView)mRootView.findViewById(id);
            textview.setTypeface(typeFace);
        }
    }

    @Override
    public void onAddPlayerDialogDissmised() {
        // A dismissed dialog may have added a player, so the whole list is cleared and queried
        // again.
        LinearLayout team_list = (LinearLayout)mRootView.findViewById(R.id.team_list);
        team_list.removeAllViews();

        new PopulateTeamView().execute();
    }

    @Override
    public void onAddTeamDialogDissmised() {
        // Same rebuild as after the add-player dialog, so a newly added team shows up.
        LinearLayout team_list = (LinearLayout)mRootView.findViewById(R.id.team_list);
        team_list.removeAllViews();

        new PopulateTeamView().execute();
    }

    /**
     * The background step only starts a Parse query and returns null at once; each team row is
     * added when the query's callback calls onProgressUpdate directly, once per team.
     */
    private class PopulateTeamView extends AsyncTask<Void, ParseObject, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");

            if(!HelperFunctions.isNetworkAvailabel(getActivity())) {
                query.fromLocalDatastore();
            }

            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.orderByAscending("name");
            // findInBackground returns at once, so doInBackground finishes before results arrive;
            // the callback hides the progress bar.
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> scoreList, ParseException e) {
                    ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.GONE);
                    if(e == null) {
                        // Teams are added in the query's ascending name order, and each one is
                        // pinned so it can be read from the local datastore later.
                        for(int i = 0; i < scoreList.size(); i++) {
                            scoreList.get(i).pinInBackground();
                            onProgressUpdate(scoreList.get(i));
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(ParseObject... team) {
            super.onProgressUpdate(team);

            // Only the first argument is used; the callback above always passes one team.
            final ParseObject team_obj = team[0];

            LinearLayout team_list = (LinearLayout) mRootView.findViewById(R.id.team_list);

            // The parent is passed so the row gets its layout params, but it is attached only at
            // the end, after its click listener is set.
            final View to_add = mInflater.inflate(R.layout.team_item, team_list, false);
            TextView team_name = (TextView) to_add.findViewById(R.id.team_name);
            team_name.setText(team_obj.get("name").toString());

            ImageView view = (ImageView)to_add.findViewById(R.id.plus);

            team_name.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    final RelativeLayout additional_players_view = (RelativeLayout) to_add.findViewById(R.id.additional_players_view);

                    ImageView plus = (ImageView)to_add.findViewById(R.id.plus);
                    // The tint is applied on tap, so the icon keeps its layout colour until the
                    // team name is first tapped.
                    setColor(plus);

                    // Collapsing only hides the view. Expanding always clears and re-queries the
                    // players, so the list is current every time it opens.
                    if (additional_players_view.getVisibility() == View.VISIBLE) {
                        additional_players_view.setVisibility(View.GONE);
                        plus.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                    } else {
                        additional_players_view.setVisibility(View.VISIBLE);
                        plus.setImageDrawable(getResources().getDrawable(R.drawable.minus));

                        LinearLayout player_list = (LinearLayout) additional_players_view.findViewById(R.id.players);
                        player_list.removeAllViews();

                        // Carries the target player list and the team into the task, because the
                        // task runs after this row's views have been built.
                        TeamWithPlayers teamWithPlayers = new TeamWithPlayers(player_list);
                        teamWithPlayers.setTeam(team_obj);
                        new PopulatePlayerView().execute(teamWithPlayers);
                    }
                }
            });

            team_list.addView(to_add);
        }
    }

    /**
     * Follows the same pattern as PopulateTeamView: doInBackground returns at once, and the query
     * callback hands each player to onProgressUpdate through publishProgress.
     */
    private class PopulatePlayerView extends AsyncTask<TeamWithPlayers, TeamWithPlayers, Void> {

        @Override
        protected Void doInBackground(final TeamWithPlayers... teams_with_players) {

            final TeamWithPlayers teamWithPlayers = teams_with_players[0];

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");

            if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                query.fromLocalDatastore();
            }

            query.whereEqualTo("team", teamWithPlayers.getTeam());
            // Players are listed newest first by their createdAtDate field.
            query.orderByDescending("createdAtDate");

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if(e != null) {
                        return;
                    }
                    for(ParseObject player: objects) {
                        player.pinInBackground();

                        // A new holder is made for each player because publishProgress only queues
                        // the update; reusing one object would let later players overwrite earlier
                        // ones before their rows are built.
                        TeamWithPlayers current = new TeamWithPlayers(teamWithPlayers.getAdditional_players_view());
                        current.setTeam(teamWithPlayers.getTeam());
                        current.setPlayer(player);

                        publishProgress(current);
                    }
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(TeamWithPlayers... values) {
            super.onProgressUpdate(values);

            final TeamWithPlayers teamWithPlayers = values[0];
            ParseObject player = teamWithPlayers.getPlayer();

            LinearLayout player_list = teamWithPlayers.getAdditional_players_view();

            // Each player gets a border view placed above its row (see the two addView calls at
            // the end).
            View single_item_border = mInflater.inflate(R.layout.statistics_single_item_border, player_list, false);
            View single_item_to_add = mInflater.inflate(R.layout.player_item, player_list, false);

            final TextView player_name = (TextView) single_item_to_add.findViewById(R.id.player_name);
            final ImageView imageView = (ImageView)single_item_to_add.findViewById(R.id.selected);

            player_name.setText(player.getString("fullname"));

            final TextView player_uuid = (TextView)single_item_to_add.findViewById(R.id.player_uuid);
            // The uuid is stored in the row so the click handler can read it back and look up the
            // player.
            player_uuid.setText(player.getString("uuid"));

            // Marks the current selected player, if the user has one.
            ParseObject selected_player = ParseUser.getCurrentUser().getParseObject("selected_player");
            // Players are matched by uuid because the user's pointer and the queried player can be
            // different object instances.
            if(selected_player != null && selected_player.getString("uuid").equals(player.getString("uuid"))) {
                player_name.setTextColor(ContextCompat.getColor(getActivity(), R.color.selected_player));
                imageView.setVisibility(View.VISIBLE);
            }

            player_name.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The row is highlighted right away, before the lookup below finishes.
                    player_name.setTextColor(ContextCompat.getColor(getActivity(), R.color.selected_player));
                    imageView.setVisibility(View.VISIBLE);

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");

                    if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                        query.fromLocalDatastore();
                    }

                    query.whereEqualTo("uuid", player_uuid.getText().toString());

                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {

                            // On a failed lookup the selected player stays, and the rebuild
                            // below takes back the highlight of the tapped row.
                            teamWithPlayers.getAdditional_players_view().removeAllViews();
                            if (e == null) {
                                // The found player becomes the user's selected_player, and
                                // HelperFunctions.saveParseObject is called on the user with the
                                // activity.
                                ParseUser.getCurrentUser().put("selected_player", object);
                                HelperFunctions.saveParseObject(ParseUser.getCurrentUser(), getActivity());
                            }

                            // The whole team list is rebuilt so any previous highlight goes away;
                            // the next rebuild marks rows again from the user's selected_player.
                            LinearLayout team_list = (LinearLayout)mRootView.findViewById(R.id.team_list);
                            team_list.removeAllViews();

                            new PopulateTeamView().execute();
                        }
                    });
                }
            });

            player_list.addView(single_item_border);
            player_list.addView(single_item_to_add);
        }
    }
}
