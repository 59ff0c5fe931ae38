/*
 * Test helpers that build a MainActivity under Robolectric and act on it as a user would. Every
 * action clicks and then drains the main looper, so the fragment transaction it triggers has run
 * before the caller looks at the screen. current reads whatever fragment sits in
 * frameLayoutContainer, and view, argument and hexaKey all go through it. cast chains the steps
 * from the introduction to a finished cast, restarting until the predicate accepts the six values.
 */
package org.renralio.meditation.yii_king_tao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.robolectric.Robolectric;

/** Drives MainActivity as a user does: the toolbar arrows, the question, the coin taps. */
public final class Screens {

    public static MainActivity start() {
        // setup runs create, start, resume and visible, so the first fragment is in place when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        // Runs every task already posted to the main looper, including pending fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment current(MainActivity activity) {
        // Idles first because fragment replacements commit asynchronously; without it, the
        // previous screen would be found.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
    }

    public static View view(MainActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    public static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    public static void next(MainActivity activity) {
        // The arrows belong to the activity's toolbar, not to the fragment, so they are looked up
        // on the activity.
        activity.findViewById(R.id.imageViewNext).performClick();
        idle();
    }

    public static void previous(MainActivity activity) {
        activity.findViewById(R.id.imageViewPrev).performClick();
        idle();
    }

    public static void ask(MainActivity activity, String question) {
        ((EditText) view(activity, R.id.editTextQuestion)).setText(question);
        click(activity, R.id.buttonValidate);
    }

    public static String argument(MainActivity activity, String key) {
        return current(activity).getArguments().getString(key);
    }

    /** From the introduction, asks and casts until the cast values are wanted; ends on the cast screen. */
    public static String cast(MainActivity activity, Predicate<String> wanted) {
        next(activity);
        // The 300 attempts bound the loop, so a predicate that is never met ends in an
        // AssertionError instead of a hang.
        for (int attempt = 0; attempt < 300; attempt++) {
            ask(activity, "Where am I going?");
            // One tap per line; after the sixth, the current fragment's arguments carry the full
            // cast read on the next line.
            for (int tap = 0; tap < 6; tap++)
                click(activity, R.id.imageViewClick);
            String values = argument(activity, MainActivity.HEXAVALUES);
            if (wanted.test(values))
                return values;
            // restart with a null view goes back to the question screen, so the next attempt
            // starts at ask without another next.
            activity.restart(null);
        }
        throw new AssertionError("no wanted cast");
    }

    /** Casts any hexagram and opens its screen. */
    public static MainActivity hexagramScreen() {
        MainActivity activity = start();
        cast(activity, values -> true);
        next(activity);
        return activity;
    }

    /** The hexagram number that the hexagram screen holds for playMeditation. */
    public static int hexaKey(MainActivity activity) {
        // The hexaKey TextView holds the bare hexagram number; parseInt throws if it holds
        // anything else.
        return Integer.parseInt(((TextView) view(activity, R.id.hexaKey)).getText().toString());
    }

    public static boolean changing(String values) {
        // A 6 or a 9 is the only kind of value that makes the changed hexagram differ from the
        // cast one.
        return values.contains("6") || values.contains("9");
    }

    /** The traits_img drawable for a cast value from 6 to 9. */
    public static int lineImage(MainActivity activity, int value) {
        TypedArray images = activity.getResources().obtainTypedArray(R.array.traits_img);
        // Values 6 to 9 map to indices 0 to 3; for example, a 9 reads index 3, and a missing entry
        // gives 0.
        return images.getResourceId(value - 6, 0);
    }

    public static int imageOf(View imageView) {
        // Reads the resource id the drawable was created from, so the tests compare ids rather
        // than bitmaps.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * Line image views in order: index i matches character i of the cast values.
     */
    public static final int[] TRAITS = {R.id.imageViewTrait0, R.id.imageViewTrait1, R.id.imageViewTrait2,
            R.id.imageViewTrait3, R.id.imageViewTrait4, R.id.imageViewTrait5};
}
