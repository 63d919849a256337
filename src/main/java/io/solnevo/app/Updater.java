/*
 * Dialog telling the user the app has expired, with a single button that opens a download link
 * through ACTION_VIEW. Dismissing the dialog in any way, including after the button is tapped,
 * finishes the host activity.
 */
package io.solnevo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

  public class Updater extends DialogFragment
    {
    private void update()
      {
      Intent update = new Intent();
      update.setData(Uri.parse("https://downloads.example/app/SolneVo.apk"));
      update.setAction(Intent.ACTION_VIEW);
      startActivity(update);
      }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
      {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // There is no negative button, so every way out of the dialog ends in onDismiss.
      builder.setMessage(R.string.app_expired)
      .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int id)
          {
          update();
          }
        });
      return builder.create();
      }

    @Override
    public void onDismiss(DialogInterface dialog) {
      getActivity().finish();
    }
    }
