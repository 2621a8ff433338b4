// Stand-in for AppIntro 6 (com.github.appintro), which no registry here serves: only the members this app calls.
package com.github.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AppIntroCustomLayoutFragment extends Fragment {

    public static AppIntroCustomLayoutFragment newInstance(int layoutResId) {
        AppIntroCustomLayoutFragment fragment = new AppIntroCustomLayoutFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt("layout"), container, false);
    }
}
