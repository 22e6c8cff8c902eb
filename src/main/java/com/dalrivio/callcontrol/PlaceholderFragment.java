/*
 * Shows an otherwise empty layout whose text view holds a title; the title is kept in the
 * arguments bundle so it comes back when the system recreates the fragment.
 */
package com.dalrivio.callcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaceholderFragment extends Fragment {
	public String title = null;
    /** The system recreates the fragment through this constructor; the title comes back from the arguments. */
    public PlaceholderFragment() {
    }

    /**
     * Stores the title both in the field and in the arguments.
     */
    public PlaceholderFragment(String title) {
      this.title = title;
      Bundle args = new Bundle();
      args.putString("title", title);
      setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.empty_fragment, container, false);
      // Arguments take priority over the field; a null title leaves the layout's text as it is.
      if (getArguments() != null)
        title = getArguments().getString("title");
      if (title != null) {
        TextView tV = (TextView) v.findViewById(R.id.textView);
        tV.setText(title);
      }
      return v;
    }
}
