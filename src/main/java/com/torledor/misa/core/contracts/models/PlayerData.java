/*
 * Finds the current Parse user's selected player and caches its fullname and uuid. It checks the
 * object already in memory first, then the local datastore, then a blocking network fetch. If the
 * user has no selected player, getFullname creates and saves a Team and a Player, links the player
 * to the user and fills the team field, which getTeam relies on. A failure returns "" without
 * caching, so the next call tries again.
 */
package com.torledor.misa.core.contracts.models;

import android.app.Activity;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.HelperFunctions;

import java.util.UUID;

public class PlayerData {

  final private Activity activity;

  private String uuid;
  private TeamData team;
  private String fullname;

  private void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public PlayerData(Activity activity) {
    this.activity = activity;
  }

  public String getUuid() {
    return uuid;
  }

  private void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * team is set only by setTeam or by the creation branch of getFullname. Otherwise a new TeamData
   * is returned without being stored, and its getName reads the team from Parse itself.
   */
  public TeamData getTeam() {
    if(this.team == null){
      this.getFullname();
      if(this.team == null){
        return new TeamData();
      }
    }
    return this.team;
  }

  public void setTeam(TeamData team) {
    this.team = team;
  }

  public String getFullname(){
    if(this.fullname == null){
      ParseUser parseUser = ParseUser.getCurrentUser();
      if(parseUser.has("selected_player")){
        ParseObject parseObject = parseUser.getParseObject("selected_player");
        if(parseObject.has("fullname")){
          this.setFullname(parseObject.getString("fullname"));
          this.setUuid(parseObject.getString("uuid"));
        }
        else{
          try {
            parseObject.fetchFromLocalDatastore(); //following tests if local data store is filled - else a parse exception is thrown
            if(parseObject.has("fullname")){
              this.setFullname(parseObject.getString("fullname"));
              this.setUuid(parseObject.getString("uuid"));
              // After a local hit, the object is refreshed from the server in the background; the
              // values already cached are kept.
              parseObject.fetchIfNeededInBackground();
            }
            else{
              // Fetches over the network, blocking the calling thread, then pins the result so
              // later lookups find it locally.
              parseObject.fetch();
              parseObject.pinInBackground();
              if(parseObject.has("fullname")){
                this.setFullname(parseObject.getString("fullname"));
                this.setUuid(parseObject.getString("uuid"));
              }
              else {

                return "";
              }
            }
          } catch (ParseException e) {
            return "";
          }
        }
      }
      else{ //create players team and player here
        final String team_uuid = UUID.randomUUID().toString();
        final ParseObject team = new ParseObject("Team");
        team.put("user", ParseUser.getCurrentUser());
        team.put("name", "My Team");
        team.put("uuid", team_uuid);

        // The team is pinned and saved synchronously; a failed save is only printed, and the
        // player is still created pointing at this team.
        team.pinInBackground();
        try {
          team.save();
        } catch (ParseException e) {
          e.printStackTrace();
        }
        HelperFunctions.saveParseObject(team, this.activity);

        this.team = new TeamData();
        this.team.setName("My Team");
        this.team.setUser(ParseUser.getCurrentUser());
        this.team.setUuid(team_uuid);

        final String player_uuid = UUID.randomUUID().toString();
        final ParseObject player = new ParseObject("Player");
        player.put("team", team);
        if(parseUser.getString("full_name") == null){
          player.put("fullname", "");
        }
        else{
          player.put("fullname", parseUser.getString("full_name"));
        }
        player.put("uuid", player_uuid);

        player.pinInBackground();
        try {
          player.save();
        } catch (ParseException e) {
          e.printStackTrace();
        }
        parseUser.put("selected_player", player);
        parseUser.pinInBackground();
        try {
          parseUser.save();
        } catch (ParseException e) {
          e.printStackTrace();
        }

        // Without a full_name, the call returns "" and fullname stays null. The user now has
        // selected_player, though, so the next call takes the lookup branch instead of creating
        // another team.
        if(parseUser.has("full_name")){
          this.setFullname(parseUser.getString("full_name"));
          this.setUuid(player_uuid);
        }
        else{

          return "";
        }
      }
    }
    return this.fullname;
  }
}
