package com.bravara.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cysavio.meat.BaseMeatActivity;
import com.cysavio.meat.WidgetBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.R;
import com.bravara.utils.PinchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a zoomable map image with a pin drawn on each visited country. Taps on a country's box
 * send a PromoFlavor request.
 */
public class BravaRaMapWidget {

    private final int X_OFFSET = 0;
    private final int Y_OFFSET = 0;
    /**
     * The map and pin are decoded at half size. Item x and y are in full-size map pixels and are
     * divided by this value.
     */
    private final int SAMPLE_SIZE = 2;
    private int pinWidth = 0;
    private int pinHeight = 0;
    /**
     * These start at 1 and become the pin bitmap size only when the JSON has items.
     */
    private int width = 1;
    private int height = 1;

    public View CreateMapView(final BaseMeatActivity activity, JsonObject json) {
        PinchImageView piv = null;

        try {
            piv = new PinchImageView(activity, 4);
            piv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

            Resources r = activity.getResources();
            Bitmap mainMap;
            // you need to use mutable bitmaps in order to do a canvas.drawBitmap(...)
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = SAMPLE_SIZE; // Scale it down bc it's too big
            // Canvas needs a mutable bitmap. Before Honeycomb inMutable is not available, so the
            // decoded map is copied into a mutable one.
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB) {
                opt.inMutable = true;
                mainMap = BitmapFactory.decodeResource(r, R.drawable.map_2000px, opt);
            }
            else {
                mainMap = BitmapFactory.decodeResource(r, R.drawable.map_2000px, opt);
                mainMap = convertToMutable(mainMap);
            }

            BitmapDrawable mainMapImage = new BitmapDrawable(mainMap);

            // Decoded with the same options, so the pin is also half size.
            BitmapDrawable visitedImage = new BitmapDrawable(BitmapFactory.decodeResource(r, R.drawable.pin, opt));
            pinWidth = visitedImage.getIntrinsicWidth();
            pinHeight = visitedImage.getIntrinsicHeight();
            Canvas c = new Canvas(mainMapImage.getBitmap());
            Paint p = new Paint();

            final List<Country> countryList = new ArrayList<Country>();
            if (json.has("items")) {
                JsonArray items = json.getAsJsonArray("items");
                for (JsonElement je : items) {
                    JsonObject jo = je.getAsJsonObject();
                    Country cntry = new Country(jo);
                    countryList.add(cntry);
                    if(cntry.hasUserVisited) {
                        // Integer division truncates, e.g. x = 801 gives 400. The pin's top-left
                        // corner goes at that point.
                        c.drawBitmap(visitedImage.getBitmap(), (float)(cntry.x/SAMPLE_SIZE), (float)(cntry.y/SAMPLE_SIZE), p);
                    }
                }
                width = visitedImage.getBitmap().getWidth();
                height = visitedImage.getBitmap().getHeight();
            }

            piv.setImageDrawable(mainMapImage);

            final PinchImageView mapView = piv;

            piv.setAnotherTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Maps the touch point into map bitmap pixels: subtract the translation, then
                    // divide by the zoom scale.
                    float x = WidgetBuilder.dpToPx((int) event.getX(), activity);
                    float y = WidgetBuilder.dpToPx((int) event.getY(), activity);

                    x = x - WidgetBuilder.dpToPx((int)mapView.getTranslateX(), activity);
                    y = y - WidgetBuilder.dpToPx((int)mapView.getTranslateY(), activity);
                    x = x / mapView.getScaleX();
                    y = y / mapView.getScaleY();

                    float xA = (pinWidth/2);
                    float yA = (pinHeight/2);

                    // loop through all countries to see if the touch is "inside" the marker area
                    // if so, send the request for that country
                    for (Country cntry : countryList) {

                        RectF rect = null;
                        if(cntry.hasUserVisited) {
                            rect = new RectF(cntry.x / SAMPLE_SIZE, cntry.y / SAMPLE_SIZE, cntry.x / SAMPLE_SIZE + width, cntry.y / SAMPLE_SIZE + height);
                        }
                        else {
                            // Unvisited countries get a fixed 42×41 box offset from their point.
                            // For x = 800 and y = 600 the box runs from left 418 and top 347 to
                            // right 460 and bottom 388.
                            float l = (cntry.x / SAMPLE_SIZE) + 18;
                            float t = (cntry.y / SAMPLE_SIZE) + 47;
                            float h = 41;
                            float w = 42;
                            rect = new RectF(l, t, l + w, t + h);
                        }

                        if (isInside(x, y, rect)) {
                            sendRequest(activity, cntry.country, cntry.image, cntry.id, cntry .name);
                            // If boxes overlap, the first match in list order wins.
                            break;
                        }

                    }

                    // The event is always consumed.
                    return true;
                }



            });


        } catch (OutOfMemoryError oom){
            // On OutOfMemoryError the message is shown and null is returned, so callers must
            // handle a null view.
            oom.printStackTrace();
            Toast.makeText(activity, oom.getMessage(), Toast.LENGTH_LONG).show();
            piv = null;
        }

        return piv;
    }

    private void sendRequest(BaseMeatActivity activity, String country, String countryImage, int countryID, String flavor) {

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append("/PromoFlavor.json?");
        sbUrl.append("country=").append(Uri.encode(country));
        sbUrl.append("&countryImage=").append(Uri.encode(countryImage));
        sbUrl.append("&countryID=").append(countryID);
        sbUrl.append("&flavor=").append(Uri.encode(flavor));
        activity.sendServerRequest(sbUrl.toString());
    }

    /**
     * Copies the pixels out to a memory-mapped file on external storage so the source can be
     * recycled before the mutable copy is allocated. This avoids holding both bitmaps at once. If
     * the file cannot be opened or mapped, a mutable copy of the input is returned.
     */
    private Bitmap convertToMutable(Bitmap imgIn) {
        File file = null;
        RandomAccessFile randomAccessFile = null;
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission
            // android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // The mapped size is the whole pixel buffer, e.g. 4000 row bytes × 500 rows =
            // 2,000,000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);

            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again.
            // Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer advanced the position, so rewind to read back from the first
            // pixel.
            map.position(0);

            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);

            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file.delete();
            }
        }

        if (!imgIn.isMutable()) {
            imgIn = imgIn.copy(imgIn.getConfig(), true);
        }

        return imgIn;
    }

    private boolean isInside(float x, float y, RectF rect) {
        boolean isInside = false;

        // Edges count as inside.
        if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
            isInside = true;
        }

        return isInside;
    }

    /**
     * Same fields as a list item, plus the point's position in full-size map pixels.
     */
    class Country {
        public int id;
        public String name;
        public String startDate;
        public String endDate;
        public String country;
        public boolean hasUserVisited;
        public String image;
        public boolean isFlavor;

        public int x;
        public int y;

       public  Country(JsonObject jo) {
           id = Integer.valueOf(jo.get("id").getAsString());
           name = jo.get("name").getAsString();
           startDate = jo.get("startDate").getAsString();
           endDate = jo.get("endDate").getAsString();
           country = jo.get("country").getAsString();
           hasUserVisited = Boolean.valueOf(jo.get("hasUserVisited").getAsString());
           image = jo.get("image").getAsString();
           isFlavor = Boolean.valueOf(jo.get("isFlavor").getAsString());
           // The offsets shift every position and are 0 here.
           x = jo.get("x").getAsInt() + X_OFFSET;
           y = jo.get("y").getAsInt() + Y_OFFSET;
       }
    }
}
