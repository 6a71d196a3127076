package com.bravara.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bravara.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera app or picks one from the gallery, crops it to a centred square and
 * leaves it in MainActivity.mCroppedPhoto, where the share widgets and the pairing submit read it,
 * then opens the CMS page that shares it.
 */
public class SharePhotoActivity extends Activity {

    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_photo_activity);

        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForPhoto(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
            }
        });
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startForPhoto(pick, PICK_PHOTO);
            }
        });
    }

    protected void startForPhoto(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app on this device can provide a photo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera app returns a small bitmap in the "data" extra; the gallery returns a content Uri.
     * A cancelled or unreadable result leaves this screen open for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Bitmap photo = null;
        if (requestCode == TAKE_PHOTO && data.getExtras() != null) {
            photo = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == PICK_PHOTO && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                photo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                photo = null;
            }
        }

        if (photo == null) {
            Toast.makeText(this, "The photo could not be read.", Toast.LENGTH_SHORT).show();
            return;
        }

        MainActivity.mCroppedPhoto = cropToSquare(photo);
        setResult(RESULT_OK);
        // Back to MainActivity, on the CMS page that shares the new photo.
        startActivity(new Intent(this, MainActivity.class).putExtra("target", "/NewPairing")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * The largest centred square, e.g. 640x480 gives the 480x480 square from x = 80.
     */
    public static Bitmap cropToSquare(Bitmap photo) {
        int side = Math.min(photo.getWidth(), photo.getHeight());
        return Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
    }
}
