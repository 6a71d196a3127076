package com.bravara.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravara.R;
import com.bravara.widgets.FlavorQuestStampWidget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One page of four Flavor Quest stamps. The pager adapter sets the stamps before the view exists,
 * so they are kept by view id and applied when the view is created.
 */
public class FlavorQuestStampsFragment extends Fragment {

    /**
     * Per stamp view id: the unselected and selected drawables and 1 when selected, else 0.
     */
    protected Map<Integer, int[]> mStamps = new LinkedHashMap<Integer, int[]>();

    public void setStampAtId(int viewId, int offRes, int onRes, boolean selected) {
        mStamps.put(viewId, new int[] { offRes, onRes, selected ? 1 : 0 });

        if (getView() != null) {
            applyStamp(getView(), viewId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.flavorquest_stamps_fragment, container, false);
        for (int viewId : mStamps.keySet()) {
            applyStamp(v, viewId);
        }
        return v;
    }

    protected void applyStamp(View page, int viewId) {
        int[] stamp = mStamps.get(viewId);
        FlavorQuestStampWidget widget = (FlavorQuestStampWidget) page.findViewById(viewId);
        widget.setStampResources(stamp[0], stamp[1]);
        widget.setIsSelected(stamp[2] == 1);
    }
}
