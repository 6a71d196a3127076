package com.cysavio.meat;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.BarcodeScanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Barcode scanner fixed to portrait that finishes on the first barcode found.
 */
public class ScanActivity extends BarcodeScanActivity {
	public static final String INTENT_MULTI_SCAN = "intent_multi_scan";

	// Variables for Android API version and display
	int mCurrentApiVersion = Build.VERSION.SDK_INT;
	String mRequestedOrientation;
	Display mDisplay;

	SharedPreferences prefs;

	// UI controls
	Button toggleTorchButton;
	Button doneButton;
	TextView hintTextView;
	TextView foundTextView;
	View viewfinderView = null;

	private boolean isMultiScan = false; // Whether to keep scanning for an
											// indefinite number of barcodes
	private boolean isInRange = false;

	@Override
	public void onCreate(Bundle icicle) {
		// Set an alternate orientation setting
		mRequestedOrientation = "orientationPortrait";

		super.onCreate(icicle);

		// Set enabled types for this activity
		enabledTypes.setUpce(true);
		enabledTypes.setCode128(true);
		enabledTypes.setQRCode(true);
		enabledTypes.setEan2(true);
		enabledTypes.setEan5(true);
		enabledTypes.setEan8(true);
		enabledTypes.setEan13(true);
		enabledTypes.setCode39(true);
		enabledTypes.setCode93(true);
		enabledTypes.setDataMatrix(true);
		enabledTypes.setITF(true);
		enabledTypes.setRSS14(true);
		enabledTypes.setSticky(true);
		enabledTypes.setCodabar(true);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		// API 8 and up get the new overlay. Only that layout has its viewfinder resized below.
		if (mCurrentApiVersion >= 8)
			setContentView(R.layout.preview_overlay_new_portrait);
		else
			setContentView(R.layout.preview_overlay_old_portrait);

		viewfinderView = findViewById(R.id.view_finder);

		// Set the size of the View Finder Centered with 75% width and 15% of
		// the height.
		if (mCurrentApiVersion >= 8) {
			// For example, a 480x800 display gives a 360x120 px viewfinder.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (mDisplay.getWidth() * 0.75f), (int) (mDisplay
							.getHeight() * 0.15f));
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			viewfinderView.setLayoutParams(params);
		}

		// Always scan for a single barcode
		isMultiScan = false;

		// Setup the UI elements and add onClick listeners
		doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doneScanning();
			}
		});

		toggleTorchButton = (Button) findViewById(R.id.button_toggle_torch);
		toggleTorchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean torch = getTorch();
				setTorch(!torch);
			}
		});

		hintTextView = (TextView) findViewById(R.id.hint_text);
		foundTextView = (TextView) findViewById(R.id.num_found_text);

		// Closes any progress dialog left open by the screen that launched the scanner.
		BBProgressDialogManager.getInstance();
		BBProgressDialogManager.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only allow toggling the torch when the device has one
		toggleTorchButton.setEnabled(isTorchAvailable());
	}

	@Override
	protected void onError(int error) {
		Log.d("ScanActivity", "Received an error from the Camera.");
	}

	/**
	 * Called repeatedly while scanning. The found text is rebuilt from scratch on every update.
	 */
	@Override
	protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
		// Set a default message which is updated by the later code
		String foundText = "0 Barcodes Found";

		Set<BarcodeResult> allResults = (Set<BarcodeResult>) scanStatus
				.get("FoundBarcodes");

		// Display the number of results that were found.
		if (allResults != null && allResults.size() > 0) {
			// In single-scan mode, the first update with any result finishes the activity. The
			// rest of this update still runs.
			foundText = allResults.size() + " Barcodes Found";

			// If doing a single-scan, call doneScanning to finish the activity
			// as soon as a barcode is successfully found
			if (!isMultiScan)
				doneScanning();
		}

		// The background is swapped only when the state changes. A missing InRange value leaves it
		// as it is.
		Boolean inRangeStatus = ((Boolean) scanStatus.get("InRange"));
		if (inRangeStatus != null) {
			if (isInRange != inRangeStatus) {
				isInRange = inRangeStatus;
				if (isInRange)
					viewfinderView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.viewfinder_green));
				else
					viewfinderView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.viewfinder_white));
			}
		}

		// Display the message to the screen
		foundTextView.setText(foundText);

		// Capture guidance hints if they are enabled and display the message on
		// the screen
		Integer guidanceLevel = ((Integer) scanStatus.get("Guidance"));
		// Levels other than 1 or 2 leave the hint unchanged. Level 2 expects a PartialBarcode
		// entry.
		if (guidanceLevel == null) {
			hintTextView.setText("");
		} else if (guidanceLevel == 1) {
			hintTextView.setText(getResources().getText(R.string.guidance_string));
		} else if (guidanceLevel == 2) {
			BarcodeResult partialBarcode = (BarcodeResult) scanStatus.get("PartialBarcode");
			String partialString = partialBarcode.barcodeString;
			hintTextView.setText(partialString);
		}

		// Test writing out the camera preview to local storage
		if (scanStatus.get("CameraSnapshot") != null) {
			byte[] imageData = (byte[]) scanStatus.get("CameraSnapshot");
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					// Make a new file object for where we want to write the
					// picture
					File tagFile;

					// mkdirs() will make sure that all the intermediate
					// directories are created
					// if they don't exist already, if they do it will do
					// nothing and continue
					File dirFile = new File(Environment
							.getExternalStorageDirectory(),
							"Android/data/com.ebay.rlsample/files");
					dirFile.mkdirs();

					// Make a new file object and point it to the new
					// directory
					tagFile = new File(dirFile, "PreviewCapture.jpg");

					// output stream to write the file out
					FileOutputStream fop = new FileOutputStream(tagFile, false);

					// Write the data to the file and close the stream
					try {
						fop.write(imageData, 0, imageData.length);
					} finally {
						fop.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Let's make sure our barcode scanning is in portrait regardless of the
	 * device's screen
	 */
	@Override
	public String getOrientationSetting() {
		// Portrait regardless of the device's natural orientation.
		return "orientationPortrait";
	}
}
