package com.dalrivio.callcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the empty_fragment layout with an optional title.
 */
public class PlaceholderFragment extends Fragment {
	public String title = null;
    public PlaceholderFragment(String title) {
      this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.empty_fragment, container, false);
      // A null title leaves the layout's own text in place.
      if (title != null) {
        TextView tV = (TextView) v.findViewById(R.id.textView);
        tV.setText(title);
      }
      return v;
    }
}
