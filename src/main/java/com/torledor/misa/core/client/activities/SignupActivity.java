/*
 * Registers a new account through Parse from a form of full name, email, password and role.
 * onCreate wires the form: the login link goes back, the role spinner is filled from a string
 * array and tinted, and the sign-up button checks the fields. When the fields pass and a network
 * is up, the click builds a ParseUser, shows a progress dialog and calls advancedToApp, which
 * signs up in the background. Its callback either opens the main activity and finishes this one,
 * or passes the error to handleException, which closes the dialog and shows a toast.
 */
package com.torledor.misa.core.client.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;

public class SignupActivity extends AppCompatActivity {
    private EditText full_name;
    private ParseObject player;
    private ParseObject team;
    private ParseUser user;
    /**
     * Created on each valid sign-up click and dismissed by both outcomes of the sign-up callback,
     * so it must be set before advancedToApp runs.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        TextView login = findViewById(R.id.login);
        assert login != null;
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back rather than starting a new activity, so whatever screen opened sign-up
                // is shown again.
                onBackPressed();
            }
        });


        Spinner spinner_role = findViewById(R.id.spinner_role);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.signup_options, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        assert spinner_role != null;
        spinner_role.setAdapter(adapter);

        // Builds a fresh drawable from the spinner's current background, tints it white with
        // SRC_ATOP and sets it back as the background.
        Drawable spinnerDrawable = spinner_role.getBackground().getConstantState().newDrawable();
        spinnerDrawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinner_role.setBackground(spinnerDrawable);

        setUpFonts();
        Button signup = findViewById(R.id.signup);
        assert signup != null;
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so each empty field shows its own error
                // at once; valid_data records whether any check failed.
                boolean valid_data = true;
                full_name = findViewById(R.id.full_name);
                if (full_name.getText().toString().length() == 0) {
                    full_name.setError("Full name is required.");
                    valid_data = false;
                }

                EditText email = findViewById(R.id.email);
                if (email.getText().toString().length() == 0) {
                    email.setError("User Email is required.");
                    valid_data = false;
                }

                EditText password = findViewById(R.id.password);
                if (password.getText().toString().length() == 0) {
                    password.setError("Password is required.");
                    valid_data = false;
                }
                // An empty password fails both checks, and this later setError replaces the
                // required message; a three-character password such as "abc" fails only this one.
                if (password.getText().toString().length() < 4) {
                    password.setError("Password should be at least 4 characters long.");
                    valid_data = false;
                }
                Spinner role = findViewById(R.id.spinner_role);
                // The network is checked after validation, so field errors appear even when
                // offline; offline, only a toast is shown and no sign-up is attempted.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getApplication(), "Internet connection is required for SignUp." ,Toast.LENGTH_LONG).show();
                } else if (valid_data) {
                    mDialog = new ProgressDialog(SignupActivity.this);
                    mDialog.setCancelable(false);
                    mDialog.setInverseBackgroundForced(false);
                    // The later setCancelable(true) is the one in effect, so back can close the
                    // dialog while sign-up continues.
                    mDialog.setCancelable(true);
                    mDialog.show();
                    user = new ParseUser();
                    // The email text serves as both username and email; the role stored is the
                    // text of the selected spinner entry.
                    user.setUsername(email.getText().toString());
                    user.setPassword(password.getText().toString());
                    user.setEmail(email.getText().toString());
                    user.put("full_name", full_name.getText().toString());
                    user.put("role", role.getSelectedItem().toString());
                    // advancedToApp reads user and mDialog from fields, so both are set before
                    // this call.
                    advancedToApp();
                }
            }
        });
    }

    private void advancedToApp() {
        // signUpInBackground returns at once; done runs later, with a null exception on success.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    handleException(e);
                } else {
                    mDialog.dismiss();
                    Intent intent = new Intent(SignupActivity.this, Constants.MainActivityClass);
                    startActivity(intent);
                    // finish removes this screen, so back from the main activity does not return
                    // to sign-up.
                    finish();
                }
            }
        });
    }

    private void handleException(Exception e) {
        // The toast text is "SIGN UP failed: " followed by the exception's message; the form keeps
        // its input so the user can try again.
        mDialog.dismiss();
        Toast.makeText(getApplication(), "SIGN UP failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }


    private void setUpFonts() {
        EditText full_name = findViewById(R.id.full_name);
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        Button signup = findViewById(R.id.signup);
        TextView or = findViewById(R.id.or);
        TextView login = findViewById(R.id.login);
        TextView have_an_account = findViewById(R.id.have_account);

        // Three asset fonts: semi-bold for the inputs and the "or" label, regular for the
        // have-account text, bold for both buttons.
        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/TitilliumWeb-SemiBold.ttf");
        full_name.setTypeface(typeFace);
        email.setTypeface(typeFace);
        password.setTypeface(typeFace);
        or.setTypeface(typeFace);
        typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/TitilliumWeb-Regular.ttf");
        have_an_account.setTypeface(typeFace);
        typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/TitilliumWeb-Bold.ttf");
        signup.setTypeface(typeFace);
        login.setTypeface(typeFace);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // comes before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
