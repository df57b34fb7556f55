/*
 * Runs the login screen from status codes sent by the shared BrandmarkScanner. onCreate registers
 * a listener that passes every result to handleStatus. handleStatus then calls back into the
 * scanner, shows a toast and re-runs the INTERNET permission check, or moves on to HomeActivity.
 * updateViewState has three states: 1 enables the button once the permission is known, 2 disables
 * it, and 3 leaves for HomeActivity. The login button also serves as an update button while
 * updateRequired is set, so one click handler chooses between connect and sendCredentials.
 * changeMode comes from the "change" extra: it makes the button usable at once and stops code 3000
 * from logging in on its own.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

import support.StartupTasks;

public class LoginActivity extends Activity {

    /**
     * Taken from BrandmarkScanner.getInstance in onCreate; every login request goes through it,
     * and its answers come back through listener.
     */
    private BrandmarkScanner client;
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    // UI elements reference
    private EditText usernameField;
    /**
     * Both fields are read only inside the click handler, which sends their current text as the
     * credentials.
     */
    private EditText passwordField;

    private ImageButton loginButton;
    /**
     * Shown in place of the login button while a request is pending; states 1 and 2 of
     * updateViewState hide it again.
     */
    private ProgressBar loginProgress;


    /**
     * Read from the boolean extra "change", default false; when true the button starts enabled and
     * code 3000 sends nothing by itself.
     */
    private boolean changeMode;     // login opened to change the current user
    /**
     * Passed to HomeActivity as the "showTutorial" extra; it is set to true after codes 3101 and
     * 4002.
     */
    private boolean showTutorial;   // show/hide tutorial message/panel

    /**
     * Set by requestInternetPermission or onRequestPermissionsResult; while it is false, state 1
     * returns early, so the button cannot be enabled through updateViewState.
     */
    private boolean hasInternetPermission;
    /**
     * When true, the login button acts as the update button, and a click calls connect
     * instead of sending credentials.
     */
    private boolean updateRequired = false;

    /**
     * If INTERNET is already granted, the button is enabled through state 1. Otherwise the button
     * is disabled through state 2 and the system is asked with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private void requestInternetPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            updateViewState(2);
            ActivityCompat.requestPermissions(LoginActivity.this, new String[] {Manifest.permission.INTERNET}, 1);
        } else {
            hasInternetPermission = true;
            updateViewState(1);
        }
    }


    // update current UI view
    private void updateViewState( int state ) {
        // connected
        if( state == 1) {
            // Until the permission is known, state 1 leaves the button and the spinner exactly as
            // they are.
            if (!hasInternetPermission) return;

            // The views are looked up on demand, so this method works even when a field has not
            // been stored yet.
            if( loginButton == null )
                loginButton = (ImageButton) findViewById(R.id.btnLogIn);

            if( loginProgress == null )
                loginProgress = (ProgressBar) findViewById(R.id.pbLogin);

            loginButton.setEnabled(true);
        } else if( state == 2) {
            // disconnected
            if( loginButton == null )
                loginButton = (ImageButton) findViewById(R.id.btnLogIn);

            if( loginProgress == null )
                loginProgress = (ProgressBar) findViewById(R.id.pbLogin);

            loginButton.setEnabled(false);
        } else if (state == 3) {
            // State 3 hands showTutorial to HomeActivity and finishes this screen, returning
            // before the shared visibility update below.
            Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
            mainIntent.putExtra("showTutorial", showTutorial);
            startActivity(mainIntent);
            finish();
            return;
        } else {
            // Any other state value changes nothing.
            return;
        }

        // Shared tail for states 1 and 2: the button is shown and the spinner hidden, whether the
        // button was just enabled or disabled.
        loginButton.setVisibility(View.VISIBLE);
        loginProgress.setVisibility(View.INVISIBLE);
    }

    // handle status messages from the scanner service
    private void handleStatus( BrandmarkScanner.ScanResult r ) {
        // Codes with no case here are ignored.
        switch ( r.getCode() ) {
            case 3000:
                // Outside change mode, code 3000 logs in with an empty username and password
                // instead of waiting for a click.
                if( !changeMode )
                    client.sendCredentials("","");
                break;
            case 3100:
                client.connect();
                break;
            case 3101:
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                showTutorial = true;
                // After this failure the permission check either re-enables the button or disables
                // it and asks for permission; showTutorial makes the next HomeActivity launch show
                // the tutorial.
                requestInternetPermission();
                break;
            case 4002:
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                showTutorial = true;
                requestInternetPermission();
                break;
            case 4003:
                // Codes 4003 and 4000 show the same toast and re-run the permission check so the
                // user can try again.
                Toast.makeText(this,  R.string.no_internet, Toast.LENGTH_SHORT).show();
                requestInternetPermission();
                break;
            case 4000:
                Toast.makeText(this,  R.string.no_internet, Toast.LENGTH_SHORT).show();
                requestInternetPermission();
                break;
            case 3108:
                updateRequired = false;
                // Code 3108 is the only path in this class that reaches state 3.
                updateViewState(3);
                break;
            case 3109:
                Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
                // The permission check runs first, so the lines below override its visibility
                // changes and leave the button enabled, showing the update image.
                requestInternetPermission();
                // show the update button
                updateRequired=true;
                loginProgress.setVisibility(View.INVISIBLE);
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setImageResource(R.drawable.update);
                break;
            case 3124:
                // Code 3124 makes two scanner calls in this order: verifyDevice(true), then
                // resume(true).
                client.verifyDevice(true);
                client.resume(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        changeMode = getIntent().getBooleanExtra("change", false);
        // Reset on each creation; only later failure codes turn it on.
        showTutorial = false;

        client = BrandmarkScanner.getInstance(getApplicationContext());

        // The listener is created, stored and registered in one expression, so the field holds
        // exactly what onDestroy unregisters.
        client.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult r) {
                handleStatus(r);
            }
        });

        loginButton = (ImageButton) findViewById(R.id.btnLogIn);
        loginProgress = (ProgressBar) findViewById(R.id.pbLogin);

        // Outside change mode the screen starts busy, with the button hidden and disabled and the
        // spinner shown, until a status code moves it on.
        if (!changeMode) {
            loginButton.setEnabled(false);
            loginButton.setVisibility(View.INVISIBLE);
            loginProgress.setVisibility(View.VISIBLE);
        } else {
            loginButton.setEnabled(true);
            loginButton.setVisibility(View.VISIBLE);
            loginProgress.setVisibility(View.INVISIBLE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches disable and hide the button and show the spinner first, so a
                // second click cannot send a duplicate request while one is pending; the answer
                // arrives through handleStatus.
                if (updateRequired) {
                    loginButton.setEnabled(false);
                    loginButton.setVisibility(View.INVISIBLE);
                    loginProgress.setVisibility(View.VISIBLE);
                    client.connect();
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setVisibility(View.INVISIBLE);
                    loginProgress.setVisibility(View.VISIBLE);
                    // The text is sent as typed, so empty fields go out as empty strings.
                    client.sendCredentials(usernameField.getText().toString(), passwordField.getText().toString());
                }
            }
        });


        usernameField = (EditText) findViewById(R.id.etUser);
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // The hint is cleared while the field has focus and set back to the fixed label when focus
        // leaves; the password field below does the same.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ( (EditText) view ).setHint( hasFocus ? "" : "Username" );

            }
        });

        passwordField = (EditText) findViewById(R.id.etPassword);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ( (EditText) view ).setHint( hasFocus ? "" : "Password" );

            }
        });

        // Runs only after all views and listeners are set up.
        StartupTasks.run(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1, the one used by requestInternetPermission, is handled.
        switch(requestCode){
            case 1:{
                // An empty grantResults array counts as a denial and keeps the button disabled.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    hasInternetPermission = true;
                    updateViewState(1);
                } else {
                    hasInternetPermission = false;
                    updateViewState(2);
                }
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on every focus gain: stable layout with sticky immersive mode.
        if( hasFocus) {
	    	/* Do not remove this.*/
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        client.unregisterListener(listener);
    }
}
