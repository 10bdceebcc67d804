package com.torledor.misa.core.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.IocUtilities;
import com.torledor.misa.core.R;

/**
 * Log-in screen. It checks the form locally, logs the user in through Parse in the background,
 * then opens the main activity and closes itself.
 */
public class LoginActivity extends AppCompatActivity {
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IocUtilities.activityInjectionService.resolveDependencies(Constants.LoginActivityClass, this);
        setContentView(R.layout.activity_login);

        TextView signup = findViewById(R.id.link_signup);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
            }
        });

        Button login = findViewById(R.id.btn_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid_data = true;
                EditText email = findViewById(R.id.input_email);
                if (email.getText().toString().length() == 0) {
                    email.setError("User Email is required.");
                    valid_data = false;
                }

                EditText password = findViewById(R.id.input_password);
                if (password.getText().toString().length() == 0) {
                    password.setError("Password is required.");
                    valid_data = false;
                }

                if (valid_data) {
                    mDialog = new ProgressDialog(LoginActivity.this);
                    mDialog.setCancelable(true);
                    mDialog.show();
                    ParseUser.logInInBackground(email.getText().toString(), password.getText().toString(),
                            new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    mDialog.dismiss();
                                    if (user != null) {
                                        // The main screen reads the selected player and its team
                                        // from the local datastore, which is empty on a new install.
                                        ParseObject player = user.getParseObject("selected_player");
                                        if (player != null) {
                                            try {
                                                ParseQuery.getQuery("Player").include("team").get(player.getObjectId()).pin();
                                            } catch (ParseException fetchError) {
                                                fetchError.printStackTrace();
                                            }
                                        }
                                        startActivity(new Intent(LoginActivity.this, Constants.MainActivityClass));
                                        finish();
                                    } else {
                                        Toast.makeText(getApplication(), "LOG IN failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }
        });
    }
}
