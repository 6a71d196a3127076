package com.bravara.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.components.NetworkImageView;
import com.bravara.R;
import com.bravara.activity.BaseFragmentActivity;
import com.bravara.activity.MainActivity;

/**
 * One carousel slide: the image at a URL. A tap sends the analytics message and opens the link:
 * absolute web links in the browser, app paths as a page of MainActivity.
 */
public class ImageFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_LINK = "link";
    private static final String ARG_ANALYTICS = "analytics";

    public static ImageFragment newInstance(String path, String link) {
        ImageFragment frag = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_LINK, link);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Kept with the arguments, so a slide the pager restores still sends it.
     */
    public void setAnalyticsMessage(String message) {
        getArguments().putString(ARG_ANALYTICS, message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkImageView image = new NetworkImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageUrl(getArguments().getString(ARG_PATH), NetworkImageView.defaultImageLoader(getActivity()));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getArguments().getString(ARG_ANALYTICS);
                if (message != null) {
                    BBAnalytics.getInstance(getActivity().getApplication()).sendEvent(message);
                }
                openLink(getArguments().getString(ARG_LINK));
            }
        });
        return image;
    }

    /**
     * Same as the tab bar: a path becomes the "target" of MainActivity with the app menu json.
     * A slide without a link opens nothing.
     */
    protected void openLink(String link) {
        if (link == null || link.length() == 0) {
            return;
        }

        Intent intent;
        if (link.startsWith("http://") || link.startsWith("https://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("target", link);
            intent.putExtra("pageType", "FormPage");
            if (getActivity() instanceof BaseFragmentActivity) {
                intent.putExtra("com.cysavio.meat.APP_MENU_JSON", ((BaseFragmentActivity) getActivity()).json.toString());
            }
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }
}
