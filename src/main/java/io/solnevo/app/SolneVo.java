/*
 * Shows one screen at a time, chosen from the session state in SolneVoCore. main reloads settings
 * and routes a logged-out user to the splash box picker or to login. A logged-in user without a
 * box goes to pairing, and one with a box goes to the main screen. When shared text arrives, it is
 * passed on to SolneVoSelect or SolneVoEngage instead. Fragments report back through OnComplete,
 * Logouter and BoxSelectionListener. Logout and box selection save settings before routing on, and
 * onComplete simply runs main again.
 */
package io.solnevo.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SolneVo extends AppCompatActivity implements
        OnComplete,
        MainFragment.Logouter,
        SplashSelectFragment.BoxSelectionListener {

    /**
     * Each fragment is created once and reused on later routing passes.
     */
    private MainFragment mainFragment = null;
    private LoginFragment loginFragment = null;
    private PairingFragment pairingFragment = null;
    private SplashSelectFragment splashFragment = null;

    private void forceUpdate() {
        new Updater().show(getFragmentManager(), "Update required");
    }

    private void main() {
        SolneVoCore.getSettings();
        if (!SolneVoCore.userLoggedIn()) {
            // The splash picker appears only when the build enables it and no box type is stored;
            // once onBoxSelection stores a type, later passes go straight to login.
            if (BuildConfig.SPLASH_ENABLE && SolneVoCore.boxType == null) openSplash();
            else openLogin();
        } else {
            if (!SolneVoCore.hasBox) {
                openPairing();
            } else {
                Intent intent = getIntent();
                // Only an ACTION_SEND of plain text counts as shared text here; any other launch
                // opens the main screen.
                if (SolneVoCore.getIntentString(intent) == null) {
                    openMain();
                } else {
                    // The copy keeps the action, type and extras, and only the target class
                    // changes. A push_mode extra, set by the direct-share targets, means the mode
                    // is already known, so the selection screen is skipped.
                    Intent intentNew = new Intent(intent);
                    Class to = SolneVoSelect.class;
                    if (intent.getStringExtra("push_mode") != null) to = SolneVoEngage.class;
                    intentNew.setClass(this, to);
                    startActivity(intentNew);
                    // finish removes this router activity once the share has been handed on.
                    finish();
                }
            }
        }
    }

    private void openLogin() {
        if (loginFragment == null)
            loginFragment = new LoginFragment();
        setBaseFragment(loginFragment, false, null);
    }

    private void openMain() {
        if (mainFragment == null)
            mainFragment = new MainFragment();
        setBaseFragment(mainFragment);
    }

    /**
     * A pairing fragment that is already in place is restarted by calling onStart directly, not
     * replaced, so it reads hasBox again.
     */
    private void openPairing() {
        if (pairingFragment == null) {
            pairingFragment = new PairingFragment();
            setBaseFragment(pairingFragment);
        } else {
            pairingFragment.onStart();
        }
    }

    private void openSplash() {
        if (splashFragment == null) {
            splashFragment = new SplashSelectFragment();
            setBaseFragment(splashFragment);
        } else {
            splashFragment.onStart();
        }
    }

    private void setBaseFragment(Fragment fragment) {
        setBaseFragment(fragment, false, null);
    }

    /**
     * A non-empty backString adds the transaction to the back stack under that name, and back adds
     * the open transition. commitAllowingStateLoss lets routing run even after state has been
     * saved, at the cost of losing the change on restore.
     */
    private void setBaseFragment(Fragment fragment, boolean back, String backString) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (backString != null && !backString.equals("")) {
            transaction = transaction.addToBackStack(backString);
        }
        if (back)
            transaction = transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }


    /**
     * Clears the credentials and box flag, persists them, then recreates the activity. onCreate's
     * main then routes to login, or to the splash picker if no box type is stored.
     */
    @Override
    public void logout() {
        SolneVoCore.username = null;
        SolneVoCore.password = null;
        SolneVoCore.hasBox = false;

        if (SolneVoCore.googleSignin) {
            GoogleSignin.get().disconnectGoogle(this);
        }

        SolneVoCore.saveSettings();
        recreate();
    }

    @Override
    public void onBoxSelection(boolean v6) {
        // true stores "v6" and false stores "mini".
        SolneVoCore.boxType = v6 ? "v6" : "mini";
        SolneVoCore.saveSettings();
        openLogin();
    }

    @Override
    public void onComplete() {
        main();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SolneVoCore.pref = getSharedPreferences("SolneVo", Context.MODE_PRIVATE);
        // pref must be set before main, because getSettings reads from it.
        main();
        super.onCreate(savedInstanceState);
    }
}
