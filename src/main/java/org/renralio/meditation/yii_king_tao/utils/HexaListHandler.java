/*
 * Finds one hexagram's description by reading the French or English raw JSON array, picked by
 * Constant.LANG, and returning the first entry whose "hex" string equals the value asked for. Any
 * failure, including a missing context from the no-argument constructor or an unset LANG, is
 * caught, logged and gives null, as does no match. Each call rereads and reparses the whole
 * resource.
 */
package org.renralio.meditation.yii_king_tao.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.renralio.meditation.yii_king_tao.R;

public class HexaListHandler {

    private String TAG = HexaListHandler.class.getSimpleName();
    private Context context;

    public HexaListHandler() {
    }

    public HexaListHandler(Context context) {
        this.context = context;
    }


    public JSONObject getHexaDescription(String hexaValue) {

        try {

            InputStream inputStream;

            if(Constant.LANG.equals(Constant.LANG_FR)) {
                inputStream = context.getResources().openRawResource(R.raw.table);
            } else {
                inputStream = context.getResources().openRawResource(R.raw.table_en);
            }

            BufferedReader in = null;
            try {

                in = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder buf = new StringBuilder();
                String line = null;

                // Lines are joined without separators, so the JSON must not rely on line breaks
                // inside strings.
                while ((line = in.readLine()) != null) {
                    buf.append(line);
                }

                JSONArray jsonArray = new JSONArray(buf.toString());

                for (int occurrence = 0; occurrence < jsonArray.length(); occurrence++) {

                    JSONObject hexaDescription = jsonArray.getJSONObject(occurrence);

                    // The first match wins, so later entries with the same hex are never returned.
                    if(checkIfRelevantHexa(hexaDescription, hexaValue))
                        return hexaDescription;
                }

                return null;

            } catch (Exception e) {
                Log.d(TAG, "ERREUR0");
                e.printStackTrace();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "ERREUR1");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An entry without a "hex" key throws, is logged and counts as no match, so the scan goes on.
     */
    private boolean checkIfRelevantHexa(JSONObject hexa, String hexaValue) {

        try {
            if(hexa.getString("hex").equals(hexaValue)) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Pas de hex dans l'object json");
        }

        return false;
    }
}
