/*
 * Callback that receives the strings describing a drawn hexagram.
 */
package org.renralio.meditation.yii_king_tao.interfaces;

public interface OnHexagramReadyListener {
    public void onHexagramReady(String hexas[]);
}
