package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

/** A step of a server-driven checkout; the host shows its title. */
public abstract class CheckoutFragment extends Fragment {
    public abstract String getTitle();
}
