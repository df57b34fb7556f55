/*
 * Login screen driven by result codes from the shared BrandmarkScanner. Code 3000 resumes the
 * session, or changes account when the "change" extra is set. Code 3108 pauses the scanner and
 * moves on to HomeActivity. The login button starts hidden behind a progress bar. It reappears
 * through requestInternetPermission and updateViewState when a failure or network code arrives,
 * and pressing it sends the typed credentials, or reconnects when retryLogin is set.
 * updateViewState shows an enabled button in state 1, a disabled one in state 2, and in state 3
 * leaves for HomeActivity with showTutorial.
 */
package com.dorrero.android.demoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class LoginActivity extends Activity {

    private ImageButton loginButton;
    private ImageButton registerButton;
    private ImageButton moreButton;
    private ProgressBar progressBar;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * From the "change" extra; picks changeAccount instead of resumeSession on code 3000.
     */
    private boolean changeMode;
    /**
     * Set true on a login failure and passed to HomeActivity, which then opens TutorialActivity.
     */
    private boolean showTutorial;
    /**
     * Set by code 3109 and cleared by code 3108; while true, the login button calls connect
     * instead of sending credentials.
     */
    private boolean retryLogin = false;
    /**
     * State 1 of updateViewState does nothing until this is true.
     */
    private boolean internetPermissionGranted;

    private BrandmarkScanner authService;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_login);

        android.os.Process.myTid();
        // onCreate runs on the main thread, so this gives that thread the highest Java priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        changeMode = getIntent().getBooleanExtra("change", false);
        showTutorial = false;

        loginButton = (ImageButton) findViewById(R.id.btnLogIn);
        loginButton.setEnabled(false);
        // Hidden until a failure or network code makes requestInternetPermission show it.
        loginButton.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.pbLogin);
        progressBar.setVisibility(View.VISIBLE);

        registerButton = (ImageButton) findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both this button and the "more" button open a web page in whatever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/contact/"));
                startActivity(intent);
            }
        });

        moreButton = (ImageButton) findViewById(R.id.btnMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"));
                startActivity(intent);
            }
        });

        authService = BrandmarkScanner.getInstance(getApplicationContext());
        // Every scanner result for this screen goes through handleEvent.
        authService.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult msg) {
                handleEvent(msg);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches hide the button behind the progress bar until the next result code
                // arrives.
                if (retryLogin) {
                    loginButton.setEnabled(false);
                    loginButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    authService.connect();
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Empty fields are sent as empty strings.
                    authService.sendCredentials(usernameField.getText().toString(), passwordField.getText().toString());
                }
            }
        });

        usernameField = (EditText) findViewById(R.id.etUser);
        usernameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared while the field has focus and put back when focus leaves.
                usernameField.setHint(hasFocus ? "" : "Username");
            }
        });

        passwordField = (EditText) findViewById(R.id.etPassword);
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordField.setHint(hasFocus ? "" : "Password");
            }
        });
    }

    /**
     * If the permission is already granted, the button is enabled at once; otherwise a disabled
     * button shows while the request with code 1 is pending.
     */
    private void requestInternetPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            updateViewState(2);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    1);
        } else {
            internetPermissionGranted = true;
            updateViewState(1);
        }
    }

    private void updateViewState(int state) {
        switch (state) {
            case 1:
                // Without the grant, the progress bar keeps showing and the button stays as it
                // was.
                if (!internetPermissionGranted) {
                    break;
                }
                // Found again if the field is null, so the state change never hits a null view.
                if (loginButton == null) {
                    loginButton = (ImageButton) findViewById(R.id.btnLogIn);
                }
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case 2:
                if (loginButton == null) {
                    loginButton = (ImageButton) findViewById(R.id.btnLogIn);
                }
                loginButton.setEnabled(false);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case 3:
                // finish removes the login screen, so back from HomeActivity does not return here.
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra("showTutorial", showTutorial);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void handleEvent(BrandmarkScanner.ScanResult msg) {
        switch (msg.getCode()) {
            case 3000:
                if (changeMode) {
                    // The "change" extra decides whether account selection or session resumption
                    // follows code 3000.
                    authService.changeAccount();
                } else {
                    authService.resumeSession();
                }
                break;
            case 3100:
                Toast.makeText(this, R.string.home_login_success, Toast.LENGTH_SHORT).show();
                // A success code is followed by connect, whose outcome arrives as a later code.
                authService.connect();
                break;
            case 3101:
            case 4002:
                Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT).show();
                // Set so the next move to HomeActivity opens the tutorial.
                showTutorial = true;
                requestInternetPermission();
                break;
            case 3108:
                // The scanner is paused and the retry mode cleared before leaving for
                // HomeActivity.
                authService.setPaused(true);
                retryLogin = false;
                updateViewState(3);
                break;
            case 3109:
                authService.setPaused(true);
                Toast.makeText(this, R.string.home_phone_not_supported, Toast.LENGTH_SHORT).show();
                requestInternetPermission();
                // The button is then enabled whatever the permission state, with the update image,
                // and the next press calls connect.
                retryLogin = true;
                progressBar.setVisibility(View.INVISIBLE);
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setImageResource(R.drawable.update);
                break;
            case 3124:
                Toast.makeText(this, R.string.home_updated, Toast.LENGTH_SHORT).show();
                // Code 3124: this is the only place the device check runs with true.
                authService.verifyDevice(true);
                break;
            case 4000:
            case 4003:
                Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
                // The button comes back, so the user can try again once the network returns.
                requestInternetPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults, as from a cancelled request, counts as denied and shows a
            // disabled button.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                internetPermissionGranted = true;
                updateViewState(1);
            } else {
                internetPermissionGranted = false;
                updateViewState(2);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever focus comes back, so immersive mode holds after toasts and other
            // screens.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        authService.unregisterListener(listener);
    }
}
