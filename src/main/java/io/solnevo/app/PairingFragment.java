/*
 * Drives the screen that links a box to the logged-in account. onStart picks a path from
 * SolneVoCore.hasBox. With a box, it hands control straight back to the host activity through
 * OnComplete. Without one, it greets the user, asks BoxSetup whether the account already has a
 * box, and wires the add button to start pairing. Every UI update goes through view(), which
 * searches rootView, so onCreateView must have run first. The add button is disabled when tapped
 * and only re-enabled by the pairing error callbacks.
 */
package io.solnevo.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PairingFragment extends Fragment {
    /**
     * Null until the first onStart; checkAccountBoxStatus and freeboxPair are only reached after
     * that point, through noBox and its click listener.
     */
    private BoxSetup boxSetup = null;
    /**
     * Root of the inflated pairing layout, set in onCreateView and searched by view().
     */
    private View rootView;

    /**
     * Asks BoxSetup for the account's box status and updates the screen from whichever callback
     * fires.
     */
    private void checkAccountBoxStatus() {
        boxSetup.checkAccountBoxStatus(new BoxSetup.AccountBoxCallback() {
            @Override
            public void onError(String errorMessage) {
                ((TextView) view(R.id.text)).setText(errorMessage);
            }

            @Override
            public void onHasBox() {
                // The add button is hidden before control leaves, because the host activity
                // re-runs its routing in welcome_plus.
                view(R.id.addFreeboxButton).setVisibility(View.INVISIBLE);
                welcome_plus();
            }

            @Override
            public void onNoBox() {
                // getString needs an attached activity, so the text updates are skipped once the
                // fragment is detached.
                if (isAdded() && getActivity() != null) { //check if the fragment is attached to the Activity
                    welcome();
                    ((TextView) view(R.id.moreText)).setText(getString(R.string.add_freebox_now));
                    view(R.id.addFreeboxButton).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the accept-on-box prompt, image and spinner before handing off to BoxSetup, whose
     * callbacks undo these steps according to the outcome.
     */
    private void freeboxPair() {
        final TextView text = (TextView) view(R.id.text);
        text.setText(getString(R.string.pairing_sent_accept));
        ((TextView) view(R.id.moreText)).setText("");
        view(R.id.spinnerFreebox).setVisibility(View.VISIBLE);
        final ImageView image = (ImageView) view(R.id.centralImage);
        image.setImageResource(R.drawable.accept_box);
        image.setVisibility(View.VISIBLE);

        // Every error callback hides the spinner, shows the message and re-enables the add button.
        // Detect, send and pairing errors also hide the image, while config and add-to-account
        // errors leave it shown.
        boxSetup.freeboxPair(new BoxSetup.FreeboxPairCallback() {
            @Override
            public void onAddFreeboxToAccountError(String errorMessage) {
                TextView text = (TextView) view(R.id.text);
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
                text.setText(errorMessage);
                view(R.id.addFreeboxButton).setEnabled(true);
            }

            @Override
            public void onComplete() {
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
                view(R.id.addFreeboxButton).setVisibility(View.INVISIBLE);
                // The host must implement OnComplete; SolneVo does so by re-running main, which
                // routes from the reloaded settings.
                OnComplete onComplete = (OnComplete) getActivity();
                if (onComplete != null)
                    onComplete.onComplete();
            }

            @Override
            public void onFreeboxDetectError(String errorMessage) {
                text.setText(errorMessage);
                view(R.id.addFreeboxButton).setEnabled(true);
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
                image.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFreeboxGetConfigError(String errorMessage) {
                text.setText(errorMessage);
                view(R.id.addFreeboxButton).setEnabled(true);
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPairingError(String errorMessage) {
                view(R.id.centralImage).setVisibility(View.INVISIBLE);
                text.setText(errorMessage);
                view(R.id.addFreeboxButton).setEnabled(true);
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
            }

            // Granting only hides the image; the spinner keeps running until onComplete or an
            // error callback.
            @Override
            public void onPairingGranted() {
                view(R.id.centralImage).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPairingSendError(String errorMessage) {
                text.setText(errorMessage);
                view(R.id.addFreeboxButton).setEnabled(true);
                view(R.id.spinnerFreebox).setVisibility(View.INVISIBLE);
                image.setVisibility(View.INVISIBLE);
            }
        });


}

    /**
     * Path for an account with no box in its settings: greet, query BoxSetup, then arm the add
     * button.
     */
    private void noBox(){
        welcome();
        checkAccountBoxStatus();
        view(R.id.addFreeboxButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops repeat taps from starting another pairing until
                // an error callback re-enables it.
                v.setEnabled(false);
                freeboxPair();
            }
        });
    }

    /**
     * Depends on rootView from onCreateView; an id that is not in the pairing layout yields null.
     */
    private View view(int id){
        return rootView.findViewById(id);
    }

    /**
     * The welcome string and the username are joined by a single space.
     */
    private void welcome(){
        ((TextView)view(R.id.text)).setText(getString(R.string.welcome)+" "+SolneVoCore.username);
    }

    /**
     * getActivity() is null once the fragment is detached, and then nothing happens.
     */
    private void welcome_plus(){
        OnComplete onComplete = (OnComplete) getActivity();
        if (onComplete != null)
            onComplete.onComplete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.pairing, container, false);
        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Created once per fragment instance and reused on later starts, including the direct
        // onStart calls from SolneVo.openPairing.
        if (boxSetup == null)
            boxSetup = new BoxSetup(getActivity());

        // hasBox is read from SolneVoCore, which SolneVo.main loads from settings before opening
        // this fragment.
        if (!SolneVoCore.hasBox) {
            noBox();
        } else {
            // A box is already recorded, so the fragment passes control straight back to the
            // activity.
            welcome_plus();
        }
    }

}
