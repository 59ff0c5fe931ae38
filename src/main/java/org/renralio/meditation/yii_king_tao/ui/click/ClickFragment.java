/*
 * A coin-toss screen that builds six lines, one per tap on the coin button. Each tap tosses three
 * coins worth 2 or 3, shows the line image for their sum (6 to 9), and records that sum in
 * traitsArray. currentTrait counts the lines drawn so far. When it reaches six, the host activity
 * receives three derived strings through OnHexagramReadyListener. When the fragment is recreated,
 * a six-digit HEXAVALUES argument redraws all lines and blocks further tosses. The info button
 * copies a bundled PDF to external app storage and asks the system to open it.
 */
package org.renralio.meditation.yii_king_tao.ui.click;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.interfaces.OnHexagramReadyListener;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;

public class ClickFragment extends Fragment {

    private String TAG = "ClickFragment";
    ImageView[] traitViews = new ImageView[6];
    ImageView[] coinViews = new ImageView[3];

    /**
     * One sum per line, each 6 to 9, in draw order from index 0.
     */
    private int[] traitsArray = new int[6];
    /**
     * Index of the next line to draw; 6 means all lines are placed and further taps are ignored.
     */
    private int currentTrait = 0;

    /**
     * Set to the host activity in onAttach and cleared in onDetach.
     */
    private OnHexagramReadyListener listener;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_click, container, false);

        // Must run before reloadHexagram, which writes into the views this fills.
        loadTraitViews(v);

        reloadHexagram();

        // activate what the information button can do
        ImageButton buttonInfo = (ImageButton) v.findViewById(R.id.buttonInfo);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPDF();
            }
        });

        // Missing arguments or a missing view only log, leaving the question text as the layout
        // defines it.
        try {
            String question = getArguments().getString(MainActivity.QUESTION);
            TextView questionView = (TextView) v.findViewById(R.id.textViewQuestion);
            questionView.setText(question);
        } catch (Exception e) {
            Log.d(TAG, "Impossible de retrouver la question");
        }

        // react to a click on the image coin button
        ImageButton coinButton = (ImageButton) v.findViewById(R.id.imageViewClick);
        coinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawNextTrait();
            }
        });
        return v;
    }


    private void loadTraitViews(View v) {
        // reference the trait views
        traitViews[0] = (ImageView) v.findViewById(R.id.imageViewTrait0);
        traitViews[1] = (ImageView) v.findViewById(R.id.imageViewTrait1);
        traitViews[2] = (ImageView) v.findViewById(R.id.imageViewTrait2);
        traitViews[3] = (ImageView) v.findViewById(R.id.imageViewTrait3);
        traitViews[4] = (ImageView) v.findViewById(R.id.imageViewTrait4);
        traitViews[5] = (ImageView) v.findViewById(R.id.imageViewTrait5);

        // reference the coin views
        coinViews[0] = (ImageView) v.findViewById(R.id.imageViewCoin0);
        coinViews[1] = (ImageView) v.findViewById(R.id.imageViewCoin1);
        coinViews[2] = (ImageView) v.findViewById(R.id.imageViewCoin2);
    }


    /**
     * Each character of values must be a digit 6 to 9; subtracting 6 gives the index into
     * traits_img, so '8' picks image 2. Only the views and currentTrait are restored, not
     * traitsArray. A string shorter than six characters throws partway: earlier views stay shown
     * and currentTrait stays 0.
     */
    private void reloadHexagram() {
        try {
            String values = getArguments().getString(MainActivity.HEXAVALUES);
            if (values != null && !values.isEmpty()) {
                TypedArray images = getResources().obtainTypedArray(R.array.traits_img);
                for (int i = 0; i < 6; i++) {
                    traitViews[i].setImageResource
                            (images.getResourceId(Character.getNumericValue(values.charAt(i)) - 6, 0));
                    traitViews[i].setVisibility(View.VISIBLE);
                }
                images.recycle();
                // Marks the set as complete, so drawNextTrait refuses more tosses.
                currentTrait = 6;
            }
        } catch (Exception e) {
            Log.d(TAG, "Rien a reafficher, premiere entree dans le tirate");
        }
    }

    /**
     * Tosses one line, shows it at the next free position and advances currentTrait.
     */
    private void drawNextTrait() {

        if (currentTrait < 6) {
            // get resourceId of the trait image
            TypedArray images = getResources().obtainTypedArray(R.array.traits_img);

            // make trait visible
            traitViews[currentTrait].setVisibility(View.VISIBLE);

            // get a new trait value
            traitsArray[currentTrait] = randomOneTrait();

            // place trait image
            traitViews[currentTrait].setImageResource(images.getResourceId(traitsArray[currentTrait] - 6, 0));

            currentTrait++;

            // recycle the typed array
            images.recycle();

            // True only on the sixth draw, since later calls take the else branch, so the listener
            // is notified once per set.
            if (currentTrait == 6)
                listener.onHexagramReady(hexagramToHexaString());

        } else {
            Log.d(TAG, "Les 6 traits ont ete tires.");
        }
    }


    /**
     * Each coin is 2 or 3 with equal chance, so the sum is 6 (three 2s) to 9 (three 3s). For
     * example, 2, 3, 3 gives 8. The coin images are updated as a side effect.
     */
    private int randomOneTrait() {

        int[] nums = new int[3];

        Random randomGenerator = new Random();

        // determine if it is a fixed line or a yysplit line
        for (int i = 0; i < 3; i++)
            // 2 = heads / 3 = tails
            nums[i] = randomGenerator.nextInt(2) + 2;

        Log.d(TAG, "Somme : " + (nums[0] + nums[1] + nums[2]) +
                    " - nombres :" + nums[0] + " " + nums[1] + " " + nums[2]);

        drawCoins(nums);

        return nums[0] + nums[1] + nums[2];
    }

    /**
     * Returns {hexa, mutant, values}. A line counts as 1 when its sum is odd (7 or 9). For mutant,
     * 6 and 9 are swapped first. For example, sums 6,7,8,9,7,8 give hexa "010110", values "678978"
     * and mutant "110010". The swap is written back into traitsArray.
     */
    private String[] hexagramToHexaString () {

        String hexa = "", mutant = "", values = "";

        for (int i = 0; i < 6; i++) {
            hexa += (traitsArray[i] == 7 || traitsArray[i] == 9 ? "1" : "0");
            values += Integer.toString(traitsArray[i]);

            if (traitsArray[i] == 6)
                traitsArray[i] = 9;
            else if (traitsArray[i] == 9)
                traitsArray[i] = 6;

            mutant += (traitsArray[i] == 7 || traitsArray[i] == 9  ? "1" : "0");
        }

        String[] ret = {hexa, mutant, values};

        Log.d(TAG, "Hexa : " + hexa + "mutant : " + mutant + "values : " + values);

        return ret;
    }


    /**
     * A coin value of 3 shows piecepile and 2 shows pieceface.
     */
    private void drawCoins(int[] nums) {

        // place coin image
        for (int i = 0; i < 3; i++)
            coinViews[i].setImageResource(nums[i] == 3 ? R.drawable.piecepile : R.drawable.pieceface);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        listener = null;
        try {
            // A host that is not MainActivity throws ClassCastException here, so this fragment
            // only works inside MainActivity.
            listener = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * When a flip animation ends, shows the opposite coin face and plays flip_left_in_and_out once
     * more on the same view. The second animation has no listener, so it does not chain further.
     */
    private class CoinFlipAnimatorListener implements Animator.AnimatorListener {

        ImageView imageView;
        int resourcesId;

        public CoinFlipAnimatorListener(ImageView iv, int resId) {
            imageView = iv;
            resourcesId = resId;
        }

        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            if (resourcesId == R.drawable.piecepile) {
                imageView.setImageResource(R.drawable.pieceface);
                AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater
                        .loadAnimator(mActivity, R.animator.flip_left_in_and_out);
                animatorSet.setTarget(imageView);
                animatorSet.start();
            } else if (resourcesId == R.drawable.pieceface) {
                imageView.setImageResource(R.drawable.piecepile);
                AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater
                        .loadAnimator(mActivity, R.animator.flip_left_in_and_out);
                animatorSet.setTarget(imageView);
                animatorSet.start();
            }
        }
    }

    /**
     * Copies the raw PDF to history.pdf in external app files on every call, overwriting the
     * earlier copy. A failed copy is only logged, and the open attempt still runs. Above
     * ICE_CREAM_SANDWICH_MR1 it first tries a direct view intent and falls back to a chooser if
     * that throws. Older versions always show the chooser.
     */
    private void openPDF() {
        File file = null;
        String pdfPath = "history.pdf";
        try {
            InputStream in = getResources().openRawResource(R.raw.pdf_history);
            FileOutputStream out = new FileOutputStream(new File(mActivity.getExternalFilesDir(null), pdfPath));
            copyFile(in, out);
            in.close();
            out.close();

        } catch (Exception e) {
            Log.d(TAG, "impossible de creer le fichier.");
            e.printStackTrace();
        }
        try {
            // The path is rebuilt here so the view step does not depend on the copy having
            // succeeded.
            file = new File(mActivity.getExternalFilesDir(null), pdfPath);
            Uri path = Uri.fromFile(file);
            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.setDataAndType(path, "application/pdf");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    startActivity(objIntent);
                } catch (Exception ae) {
                    ae.printStackTrace();
                    objIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Intent chooser = Intent.createChooser(objIntent, "Open With");
                    startActivity(chooser);
                }
            } else {
                objIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Intent chooser = Intent.createChooser(objIntent, "Open With");
                startActivity(chooser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



    }
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller must close both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
