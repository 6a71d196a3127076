/*
 * The Flavor Quest landing screen: a single full-screen image fetched from the first "HomePage"
 * entry of the CMS JSON at FlavorQuestFragment.CMS_URL. Tapping it asks the host activity to open
 * the passport. The host must be FlavorQuestHomeActivity, since the tap handler casts
 * getActivity() to it.
 */
package com.bravara.activity.fqcms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cysavio.meat.components.NetworkImageView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.R;

import org.nicktate.projectile.JsonElementListener;
import org.nicktate.projectile.Projectile;

public class FlavorQuestHomeFragment extends Fragment {

    ImageLoader mImageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flavorquest_landing, container, false);

        // The loader is stored in a field so the response callback, which runs after onCreateView
        // returns, can use it.
        mImageLoader = NetworkImageView.defaultImageLoader(getActivity());

        final NetworkImageView background = (NetworkImageView)view.findViewById(R.id.bg);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FlavorQuestHomeActivity host = (FlavorQuestHomeActivity)getActivity();
                // navigatePassport builds the passport from the host's current stamp values, so
                // each tap shows the latest count.
                host.navigatePassport();
            }
        });

        Projectile.draw(getActivity())
        .aim(FlavorQuestFragment.CMS_URL)
        .fire(new JsonElementListener() {

            @Override
            public void onResponse(JsonElement jsonElement) {
                // Only the first HomePage entry is read; an empty array or a missing key throws
                // inside the callback.
                JsonObject homepage = jsonElement.getAsJsonObject().get("Page").getAsJsonObject().get("yl-grid").getAsJsonObject().get("instances").getAsJsonObject().get("HomePage").getAsJsonArray().get(0).getAsJsonObject();
                background.setImageUrl(homepage.get("active-img").getAsJsonObject().get("path").getAsString(), mImageLoader);
            }

            @Override
            public void onError(VolleyError e) {
                // On failure the background stays empty but still takes taps, so the passport can
                // be opened.
                Log.d("BBLog", "Error fetching background.");
            }
        });


        return view;
    }

}
