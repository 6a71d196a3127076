/*
 * A fragment that shows one flavor's detail image from a URL passed in its arguments. It puts the
 * CMS background from the first "FlavorPages" entry behind that image. newInstance must be used so
 * that the URL argument exists; onCreateView loads the detail image at once and loads the
 * background when the CMS request returns.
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

public class FlavorQuestFlavorDetailFragment extends Fragment {

    protected static final String DETAIL_URL = "DETAIL_URL";

    ImageLoader mImageLoader;

    public static FlavorQuestFlavorDetailFragment newInstance(String detailUrl) {
        FlavorQuestFlavorDetailFragment frag = new FlavorQuestFlavorDetailFragment();
        Bundle state = new Bundle();
        // The URL is stored as a Serializable and read back with getString; this works because a
        // String value comes back under the same key.
        state.putSerializable(DETAIL_URL, detailUrl);
        frag.setArguments(state);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flavorquest_detail, container, false);

        // The loader is kept in a field so the asynchronous response below can reuse it.
        mImageLoader = NetworkImageView.defaultImageLoader(getActivity());

        // Declared final so the anonymous listener can set the background once the CMS JSON
        // arrives.
        final NetworkImageView background = (NetworkImageView)view.findViewById(R.id.bg);
        NetworkImageView details = (NetworkImageView)view.findViewById(R.id.details);
        details.setImageUrl(getArguments().getString(DETAIL_URL), mImageLoader);

        Projectile.draw(getActivity())
            .aim(FlavorQuestFragment.CMS_URL)
            .fire(new JsonElementListener() {

            @Override
            public void onResponse(JsonElement jsonElement) {
                    // Only the first FlavorPages entry is used, so every detail page gets the same
                    // background whatever URL it was opened with.
                    JsonObject homepage = jsonElement.getAsJsonObject().get("Page").getAsJsonObject().get("yl-grid").getAsJsonObject().get("instances").getAsJsonObject().get("FlavorPages").getAsJsonArray().get(0).getAsJsonObject();
                    background.setImageUrl(homepage.get("active-img").getAsJsonObject().get("path").getAsString(), mImageLoader);
                }

                @Override
                public void onError(VolleyError e) {
                    // On failure the background is left without an image; the detail image already
                    // requested is unaffected.
                    Log.d("BBLog", "Error fetching background.");
                }
            });


        return view;
    }

}
