/*
 * Drives sign up, log in and sign out through the real activities against the Parse server that
 * AppTest talks to. Each test uses a fresh email from newEmail, so accounts never collide on the
 * shared server. Moving from one screen to the next always goes through startNext, after waitFor
 * or idle has let the app's background Parse work finish.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.SignupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Clicking the sign-up link on LoginActivity starts SignupActivity, and startNext builds it,
     * so tests get the form as a user reaches it.
     */
    private Activity signUpScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.link_signup));
        return startNext(login);
    }

    @Test
    public void signUpCreatesTheUserAndOpensTheMainScreen() {
        Activity signup = signUpScreen();
        String email = newEmail();
        type(signup, R.id.full_name, "Ana Pitcher");
        type(signup, R.id.email, email);
        type(signup, R.id.password, "secret");
        ((Spinner) signup.findViewById(R.id.spinner_role)).setSelection(1);

        click(signup.findViewById(R.id.signup));
        // Signup finishes only after the server answers, so waitFor pumps the main looper until
        // then instead of sleeping a fixed time.
        waitFor(signup::isFinishing);

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals("Ana Pitcher", user.getString("full_name"));
        // Spinner position 1, set above, is stored on the user as the role "Coach".
        assertEquals("Coach", user.getString("role"));
        assertTrue(startNext(signup) instanceof MainActivity);
    }

    @Test
    public void signUpFormErrorsSendNothing() {
        Activity signup = signUpScreen();
        assertTrue(signup instanceof SignupActivity);
        // Full name stays empty and the password has only three characters, so both field errors
        // must show.
        type(signup, R.id.email, newEmail());
        type(signup, R.id.password, "abc");

        click(signup.findViewById(R.id.signup));
        // A fixed idle is used because nothing is expected to finish that waitFor could watch.
        idle(500);

        assertEquals("Full name is required.", ((EditText) signup.findViewById(R.id.full_name)).getError().toString());
        assertEquals("Password should be at least 4 characters long.",
                ((EditText) signup.findViewById(R.id.password)).getError().toString());
        // No current user and no started activity together show that the form sent nothing to the
        // server.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    /** A user with the password "secret" tries to log in with the given one. */
    private Activity logIn(String email, String password) throws Exception {
        // signUp leaves the new user logged in, so logOut is needed for LoginActivity to start
        // without a session.
        signUp(email, "secret");
        ParseUser.logOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login.findViewById(R.id.btn_login));
        return login;
    }

    @Test
    public void logInWithTheRightPasswordOpensTheMainScreen() throws Exception {
        String email = newEmail();
        Activity login = logIn(email, "secret");
        waitFor(login::isFinishing);

        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertTrue(startNext(login) instanceof MainActivity);
    }

    @Test
    public void onANewInstallTheMeasureScreenShowsTheSelectedPlayerAndTeamAfterLogIn() throws Exception {
        String email = newEmail();
        String user = signUp(email, "secret").getObjectId();
        ParseUser.logOut();
        // Team, player and the user's pointer are written over REST with the master key, so the
        // app's SDK holds no cached copy and must fetch them after logging in.
        String team = rest("POST", "classes/Team", "{\"name\":\"Aces\"}").getString("objectId");
        String player = rest("POST", "classes/Player", "{\"fullname\":\"Bo Catcher\",\"team\":"
                + "{\"__type\":\"Pointer\",\"className\":\"Team\",\"objectId\":\"" + team + "\"}}").getString("objectId");
        rest("PUT", "users/" + user, "{\"selected_player\":{\"__type\":\"Pointer\",\"className\":\"Player\",\"objectId\":\"" + player + "\"}}");

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, "secret");
        click(login.findViewById(R.id.btn_login));
        waitFor(login::isFinishing);
        Activity main = startNext(login);
        // Gives the main screen time to load the selected player and team before the labels are
        // read.
        idle(500);

        assertEquals("Bo Catcher", ((TextView) main.findViewById(R.id.textView_player_name)).getText().toString());
        assertEquals("Aces", ((TextView) main.findViewById(R.id.textView_player_group)).getText().toString());
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() throws Exception {
        Activity login = logIn(newEmail(), "wrong");
        // The refusal comes back as a toast once the server answers, so the test waits for any
        // toast first.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid username/password"));
        assertNull(ParseUser.getCurrentUser());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void signOutFromTheProfileGoesBackToLogIn() throws Exception {
        signUp(newEmail(), "secret");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer is used only after the main screen has had a second to settle, and the
        // profile link is reached through the drawer entry at position 3.
        idle(1000);
        ((android.widget.ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        idle(200);
        click(main.findViewById(R.id.your_profile));
        idle(200);

        click(main.findViewById(R.id.sign_out));
        // Sign out clears the user in the background, and the idle after it lets the app start
        // LoginActivity before startNext reads it.
        waitFor(() -> ParseUser.getCurrentUser() == null);
        idle(200);

        assertTrue(startNext(main) instanceof LoginActivity);
        // The latest dialog, the profile one, must be closed after signing out.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
