/*
 * Inflates the question layout and, when the validate button is tapped, passes the EditText's
 * current text to the host activity. The activity is held as OnQuestionReadyListener only between
 * onAttach and onDetach.
 */
package org.renralio.meditation.yii_king_tao.ui.question;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.interfaces.OnQuestionReadyListener;

/**
 * Takes the question and hands it to the host activity.
 */
public class QuestionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    private OnQuestionReadyListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question, container, false);
        final EditText questionView = (EditText) v.findViewById(R.id.editTextQuestion);

        v.findViewById(R.id.buttonValidate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text exactly as typed, with no trimming or empty check.
                listener.onQuestionReady(questionView.getText().toString());
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnQuestionReadyListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name so that a host that doesn't implement the
            // interface fails at attach time, not at the first click.
            throw new ClassCastException(activity.toString() + " must implement OnQuestionReadyListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        listener = null;
    }
}
