/*
 * Tests the teams and players screen, drawer entry 2. It covers expanding a team, choosing the
 * selected player, adding teams and players through dialogs tagged "dialog", and the cases where
 * data changed elsewhere or the activity is recreated. Setup opens the main screen with a player
 * and keeps that player's team, to which player() adds more players. Server state is checked
 * inside waitFor with ParseQuery counts or the REST helper, because saves finish asynchronously.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class PlayersTest extends AppTest {
    private MainActivity main;
    /**
     * Team of the player selected at setup; player() adds players to it, and one test deletes it.
     */
    private ParseObject team;

    @Before
    public void openWithAPlayer() throws Exception {
        main = openMainWithPlayer();
        team = ParseUser.getCurrentUser().getParseObject("selected_player").getParseObject("team");
    }

    private LinearLayout teams() {
        // Waits for at least one team row because the list fills asynchronously.
        drawer(main, 2);
        LinearLayout teams = main.findViewById(R.id.team_list);
        waitFor(() -> teams.getChildCount() > 0);
        return teams;
    }

    private DialogFragment dialog() {
        // Idles first so a pending show or dismiss takes effect, then looks in the platform
        // fragment manager, not the support one; returns null when no dialog is shown.
        idle(300);
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the argument exactly,
     * or null; used to find player rows by name.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ParseObject player(String name) throws Exception {
        ParseObject player = new ParseObject("Player");
        player.put("team", team);
        player.put("fullname", name);
        // Each player gets its own random uuid along with its name and team.
        player.put("uuid", UUID.randomUUID().toString());
        player.save();
        return player;
    }

    @Test
    public void aTeamExpandsToItsPlayersAndChoosingOneSelectsIt() throws Exception {
        ParseObject catcher = player("Bo Catcher");
        LinearLayout teams = teams();
        assertEquals("My Team", ((TextView) teams.getChildAt(0).findViewById(R.id.team_name)).getText().toString());

        // Expanding the team lists both players, and the setup player carries the selected marker.
        click(teams.getChildAt(0).findViewById(R.id.team_name));
        waitFor(() -> findText(teams, "Bo Catcher") != null && findText(teams, "Test Pitcher") != null);
        View selected = ((View) findText(teams, "Test Pitcher").getParent()).findViewById(R.id.selected);
        assertEquals(View.VISIBLE, selected.getVisibility());

        // The choice is set on the local user first and reaches the server later; the GET is
        // retried inside waitFor, and any exception, such as selected_player missing from the
        // JSON, counts as not yet.
        click(findText(teams, "Bo Catcher"));
        waitFor(() -> "Bo Catcher".equals(ParseUser.getCurrentUser().getParseObject("selected_player").getString("fullname")));
        String path = "users/" + ParseUser.getCurrentUser().getObjectId();
        waitFor(() -> {
            try {
                return catcher.getObjectId().equals(rest("GET", path, null).getJSONObject("selected_player").getString("objectId"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aTeamOpensWhileNoPlayerIsSelected() {
        LinearLayout teams = teams();
        // Removed only locally, so the team must expand while no player is selected.
        ParseUser.getCurrentUser().remove("selected_player");
        click(teams.getChildAt(0).findViewById(R.id.team_name));
        waitFor(() -> findText(teams, "Test Pitcher") != null);
    }

    @Test
    public void choosingAPlayerDeletedElsewhereKeepsTheSelectedOne() throws Exception {
        ParseObject gone = player("Al Gone");
        ParseObject selected = ParseUser.getCurrentUser().getParseObject("selected_player");
        LinearLayout teams = teams();
        click(teams.getChildAt(0).findViewById(R.id.team_name));
        waitFor(() -> findText(teams, "Al Gone") != null);
        // Deleted on the server after it is listed: clicking it drops the row, and the selected
        // player stays the very same object.
        gone.delete();
        click(findText(teams, "Al Gone"));
        waitFor(() -> findText(teams, "Al Gone") == null);
        idle(300);
        assertSame(selected, ParseUser.getCurrentUser().getParseObject("selected_player"));
    }

    @Test
    public void theFormsStillWorkAfterTheScreenIsRecreated() throws Exception {
        // Built through a controller so the activity can be recreated while a dialog is open.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        teams();
        click(main.findViewById(R.id.add_team));
        idle(300);
        // After recreation, main and dialog() point at the new activity, whose fragment manager
        // has restored the team form.
        main = screen.recreate().get();
        View form = dialog().getView();
        ((EditText) form.findViewById(R.id.name)).setText("Aces");
        click(form.findViewById(R.id.create_team));
        // Creating the team closes the form.
        assertNull(dialog());

        teams();
        click(main.findViewById(R.id.add_player));
        // The player form appears only after a wait, so the test polls for it.
        waitFor(() -> dialog() != null);
        main = screen.recreate().get();
        form = dialog().getView();
        ((EditText) form.findViewById(R.id.name)).setText("Cy");
        click(form.findViewById(R.id.create_player));
        waitFor(() -> dialog() == null);
    }

    @Test
    public void aPlayerFormClosedBeforeItsTeamIsFoundClosesQuietly() {
        teams();
        click(main.findViewById(R.id.add_player));
        waitFor(() -> dialog() != null);
        DialogFragment form = dialog();
        ((EditText) form.getView().findViewById(R.id.name)).setText("Cy");
        // Submitting and then dismissing at once; the test passes if the pending work ends within
        // the idle without throwing.
        form.getView().findViewById(R.id.create_player).performClick();
        form.dismiss();
        idle(1500);
    }

    @Test
    public void aTeamAndAPlayerAreAddedAndEmptyNamesRefused() throws Exception {
        // Random suffixes make the names unique, so the counts below can match exactly one new
        // row.
        String teamName = "Aces " + UUID.randomUUID();
        String playerName = "Cy " + UUID.randomUUID();
        teams();
        click(main.findViewById(R.id.add_team));
        View teamForm = dialog().getView();
        // An empty name keeps the form open and sets this error on the field.
        click(teamForm.findViewById(R.id.create_team));
        assertEquals("Name is required.", ((EditText) teamForm.findViewById(R.id.name)).getError().toString());
        ((EditText) teamForm.findViewById(R.id.name)).setText(teamName);
        click(teamForm.findViewById(R.id.create_team));
        waitFor(() -> count(ParseQuery.getQuery("Team").whereEqualTo("name", teamName)) == 1);

        click(main.findViewById(R.id.add_player));
        waitFor(() -> dialog() != null && dialog().getView().findViewById(R.id.create_player) != null);
        View playerForm = dialog().getView();
        click(playerForm.findViewById(R.id.create_player));
        assertEquals("Name is required.", ((EditText) playerForm.findViewById(R.id.name)).getError().toString());
        ((EditText) playerForm.findViewById(R.id.name)).setText(playerName);
        // The team spinner preselects the newly created team, labelled with a "Team: " prefix.
        assertEquals("Team: " + teamName, ((Spinner) playerForm.findViewById(R.id.spinner_team)).getSelectedItem());
        click(playerForm.findViewById(R.id.create_player));
        waitFor(() -> count(ParseQuery.getQuery("Player").whereEqualTo("fullname", playerName)) == 1);

        ParseObject added = ParseQuery.getQuery("Player").whereEqualTo("fullname", playerName).include("team").getFirst();
        assertEquals(teamName, added.getParseObject("team").getString("name"));
    }

    @Test
    public void withoutATeamNoPlayerCanBeAdded() throws Exception {
        // With the only team deleted, adding a player shows a toast and opens no dialog.
        team.delete();
        drawer(main, 2);

        click(main.findViewById(R.id.add_player));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("You need to have at least one team.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    /**
     * Returns -1 when the query throws, so a waitFor that compares with 1 keeps polling.
     */
    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (Exception e) {
            return -1;
        }
    }
}
