package com.cysavio.meat.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cysavio.meat.R;
import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A network image view that loads its image from a url or from image json.
 */
public class BBImageView extends NetworkImageView {
  //Configurable max number of active downloads
  private static final int MAX_LOAD_THREADS = 4;

  private static final int BITMAP_READY = 0;
  private static final int BITMAP_FAIL = 1;

  /**
   * This pool is static, so at most 4 downloads run at once across all instances together.
   */
  private static ExecutorService threadPool = Executors.newFixedThreadPool(MAX_LOAD_THREADS);

  /**
   * The queue and loader are shared by every instance. They are created lazily on the first setUrl
   * call, using that first view's context.
   */
  private static RequestQueue mRequestQueue;
  private static ImageLoader mImageLoader;
  private Future downloadFuture;
  //Add a way to cancel a request
  public volatile String lastRequest = null;
  public volatile boolean requestCanceled = false;
  //Options
  public Options mOptions;
  private Context ctx;

  public BBImageView( Context context ) {
    super( context );
    this.ctx = context;
    this.mOptions = new Options( context );
  }

  public BBImageView( Context context, AttributeSet attrs ) {
    super( context, attrs );
    this.ctx = context;
    this.mOptions = new Options( context );
  }

  public BBImageView( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    this.ctx = context;
    this.mOptions = new Options( context );
  }

  public void setUrl( String url ) {
    setUrl( url, null );
  }

  /**
   * A relative URL gets the base URL prefixed with no separator added, so "img/a.png" becomes base
   * + "img/a.png". A null URL is passed to setImageUrl unchanged. The listener, if given, is called
   * once the image is loaded and shown, also when the view is not laid out.
   */
  public void setUrl( String url, final OnCompleteListener listener ) {
    if ( url != null ) {
      //ensure full image path
      if ( !url.startsWith( "http" ) && !url.startsWith( "https" ) ) {
        url = mOptions.APP_BASE_URL + url;
      }
    }

    if( mRequestQueue == null) {
      mRequestQueue = Volley.newRequestQueue(ctx);
    }

    if( mImageLoader == null) {
      mImageLoader = NetworkImageView.defaultImageLoader( ctx );
    }
    setImageUrl( url, mImageLoader );
    if( listener != null ) {
      mImageLoader.get( url, new ImageLoader.ImageListener() {
        @Override
        public void onResponse( ImageLoader.ImageContainer response, boolean isImmediate ) {
          if( response.getBitmap() != null ) {
            setImageBitmap( response.getBitmap() );
            listener.onComplete();
          }
        }

        @Override
        public void onErrorResponse( VolleyError error ) {
        }
      } );
    }
  }

  public void setUrl( JsonElement json ) {
    setUrl( json, null );
  }

  /**
   * Keys are checked in order: image, imageSource, icon, iconImageSource. The first key present
   * wins, and its value must be a JSON array. A primitive, or an object with none of these keys,
   * sets nothing.
   */
  public void setUrl( JsonElement json, final OnCompleteListener listener ) {
    String url = null;

    if( json.isJsonArray() ) {
      url = processImageURL( json.getAsJsonArray() );

    } else if( json.isJsonObject() ) {

      // the image url can be found in several other objects.  Search them all. (Sorry)
      JsonObject jo = json.getAsJsonObject();

      if( jo.has( "image" ) ) {
        url = processImageURL( jo.getAsJsonArray( "image" ) );

      } else if( jo.has( "imageSource" ) ) {
        url = processImageURL( jo.getAsJsonArray( "imageSource" ) );

      } else if( jo.has( "icon" ) ) {
        url = processImageURL( jo.getAsJsonArray( "icon" ) );

      } else if( jo.has( "iconImageSource" ) ) {
        url = processImageURL( jo.getAsJsonArray( "iconImageSource" ) );
      }
    }

    if( url != null ) {
      setUrl( url, listener );
    }
  }

  /**
   * requestCanceled is set only when a download was still pending. Otherwise this does nothing.
   */
  public void cancelRequest() {
    if( downloadFuture != null && !downloadFuture.isDone() ) {
      downloadFuture.cancel( true );
      requestCanceled = true;
    }
  }

  public static void cancelAll() {
  }

  /**
   * A two-element array uses index 1. Any other non-empty size uses index 0. Each chosen element
   * must be an object with a string "src".
   */
  public String processImageURL( JsonArray json_array ) {

    // due to inconsistency in the structure of the image objects in the endpoint,
    // we have to use logic to determine the appropriate src from an array of images with
    // different schemes.

    //src can be at index 1 or 0 depending on how many we are given
    String src = null;
    String image_src;
    if( json_array.size() == 2 ) {
      src = json_array.get( 1 )
          .getAsJsonObject()
          .get( "src" )
          .getAsString();
    } else if( json_array.size() > 0 ) {
      src = json_array.get( 0 )
          .getAsJsonObject()
          .get( "src" )
          .getAsString();
    } else {
      BBLog.e( "Requested image build but no 'src' found!" );
      return null;
    }

    //Again, ensure full image path
    if( src != null && ( src.startsWith( "http" ) || src.startsWith( "https" ) ) ) {
      image_src = src;
    } else {
      image_src = mOptions.APP_BASE_URL + src;
    }

    return image_src;
  }

  public interface OnCompleteListener {
    void onComplete();
  }

  /**
   * Dispatches on msg.what. BITMAP_READY expects a Bitmap in msg.obj.
   */
  private static class OnCompleteHandler extends Handler {
    @Override
    public void handleMessage( Message msg ) {
      switch( msg.what ) {
        case BITMAP_READY:
          onComplete( (Bitmap) msg.obj );
          break;
        case BITMAP_FAIL:
          Log.d( "DOWNLOAD FAIL", "message type not known" );
          break;
        default:
          Log.w( "WARNING", "message type not known" );
          break;
      }
    }

    /**
     * No-op hook for subclasses to override.
     */
    public void onComplete( Bitmap bitmap ) {
    }
  }


  /**
   * Sets options for the BBImageView.
   */
  public class Options {
    public Integer resizeServerWidth = null;
    public Integer resizeServerHeight = null;
    public Integer downSampleWidth = null;
    public Integer downSampleHeight = null;
    private final String APP_BASE_URL;
    public int httpTimeout;
    public int socketTimeout;
    public boolean useDownSampling;
    public boolean useResizeServer;
    public boolean useResizeServerCache;
    public boolean useResizeServerDev;
    public boolean resizeServerConstrainHeight;

    public Options( Context ctx ) {
      APP_BASE_URL = ctx.getString( R.string.bbmeat_app_base_url );
      // Timeouts are in milliseconds: 15 s for HTTP and 5 s for the socket.
      httpTimeout = 15000;
      socketTimeout = 5000;
      useDownSampling = ctx.getResources()
          .getBoolean( R.bool.bbmeat_use_downsampling );
      useResizeServer = ctx.getResources()
          .getBoolean( R.bool.bbmeat_use_resize_server );
      useResizeServerCache = ctx.getResources()
          .getBoolean( R.bool.bbmeat_image_resize_server_cache );
      // The resize-server dev mode follows the debug flag.
      useResizeServerDev = ctx.getResources()
          .getBoolean( R.bool.bbmeat_debug );
      resizeServerConstrainHeight = true; //todo: add to option xml
    }
  } //end options definitions
}
