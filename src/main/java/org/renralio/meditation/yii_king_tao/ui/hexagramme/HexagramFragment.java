/*
 * Shows one cast hexagram from the arguments the hosting activity passes: its six line images, the
 * asker's question, and an HTML text of key, title and description loaded into a WebView. The
 * CURRENT_FRAGMENT argument picks one of two modes. In the cast mode (HEXABINARY), the lines are
 * drawn from the per-line HEXAVALUES digits. In the derived mode (MUTANTSTRING), they are drawn
 * from the hexagram string itself, and the text starts with the starting hexagram's line texts for
 * the lines whose value is a multiple of 3. The JSON text comes from
 * HexaListHandler.getHexaDescription, and its key ends up in the hexaKey view, which
 * MainActivity.playMeditation later parses.
 */
package org.renralio.meditation.yii_king_tao.ui.hexagramme;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.renralio.meditation.yii_king_tao.utils.HexaListHandler;

public class HexagramFragment extends Fragment {

    private String TAG = HexagramFragment.class.getSimpleName();
    private View v;
    private static boolean FRG_TYPE_HEXA = true;
    private static boolean FRG_TYPE_PERSPEC = false;
    /**
     * True for the cast mode, false for the derived one; set in onCreateView before showTraitViews
     * reads it, so the drawing style follows the mode.
     */
    private boolean hexaType;
    private Context context;

   public HexagramFragment() {
        super();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view this method
        // returns.
        v = inflater.inflate(R.layout.fragment_hexagram, container, false);
        String hexaString = null;
        String hexaValues = null;
        JSONObject jsonHexa = null;
        HexaListHandler hexaListHandler = new HexaListHandler(getActivity());
        //Recuperation des arguments (des infos)
        Bundle bdl = getArguments();


        // Any failure in this block (missing arguments, unknown hexagram) is only logged and
        // leaves jsonHexa null, so the text part below is skipped.
        try {
            hexaType = (bdl.getInt(MainActivity.CURRENT_FRAGMENT) == MainActivity.FRG_HEXA ? FRG_TYPE_HEXA : FRG_TYPE_PERSPEC);
            //Recuperation du hexagram choisie.
            if (bdl.getInt(MainActivity.CURRENT_FRAGMENT) == MainActivity.FRG_HEXA) {
                hexaString = bdl.getString(MainActivity.HEXABINARY);
            } else {
                hexaString = bdl.getString(MainActivity.MUTANTSTRING);
            }
            // HEXAVALUES is read in both modes: the cast mode draws its lines from it, and the
            // derived mode uses it to choose which line texts to show.
            hexaValues = bdl.getString(MainActivity.HEXAVALUES);

            TextView questionView = (TextView) v.findViewById(R.id.textViewQuestion);
            questionView.setText(bdl.getString(MainActivity.QUESTION));

            jsonHexa = hexaListHandler.getHexaDescription(hexaString);
            Log.d(TAG, "Json recu : " + jsonHexa.toString());

        } catch (Exception e) {
            Log.d(TAG, "Pas de string hexagramme.");
        }

        // The cast mode draws from the per-line value digits, the derived mode from the hexagram
        // string, matching the two branches of showTraitViews.
        if (hexaType == FRG_TYPE_HEXA)
            showTraitViews(v, hexaValues);
        else
            showTraitViews(v, hexaString);
        //Recuperation de la description de l'hexagramme.


        if (jsonHexa != null) {
            try {

                WebView webView = (WebView) v.findViewById(R.id.webView);
                String htmlResult = "";

                if (hexaType == FRG_TYPE_PERSPEC) {

                    //recuperer la description de l'hexagramme de depart
                    JSONObject jsonHexaNormal = hexaListHandler.getHexaDescription(bdl.getString(MainActivity.HEXABINARY));
                    //recuperer les traits
                    for (int i = 0; i < 6; i++) {
                        // Only positions whose digit is a multiple of 3 add the starting
                        // hexagram's line text. With the digits from 6 up that showTraitViews
                        // expects, '6' and '9' qualify and '7' and '8' do not, so values "697887"
                        // append trait0 and trait1.
                        if (Character.getNumericValue(hexaValues.charAt(i)) % 3 == 0) {
                            htmlResult += jsonHexaNormal.getString("trait" + Integer.toString(i));
                        }
                    }
                    //changer la ligne
                    htmlResult += "<br><br>";
                }
                //Ajouter la description

                htmlResult += jsonHexa.getString("cle") + ". " + jsonHexa.getString("titre") + "<br><br>";
                htmlResult += jsonHexa.getString("description");

                Log.d(TAG, "HTML String : " + htmlResult);
                // The transparent background lets the layout behind the WebView show through the
                // text.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.loadData(htmlResult, "text/html; charset=UTF-8", null);

                //put key and title in title
                TextView hexaNumberView = (TextView) v.findViewById(R.id.textViewHexaNumber);
                hexaNumberView.setText(getString(R.string.fragment_hexagram_title_hexagram) + jsonHexa.getString("cle"));
                TextView hexaKey = (TextView) v.findViewById(R.id.hexaKey);
                // This view's text is what MainActivity.playMeditation reads back with
                // Integer.parseInt, so the key must stay a plain integer string.
                hexaKey.setText(Html.fromHtml(jsonHexa.getString("cle")));
            } catch (Exception e) {
                // A missing JSON field stops the text at that point; the line images drawn earlier
                // stay on screen.
                e.printStackTrace();
            }
        }
        return v;


    }

    /**
     * Fills the six trait ImageViews from the traits_img resource array, with character i of the
     * string going to imageViewTrait i.
     */
    private void showTraitViews(View v, String hexa) {
        ImageView[] traitViews = {
                (ImageView) v.findViewById(R.id.imageViewTrait0),
                (ImageView) v.findViewById(R.id.imageViewTrait1),
                (ImageView) v.findViewById(R.id.imageViewTrait2),
                (ImageView) v.findViewById(R.id.imageViewTrait3),
                (ImageView) v.findViewById(R.id.imageViewTrait4),
                (ImageView) v.findViewById(R.id.imageViewTrait5)
        };

        TypedArray images = getResources().obtainTypedArray(R.array.traits_img);

        //Affichage des traits
        if (hexaType == FRG_TYPE_HEXA) {
            for (int i = 0; i < 6; i++) {
                int traitNumber = Character.getNumericValue(hexa.charAt(i));
                // The digit value minus 6 is the array index, so '6' takes image 0, '7' image 1,
                // '8' image 2 and '9' image 3.
                traitViews[i].setImageResource(images.getResourceId(traitNumber - 6, 0));
                traitViews[i].setVisibility(View.VISIBLE);
            }
        } else {
            for (int i = 0; i < 6; i++) {
                char c = hexa.charAt(i);
                // Only '0' versus anything else matters here: '0' takes image 2 and every other
                // character takes image 1, so "010011" gives images 2,1,2,2,1,1.
                traitViews[i].setImageResource(images.getResourceId(c == '0' ? 2 : 1, 0));
                traitViews[i].setVisibility(View.VISIBLE);
            }
        }

        // recycle the typed array
        images.recycle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
