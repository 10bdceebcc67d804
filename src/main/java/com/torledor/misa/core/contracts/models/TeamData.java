/*
 * Holds a team's name, owning user and uuid. When no name was set, getName follows the current
 * user's selected player to its team in Parse, checking each object in memory, then in the local
 * datastore, then with a blocking fetch. A failure returns "" without caching, so later calls
 * retry.
 */
package com.torledor.misa.core.contracts.models;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class TeamData {
  private  String      name;
  private  ParseUser   user;
  private  String      uuid;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public ParseUser getUser() {
    return user;
  }

  public void setUser(ParseUser user) {
    this.user = user;
  }

  public String getName(){
    if(this.name == null){
      ParseUser parseUser = ParseUser.getCurrentUser();
      if(parseUser.has("selected_player")){
        ParseObject parseObject = parseUser.getParseObject("selected_player");
        if(!parseObject.has("team")){
          try {
            parseObject.fetchFromLocalDatastore(); //following tests if local data store is filled - else a parse exception is thrown
            if(!parseObject.has("team")){
              parseObject.fetch();
              parseObject.pinInBackground();
              if(!parseObject.has("team")){
                return "";
              }
            }
          } catch (ParseException e) {
            return "";
          }
        }
        // The team pointer may arrive without its fields, so the name goes through the same
        // three-step lookup as the player.
        ParseObject team = parseObject.getParseObject("team");
        if(team.has("name")){
          this.setName(team.getString("name"));
        }
        else{
          try {
            team.fetchFromLocalDatastore(); //following tests if local data store is filled - else a parse exception is thrown
            if(team.has("name")){
              this.setName(team.getString("name"));
              // Refreshes the team from the server in the background; the name already taken from
              // the local copy stays cached.
              team.fetchIfNeededInBackground();
            }
            else{
              team.fetch();
              team.pinInBackground();
              if(team.has("name")){
                this.setName(team.getString("name"));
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
    }
    // Stays null when the user has no selected player, since that branch sets nothing.
    return this.name;
  }

  public void setName(String name){
    this.name = name;
  }
}
