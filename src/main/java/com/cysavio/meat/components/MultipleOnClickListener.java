package com.cysavio.meat.components;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A click listener that runs several listeners in the order they were added, all with the same
 * view.
 */
public class MultipleOnClickListener implements View.OnClickListener {

    private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

    public void addOnClickListener(View.OnClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        for (View.OnClickListener listener : listeners) {
            listener.onClick(v);
        }
    }
}
