/*
 * Inflates the closing layout and nothing more; because its button is wired in XML,
 * MainActivity.restart must stay public and take a View.
 */
package org.renralio.meditation.yii_king_tao.ui.terminate;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.renralio.meditation.yii_king_tao.R;

/**
 * Last screen: its button calls MainActivity.restart through android:onClick.
 */
public class TerminateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terminate, container, false);
    }
}
