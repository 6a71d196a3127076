/*
 * The Flavor Quest passport screen: a grid of stamps built by StampAdapter from a stamp count and
 * two reward flags. Those values come in as fragment arguments. Tapping a cell whose view carries
 * a tag asks the host activity to open the detail page, with that tag as the detail URL. CMS_URL
 * is the single CMS document address that the menu, landing and detail views all fetch.
 */
package com.bravara.activity.fqcms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bravara.R;

public class FlavorQuestFragment extends Fragment {

    public static final String CMS_URL = "https://cdn.example/prod/client175/property16/4.json";

    /**
     * These keys name only this fragment's argument bundle; newInstance writes them and
     * onCreateView reads them back.
     */
    protected static final String STAMP_COUNT = "com.bravara.FlavorQuestFragment.STAMP_COUNT";
    protected static final String FIVE_REWARD = "com.bravara.FlavorQuestFragment.FIVE_REWARD";
    protected static final String TEN_REWARD = "com.bravara.FlavorQuestFragment.TEN_REWARD";

    GridView vGridView;

    /**
     * The values are copied into arguments, so the grid shows the stamp state at creation time; a
     * later change needs a new instance.
     */
    public static FlavorQuestFragment newInstance(int count, boolean fiveReward, boolean tenReward) {
        FlavorQuestFragment frag = new FlavorQuestFragment();

        Bundle state = new Bundle();
        state.putInt(STAMP_COUNT, count);
        state.putBoolean(FIVE_REWARD, fiveReward);
        state.putBoolean(TEN_REWARD, tenReward);
        frag.setArguments(state);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_flavorquest, container, false);

        vGridView = (GridView)mainView.findViewById(R.id.grid);

        int fqVisits = getArguments().getInt(STAMP_COUNT);
        boolean fiveReward = getArguments().getBoolean(FIVE_REWARD);
        boolean tenReward = getArguments().getBoolean(TEN_REWARD);
        vGridView.setAdapter(new StampAdapter(getActivity(), fqVisits, fiveReward, tenReward));

        vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                    long arg3) {
                // Cells without a tag are ignored; a tagged cell's tag is cast to String, so
                // anything else set as a tag would throw here.
                if (view.getTag() != null) {
                    FlavorQuestHomeActivity host = (FlavorQuestHomeActivity)getActivity();
                    host.navigateDetail((String) view.getTag());
                }
            }
        });

        return mainView;
    }

}
