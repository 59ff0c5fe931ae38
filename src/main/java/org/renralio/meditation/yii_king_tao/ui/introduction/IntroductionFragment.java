/*
 * Inflates the introduction layout and holds no state or listeners of its own.
 */
package org.renralio.meditation.yii_king_tao.ui.introduction;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.renralio.meditation.yii_king_tao.R;

/**
 * First screen: a short introduction to the consultation.
 */
public class IntroductionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false: the fragment manager adds the returned view itself, and attaching it here would
        // add it twice.
        return inflater.inflate(R.layout.fragment_introduction, container, false);
    }
}
