/*
 * Lets the user photograph a student card and send it for checking. The camera button starts an
 * image-capture activity, and onActivityResult keeps the returned picture in the static cardImage
 * and shows it. The submit button refuses while no picture exists; otherwise it opens a progress
 * dialog and then starts StudentVerificationTask with this activity. getCardImage and
 * getProgressDialog give other classes the picture and the dialog.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioGroup;

import unnamed.StudentVerificationTask;
import unnamed.ToggleGroupCheckListener;

/**
 * Sends a photo of the user's student card for verification: the camera takes it, the screen
 * shows it, and StudentVerificationTask uploads it with the user id.
 */
public class StudentVerificationActivity extends ASKActivity {
    /**
     * Request code that lets onActivityResult tell the camera's answer apart from any other
     * result.
     */
    private static final int REQUEST_CARD_PHOTO = 1;
    /**
     * Static, so getCardImage can return it without an activity instance. It therefore outlives
     * the activity, which is why onCreate sets it back to null; a photo from an earlier visit
     * can't be submitted.
     */
    private static Bitmap cardImage;
    private ProgressDialog progressDialog;
    private ImageView cardImageView;

    /**
     * Returns null until submit has been pressed with a photo present, because only that click
     * creates the dialog.
     */
    public static ProgressDialog getProgressDialog(StudentVerificationActivity activity) {
        return activity.progressDialog;
    }

    public static Bitmap getCardImage() {
        return cardImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.studentrverificationlayouttablet);
        } else {
            setContentView(R.layout.studentrverificationlayout);
        }
        // Fills the global state when no current user is loaded.
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        cardImage = null;
        cardImageView = (ImageView) findViewById(R.id.studentVerificationImageView);

        // The two toggles act as one choice: a click checks it in the group, the listener
        // unchecks the other.
        final RadioGroup toggleGroup = (RadioGroup) findViewById(R.id.toggleGroupStudent);
        toggleGroup.setOnCheckedChangeListener(new ToggleGroupCheckListener());
        OnClickListener toggleClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGroup.check(v.getId());
            }
        };
        // Both toggles share one listener, so either click checks the button that was clicked.
        findViewById(R.id.buttonABACStudent).setOnClickListener(toggleClick);
        findViewById(R.id.buttonPublicStudent).setOnClickListener(toggleClick);
        // Starts with buttonABACStudent checked, so a choice is set before the user touches either
        // toggle.
        toggleGroup.check(R.id.buttonABACStudent);

        findViewById(R.id.cameraButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output location is given, so the camera returns its picture in the result
                // extras, read in onActivityResult.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CARD_PHOTO);
            }
        });
        findViewById(R.id.submitButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a photo there is nothing to upload: show a message and start no task.
                if (cardImage == null) {
                    showAlertMessage("Please take a photo of your student card first.");
                    return;
                }
                // The last two arguments make the dialog indeterminate and not cancelable, so the
                // back key can't close it while the task runs.
                progressDialog = ProgressDialog.show(StudentVerificationActivity.this, "Student Verification", "Sending...", true, false);
                new StudentVerificationTask(StudentVerificationActivity.this).execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera hands back a small picture in the "data" extra.
        if (requestCode == REQUEST_CARD_PHOTO && resultCode == RESULT_OK && data != null) {
            // A cancelled capture or a null intent leaves the earlier picture and view unchanged.
            cardImage = (Bitmap) data.getExtras().get("data");
            cardImageView.setImageBitmap(cardImage);
        }
    }

    /**
     * Plain alert whose OK button only closes it.
     */
    public void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }
}
