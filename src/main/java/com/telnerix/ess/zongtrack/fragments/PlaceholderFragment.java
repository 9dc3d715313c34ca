package com.telnerix.ess.zongtrack.fragments;

import androidx.fragment.app.Fragment;

/**
 * An empty fragment. ActivityHomeStart only constructs it.
 */
public class PlaceholderFragment extends Fragment {
}
