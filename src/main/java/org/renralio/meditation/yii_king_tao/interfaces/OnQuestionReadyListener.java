/*
 * Callback that hands a question string to its implementer.
 */
package org.renralio.meditation.yii_king_tao.interfaces;

public interface OnQuestionReadyListener {
    public void onQuestionReady(String question);
}
