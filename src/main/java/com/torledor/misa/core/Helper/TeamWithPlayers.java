/*
 * Groups a LinearLayout with a player and a team Parse object. The layout is set once by the
 * constructor through a private setter and cannot be replaced afterwards. Player and team start
 * null and can be set or cleared at any time through public setters, which check nothing.
 */
package com.torledor.misa.core.Helper;

import android.widget.LinearLayout;

import com.parse.ParseObject;

public class TeamWithPlayers {

    private LinearLayout additional_players_view;
    private ParseObject player;
    private ParseObject team;

    public TeamWithPlayers(LinearLayout additional_players_view) {
        setAdditional_players_view(additional_players_view);
    }

    public LinearLayout getAdditional_players_view() {
        return additional_players_view;
    }

    private void setAdditional_players_view(LinearLayout additional_players_view) {
        this.additional_players_view = additional_players_view;
    }

    public ParseObject getPlayer() {
        return player;
    }

    public void setPlayer(ParseObject player) {
        this.player = player;
    }

    public ParseObject getTeam() {
        return team;
    }

    public void setTeam(ParseObject team) {
        this.team = team;
    }
}
