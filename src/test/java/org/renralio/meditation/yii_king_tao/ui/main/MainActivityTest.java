/*
 * Walks MainActivity through its screens: introduction, question, coin-tap cast, hexagram, an
 * optional perspective screen, and the closing screen. After each step it checks which fragment
 * sits in the container, the toasts that refuse moving forward too early, and the arguments that
 * carry the question and the cast between screens. It also checks that this state survives
 * recreation and is cleared by restart.
 */
package org.renralio.meditation.yii_king_tao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renralio.meditation.yii_king_tao.Screens.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.click.ClickFragment;
import org.renralio.meditation.yii_king_tao.ui.hexagramme.HexagramFragment;
import org.renralio.meditation.yii_king_tao.ui.introduction.IntroductionFragment;
import org.renralio.meditation.yii_king_tao.ui.question.QuestionFragment;
import org.renralio.meditation.yii_king_tao.ui.terminate.TerminateFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheIntroductionAndQuits() {
        MainActivity activity = start();
        assertTrue(current(activity) instanceof IntroductionFragment);
        // No previous arrow on the first screen.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewPrev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewNext).getVisibility());
        // The quit button finishes the activity, and back on the introduction does the same.
        activity.findViewById(R.id.buttonQuit).performClick();
        assertTrue(activity.isFinishing());

        // A second activity is used because the first is already finishing.
        MainActivity other = start();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void asksTheQuestion() {
        MainActivity activity = start();
        next(activity);
        assertTrue(current(activity) instanceof QuestionFragment);
        ask(activity, "Should I move?");
        assertTrue(current(activity) instanceof ClickFragment);
        assertEquals("Should I move?", ((TextView) view(activity, R.id.textViewQuestion)).getText().toString());
    }

    @Test
    public void castsSixLinesThenKeepsThem() {
        MainActivity activity = start();
        next(activity);
        ask(activity, "Should I move?");
        // Seven taps: the seventh comes after six lines are cast and must leave the values at six
        // digits.
        for (int tap = 0; tap < 7; tap++)
            click(activity, R.id.imageViewClick);

        String values = argument(activity, MainActivity.HEXAVALUES);
        assertTrue(values, values.matches("[6-9]{6}"));
        String hexa = "", mutant = "";
        for (char c : values.toCharArray()) {
            // The cast hexagram has a 1 for 7 and 9, the changed one a 1 for 7 and 6; for example,
            // 967878 gives 101010 and 011010.
            hexa += (c == '7' || c == '9') ? "1" : "0";
            mutant += (c == '7' || c == '6') ? "1" : "0";
        }
        assertEquals(hexa, argument(activity, MainActivity.HEXABINARY));
        assertEquals(mutant, argument(activity, MainActivity.MUTANTSTRING));
        for (int coin : new int[]{R.id.imageViewCoin0, R.id.imageViewCoin1, R.id.imageViewCoin2}) {
            int face = imageOf(view(activity, coin));
            // Each coin ends on one of its two faces.
            assertTrue(face == R.drawable.piecepile || face == R.drawable.pieceface);
        }

        // Going back and forward rebuilds the cast screen from its arguments, and the lines must
        // come back the same.
        previous(activity);
        next(activity);
        for (int i = 0; i < 6; i++) {
            View line = view(activity, TRAITS[i]);
            assertEquals(View.VISIBLE, line.getVisibility());
            assertEquals(lineImage(activity, values.charAt(i) - '0'), imageOf(line));
        }
    }

    @Test
    public void navigatesWithToastsAndSkipsTheStillPerspective() {
        MainActivity activity = start();
        next(activity);
        // next with no question asked stays on the question screen and toasts.
        next(activity);
        assertEquals(activity.getString(R.string.question_fragment_toast_valid_question), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof QuestionFragment);

        ask(activity, "Should I move?");
        // next before any cast stays on the click screen and toasts.
        next(activity);
        assertEquals(activity.getString(R.string.click_fragment_toast_valid_click), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof ClickFragment);

        // This returns to the question screen, where cast's first next only toasts, so the cast
        // still begins with ask.
        activity.restart(null);
        idle();
        // Only a cast with no 6 or 9, so the hexagram screen leads straight to the closing screen.
        String values = cast(activity, v -> !changing(v));
        next(activity);
        assertTrue(current(activity) instanceof HexagramFragment);
        next(activity);
        assertTrue(current(activity) instanceof TerminateFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewNext).getVisibility());
        // Back from the closing screen returns to the hexagram screen, whose arguments record
        // FRG_HEXA.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof HexagramFragment);
        assertEquals(MainActivity.FRG_HEXA, current(activity).getArguments().getInt(MainActivity.CURRENT_FRAGMENT));
        previous(activity);
        // The previous arrow returns to the cast screen with the same values.
        assertEquals(values, argument(activity, MainActivity.HEXAVALUES));
        assertTrue(current(activity) instanceof ClickFragment);
    }

    @Test
    public void keepsItsScreenWhenRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        next(controller.get());
        ask(controller.get(), "Should I move?");
        // recreate destroys and rebuilds the activity; the click screen and the question must
        // survive it.
        MainActivity activity = controller.recreate().get();
        assertTrue(current(activity) instanceof ClickFragment);
        for (int tap = 0; tap < 6; tap++)
            click(activity, R.id.imageViewClick);
        next(activity);
        assertTrue(current(activity) instanceof HexagramFragment);
        assertEquals("Should I move?", argument(activity, MainActivity.QUESTION));
    }

    @Test
    public void beginsAgainWithAnEmptyBundle() {
        MainActivity activity = start();
        cast(activity, v -> !changing(v));
        next(activity);
        next(activity);
        // restart from the closing screen.
        click(activity, R.id.buttonRestart);
        assertTrue(current(activity) instanceof QuestionFragment);
        // The question screen gets no arguments, so nothing of the last cast is carried over.
        assertNull(current(activity).getArguments());

        next(activity);
        // With the field not yet validated, next still stays on the question screen.
        assertTrue(current(activity) instanceof QuestionFragment);
        ask(activity, "And now?");
        // The new cast screen starts with no values and with its first line hidden.
        assertNull(argument(activity, MainActivity.HEXAVALUES));
        assertEquals(View.INVISIBLE, view(activity, R.id.imageViewTrait0).getVisibility());
    }
}
