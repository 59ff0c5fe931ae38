/*
 * Callback that hands an Integer download result to its implementer.
 */
package org.renralio.meditation.yii_king_tao.interfaces;

public interface OnMp3DownloadReadyListener {
    public void onMp3DownloadReady(Integer downloadResult);
}
