/*
 * Moves Parse objects between the local datastore and the server, and checks connectivity.
 * saveParseObject marks an object unsaved, pins it and queues a deferred save.
 * SendDataToServerTask POSTs one Team, Player, Training or Measurement object as JSON to
 * Constants.ParseUrl plus its class name. On a 201 reply it copies back the server objectId, sets
 * isSaved true and pins the object again. deleteParseObject waits for the local unpin to finish,
 * then uses isNetworkAvailabel to choose an immediate or a deferred server delete.
 */
package com.torledor.misa.core.Helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HelperFunctions {

    /**
     * True only when an active network exists and reports itself connected; any
     * NullPointerException, such as from a null activity or manager, yields false instead of
     * propagating.
     */
    public static boolean isNetworkAvailabel(Activity activity) {
        boolean networkAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                networkAvailable = true;
            }
        } catch (NullPointerException e) {
            networkAvailable = false;
        }
        return networkAvailable;
    }

    public static void saveAll(Activity activity) {
    }

    private static class SaveAllServerTask extends AsyncTask<Activity, Void, Void> {

        @Override
        protected Void doInBackground(final Activity... params) {
            String[] classNames = {"Team", "Player", "Training", "Measurement"};

            for (String className : classNames) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
                query.fromLocalDatastore();
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> scoreList, ParseException e) {
                        if (e == null) {
                            for (int i = 0; i < scoreList.size(); i++) {
                                ParseObject object = scoreList.get(i);
                                if (object.has("isSaved")) {
                                    if (!object.getBoolean("isSaved")) {
                                        saveParseObject(object, params[0]);
                                    }
                                }
                            }
                        }
                    }
                });
            }
            return null;
        }
    }

    /**
     * Runs off the UI thread with params[0] as the object to send; any pointer it carries must
     * already have a server objectId, and every exception is only printed.
     */
    public static class SendDataToServerTask extends AsyncTask<ParseObject, Void, Void> {

        @Override
        protected Void doInBackground(final ParseObject... params) {
            ParseObject object = params[0]; // packed object

            HttpURLConnection conn = null;
            try {
                String json = "";
                // No separator is added, so any slash needed before the class name must already
                // end ParseUrl.
                URL url = new URL(Constants.ParseUrl + object.getClassName());
                conn = (HttpURLConnection) url.openConnection();
                // Both limits are 15 seconds; a stalled server raises a timeout that the catch
                // below absorbs.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is JSON with each text value escaped (see json).
                String params_sent = getPostDataParams(object);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params_sent);
                // Closing the writer flushes the buffered body; without it the request could go
                // out before the whole body is written.
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                // Only 201 Created counts as success; any other code, 200 included, leaves the
                // objectId and isSaved as they were.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        json += line;
                    }
                    JSONObject jsonObject = new JSONObject(json);
                    // The server id is stored on the object, so later Player, Training or
                    // Measurement bodies can build pointers to it.
                    String objectID = jsonObject.get("objectId").toString();
                    object.setObjectId(objectID);
                    object.put("isSaved", true);
                    object.pinInBackground();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        /**
         * Fills a template written with single quotes: they become JSON's double quotes, and each
         * text value is escaped, so a quote inside a value stays part of it.
         */
        private static String json(String template, Object... values) {
            // The values array is changed in place. Example: the value a"b quotes to "a\"b", and
            // stripping the outer quotes leaves a\"b for the %s slot. A null value is not a
            // String, so %s writes the four letters null inside the quotes.
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof String) {
                    String quoted = JSONObject.quote((String) values[i]);
                    values[i] = quoted.substring(1, quoted.length() - 1);
                }
            }
            // Every single quote in the template becomes a double quote before formatting, so
            // values inserted afterwards are untouched. Locale.ENGLISH keeps %f's decimal point a
            // dot: 0.5 becomes 0.500000.
            return String.format(Locale.ENGLISH, template.replace("'", "\""), values);
        }

        /**
         * Yields an empty string for any other class name. It also does so for a Player whose team
         * lacks a server id; that team is then flagged unsaved and pinned again instead.
         */
        private String getPostDataParams(ParseObject object) {
            String params = "";
            if (object.getClassName().equals("Team")) {
                // Needs a logged-in user; otherwise the NullPointerException reaches the catch in
                // doInBackground and no request body is written.
                params = json("{'name':'%s','uuid':'%s', 'user':{'__type':'Pointer','className':'_User', 'objectId':'%s'}}", object.getString("name"), object.getString("uuid"), ParseUser.getCurrentUser().getObjectId());
            } else if (object.getClassName().equals("Player")) {
                ParseObject team = object.getParseObject("team");
                if (team.getObjectId() != null) {
                    params = json("{'fullname':'%s','uuid':'%s', 'team':{'__type':'Pointer','className':'Team', 'objectId':'%s'}}", object.getString("fullname"), object.getString("uuid"), object.getParseObject("team").getObjectId());
                } else {
                    team.put("isSaved", false);
                    team.pinInBackground();
                }
            } else if (object.getClassName().equals("Training")) {
                params = json("{'count':%d, 'uuid':'%s', 'best':%d, 'player':{'__type':'Pointer','className':'Player', 'objectId':'%s'}}",
                        object.getInt("count"), object.getString("uuid"), object.getInt("best"), object.getParseObject("player").getObjectId());
            } else if (object.getClassName().equals("Measurement")) {
                // The local field speed is sent as finalSpeed. Each pitch text has its newlines
                // removed, and a missing one is sent as an empty string.
                params = json("{'training':{'__type':'Pointer','className':'Training', 'objectId':'%s'}, 'finalSpeed':%d, 'uuid':'%s', 'throwType':%d,"
                                + "'player':{'__type':'Pointer','className':'Player', 'objectId':'%s'}, 'pitchZoneX':%f, 'pitchZoneY':%f, 'inInnerPitchZone':%b, "
                                + "'pitch_type':'%s', 'pitch_result':'%s', 'game_result':'%s'}",
                        object.getParseObject("training").getObjectId(), object.getInt("speed"), object.getString("uuid"), object.getInt("throwType"),
                        object.getParseObject("player").getObjectId(), object.getDouble("pitchZoneX"), object.getDouble("pitchZoneY"), object.getBoolean("inInnerPitchZone"),
                        (object.getString("pitch_type") == null ? "" : object.getString("pitch_type").replace("\n", "")),
                        (object.getString("pitch_result") == null ? "" : object.getString("pitch_result").replace("\n", "")),
                        (object.getString("game_result") == null ? "" : object.getString("game_result").replace("\n", "")));

            }
            return params;
        }
    }

    /**
     * Pinning keeps a local copy even while offline; the Parse SDK then sends the deferred save
     * when it can.
     */
    public static void saveParseObject(ParseObject parseObject, Activity activity) {
        parseObject.put("isSaved", false);
        parseObject.pinInBackground();
        parseObject.saveEventually();
    }

    /**
     * The server delete starts only inside the unpin callback and runs whatever error that
     * callback receives.
     */
    public static void deleteParseObject(final ParseObject parseObject, final Activity activity) {
        parseObject.unpinInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (isNetworkAvailabel(activity)) {
                    parseObject.deleteInBackground();
                } else {
                    parseObject.deleteEventually();
                }
            }

        });
    }
}
