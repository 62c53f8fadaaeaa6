package com.cyvotro.views;

import android.support.v4.app.Fragment;

/**
 * The placeholder third tab of TabActivity: an empty fragment, since selecting that tab returns
 * to the previous one.
 */
public class DummyFragment extends Fragment {
}
