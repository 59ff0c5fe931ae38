/*
 * Hosts a six-step consultation in one container, swapping in fragments whose class names come
 * from the fragments_name resource array, indexed by currentFragment. A single shared bundle
 * collects the question from onQuestionReady and the three hexagram strings from onHexagramReady.
 * launchFragment hands that bundle, with the current index, to every fragment it creates.
 * canNavigate checks the bundle before each forward step, and previousFragment mirrors its skips.
 * Meditation playback first asks for the storage and phone-state permissions, then runs either the
 * Mp3Manager download or an in-app purchase through PurchaseManager. The player service is driven
 * by local broadcasts sent on resume, on pause and on button clicks.
 */
package org.renralio.meditation.yii_king_tao.ui.main;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.interfaces.OnHexagramReadyListener;
import org.renralio.meditation.yii_king_tao.interfaces.OnMp3DownloadReadyListener;
import org.renralio.meditation.yii_king_tao.interfaces.OnQuestionReadyListener;
import org.renralio.meditation.yii_king_tao.service.PlayMeditation;
import org.renralio.meditation.yii_king_tao.service.PurchaseManager;
import org.renralio.meditation.yii_king_tao.ui.introduction.IntroductionFragment;
import org.renralio.meditation.yii_king_tao.utilPurchase.IabHelper;
import org.renralio.meditation.yii_king_tao.utilPurchase.IabResult;
import org.renralio.meditation.yii_king_tao.utilPurchase.Inventory;
import org.renralio.meditation.yii_king_tao.utilPurchase.Purchase;
import org.renralio.meditation.yii_king_tao.utils.Constant;
import org.renralio.meditation.yii_king_tao.utils.Dialog;
import org.renralio.meditation.yii_king_tao.utils.Mp3Manager;

public class MainActivity extends AppCompatActivity implements
        OnHexagramReadyListener,
        OnQuestionReadyListener,
        OnMp3DownloadReadyListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    private String TAG = MainActivity.class.getSimpleName();
    private FragmentManager fm;
    private String[] fragmentNames;
    /**
     * Number of steps; indices run from 0 to FRAGMENT_NB - 1 and index fragmentNames, so that
     * array needs at least this many entries.
     */
    public static int FRAGMENT_NB = 6;

    /**
     * Index of the step on screen; saved in onSaveInstanceState and restored in onCreate.
     */
    private int currentFragment = 0;

    /**
     * Shared arguments for every step; null until a question or a hexagram arrives, and set back
     * to null by restart.
     */
    private Bundle bundle = null;
    /**
     * Set once onQuestionReady delivers a question; canNavigate requires it to enter FRG_CLICK.
     */
    private boolean questionOk = false;

    /**
     * Step positions in fragmentNames, since launchFragment indexes that array with
     * currentFragment and the navigation code compares currentFragment with these values.
     */
    public static final int FRG_INTRO = 0;
    public static final int FRG_QUEST = 1;
    public static final int FRG_CLICK = 2;
    public static final int FRG_HEXA = 3;
    public static final int FRG_PERSPEC = 4;
    public static final int FRG_TERMINATE = 5;


    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter intentFilter;
    // Keys of the arguments passed to the fragments
    public static final String CURRENT_FRAGMENT = "fragment";
    /**
     * HEXABINARY, MUTANTSTRING and HEXAVALUES hold elements 0, 1 and 2 of the array given to
     * onHexagramReady.
     */
    public static final String HEXABINARY = "hexastring";
    public static final String MUTANTSTRING = "mutantstring";
    public static final String HEXAVALUES = "castvalue";
    public static final String QUESTION = "question";

    /**
     * Action of the local broadcasts this activity sends; the receiver below listens only on
     * PlayMeditation.MESS_FROM_SERVICE, so it never gets these.
     */
    public static final String MESS_FROM_ACTIVITY = "ACTIVITY_MESS";
    public static final String HEXA_NUMBER = "HEXA_NUMBER";
    public static final String PLAYER_COMMAND = "PLAYER_COMMAND";

    private String[] hexagramStr = null;

    // Variables for the paid version
    private PurchaseManager purchaseManager;
    /**
     * Clicked view kept for playMeditation(null) calls from onRequestPermissionsResult, which find
     * the hexaKey view through its parent.
     */
    private View saveView;
    /**
     * Set only by the inventory query, a finished purchase or setPremiumStatus; while false,
     * playMeditation starts a purchase instead of the download.
     */
    private boolean isPremium = false;
    /**
     * Hexagram number read by playMeditation and reused by onIabPurchaseFinished once a purchase
     * succeeds.
     */
    private int hexaKeyInt;


    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //toolbar related code
        setupToolBar();
        // If the constructor throws, the field stays null; onDestroy checks for that, and the
        // purchase call in playMeditation catches the resulting exception and shows a toast.
        try {
            purchaseManager = new PurchaseManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The language is chosen by comparing the device's display-language name, so any locale
        // whose name is not exactly that word gets LANG_EN.
        Constant.LANG = (Locale.getDefault().getDisplayLanguage().equals("français")) ? Constant.LANG_FR : Constant.LANG_EN;
        // currentFragment is still FRG_INTRO here, so this hides the previous arrow.
        checkNavigationButtonState();
        // Retrieve the name of the different Fragments classes.
        fragmentNames = getResources().getStringArray(R.array.fragments_name);
        // Creation of a FragmentManager to manipulate the FragmentTransactions.
        fm = getFragmentManager();
        // Lauching the IntroductionFragment first. A recreated activity keeps the fragment that
        // the FragmentManager restores, with the state saved in onSaveInstanceState.
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.frameLayoutContainer, new IntroductionFragment()).commit();
        else {
            // Restores the step index, the question flag and the shared bundle, so navigation
            // carries on from the step the restored fragment shows; the arrows are then redrawn
            // for that index.
            currentFragment = savedInstanceState.getInt(CURRENT_FRAGMENT);
            questionOk = savedInstanceState.getBoolean("questionOk");
            bundle = savedInstanceState.getBundle("bundle");
            checkNavigationButtonState();
        }


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_FRAGMENT, currentFragment);
        outState.putBoolean("questionOk", questionOk);
        // The shared bundle is saved whole, so the question and the hexagram strings survive
        // recreation.
        outState.putBundle("bundle", bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver and filter are made once and kept, so the same receiver object is
        // registered on each resume and unregistered in onPause.
        if (broadcastReceiver == null) {
            intentFilter = new IntentFilter(PlayMeditation.MESS_FROM_SERVICE);
            broadcastReceiver = new PlayMediaBroadcastReceiver();
        }

        LocalBroadcastManager.getInstance(this).
                registerReceiver(broadcastReceiver, intentFilter);
         // Tells the player service to resume; onPause sends the matching pause command before
         // unregistering.
         sendPlayerCommand(PlayMeditation.CMD_RESUME);

    }

    @Override
    protected void onPause() {
        super.onPause();
        sendPlayerCommand(PlayMeditation.CMD_PAUSE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is null if its constructor threw in onCreate.
        if (purchaseManager != null)
            purchaseManager.dispose();

    }

    public void previousFragment(View v) {
        if (currentFragment > FRG_INTRO) {
            Log.d(TAG, "previousFragment (avant 1ere decrementation) :" + currentFragment);
            //Si on se trouve sur le dernier fragment sans hexagramme mutant
            if (currentFragment == FRG_TERMINATE && bundle.getString(HEXABINARY).equals(bundle.getString(MUTANTSTRING))) {
                Log.d(TAG, "Pas de d'hexagramme mutant");
                currentFragment--;
                Log.d(TAG, "previousFragment (apres 1iere decrementation) :" + currentFragment);

            }
            currentFragment--;
            Log.d(TAG, "previousFragment (apres 2nd decrementation) :" + currentFragment);


            launchFragment(false);


        }


    }

    public void nextFragment(View v) {
        // The index is raised first so canNavigate can test the target step, then lowered again if
        // that step is refused; index 5 is the last one reachable.
        if (currentFragment + 1 < FRAGMENT_NB) { // ON ne va jusqu'au fragment termination
            currentFragment++;
            //Si l'on a saisi une question
            if (canNavigate()) {
                launchFragment(true);
            }
            //Retour en arriere
            else
                currentFragment--;
        }
    }

    // Restart from the question fragment with a new bundle
    public void restart(View v) {
        // Setting FRG_CLICK and then calling previousFragment lands on FRG_QUEST (2 → 1) with the
        // backward animation. With bundle null, the new fragment gets no arguments; questionOk
        // keeps its value.
        currentFragment = FRG_CLICK;
        bundle = null;
        previousFragment(v);


    }

    // Plays the meditation of the displayed hexagram, or launches the purchase
    public void playMeditation(View v) {


        // v is null when this is re-entered from onRequestPermissionsResult, and the earlier
        // clicked view is used instead, so the first call needs a non-null view.
        if(v!= null)
        saveView = v;
        View parent = (View) saveView.getParent();
        // The number comes from the hexaKey TextView beside the clicked button; non-numeric text
        // throws NumberFormatException here.
        hexaKeyInt = Integer.parseInt(((TextView) parent.findViewById(R.id.hexaKey)).getText().toString());

        // Checking the permission to write into the sd card
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Each missing permission is requested on its own, and each grant calls
            // playMeditation(null) again. A user missing both therefore passes through this method
            // three times before playback starts.
            requireSDCardPermissionGranted();

        }
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                requirePhoneStatePermissionGranted();

            } else {


                // Premium users get the Mp3Manager download, whose result arrives in
                // onMp3DownloadReady; the others start the purchase, and its success in
                // onIabPurchaseFinished plays the same hexaKeyInt.
                if (isPremium) {
                    Mp3Manager mp3Manager = new Mp3Manager(this, this);
                    mp3Manager.playMp3(hexaKeyInt);
                } else
                    try {
                        purchaseManager.launchPurchase();
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.fragment_hexagram_buy_error),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
            }
    }

    // When back button pressed return to previous Fragment
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        // Back follows the same path as the previous arrow, including the FRG_PERSPEC skip; only
        // on the introduction does it close the activity.
        if (currentFragment > FRG_INTRO) previousFragment(null);
        else finish();
    }

    // return question
    @Override
    public void onQuestionReady(String question) {
        // The bundle is created on first use, as in onHexagramReady, so either callback can come
        // first.
        if (bundle == null)
            bundle = new Bundle();
        questionOk = true;
        bundle.putString(QUESTION, question);
        // Keyboard management
        InputMethodManager iM;
        iM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus can be null when nothing has focus; the exception is caught so the
            // step still advances.
            iM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {e.printStackTrace();}
        // Moves one step forward; from FRG_QUEST, questionOk now lets canNavigate enter FRG_CLICK.
        nextFragment(null);
    }


    // Called when the hexagrams are ready
    public void onHexagramReady(String[] hexaValue) {
        hexagramStr = hexaValue;
        Log.d(TAG, "hexaValue : " + hexaValue[0] + hexaValue[1]);
        if (bundle == null)
            bundle = new Bundle();
        // The array needs at least three elements. Storing the strings does not navigate: the user
        // moves on with the next arrow, which canNavigate allows once HEXABINARY is non-empty.
        bundle.putString(HEXABINARY, hexaValue[0]);
        bundle.putString(MUTANTSTRING, hexaValue[1]);
        bundle.putString(HEXAVALUES, hexaValue[2]);


    }


    /**
     * A positive result is taken as the hexagram number and handed to the PlayMeditation service;
     * zero or a negative value means the download failed, and it is only logged.
     */
    @Override
    // Play mp3
    public void onMp3DownloadReady(Integer result) {
        //Si le download a réussi
        if (result > 0) {
            //Lancer le player
            startService(new Intent(this, PlayMeditation.class).putExtra(HEXA_NUMBER, result));
        } else {
            Log.d(TAG, "Erreur lors du telechargement du mp3");
        }
    }

    // Toggle Play
    public void togglePlay(View v) {
        Log.d(TAG, "TOGGLE PLAY FROM MAINACT TO PLAYMEDITATION.");
        // Play toggling and restart are not handled here; both are forwarded to the service as
        // PLAYER_COMMAND values.
        sendPlayerCommand(PlayMeditation.CMD_TOGGLE_PLAY);
    }

    // Restart Player
    public void restartPlayer(View v) {
        Log.d(TAG, "RESTART FROM MAINACT TO PLAYMEDITATION.");
        sendPlayerCommand(PlayMeditation.CMD_RESTART);
    }

    // Local broadcast private
    private void sendLocalBroadcastMessage(Integer hexaNumber) {
        Log.d(TAG, "Broadcasting message to Service.");
        Intent intent = new Intent(MESS_FROM_ACTIVITY);
        intent.putExtra(HEXA_NUMBER, hexaNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Send player command
    private void sendPlayerCommand(int command) {

        // Commands travel as an int extra on a local broadcast, so only receivers registered in
        // this app's process, such as the player service, get them.
        Intent intent = new Intent(MESS_FROM_ACTIVITY);
        intent.putExtra(PLAYER_COMMAND, command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setupToolBar() {
        // assign the Toolbar a styled title
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty title keeps the toolbar from showing the activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView prevImage = (ImageView) findViewById(R.id.imageViewPrev);
        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousFragment(v);
            }
        });

        ImageView nextImage = (ImageView) findViewById(R.id.imageViewNext);
        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFragment(v);
            }
        });

        Button buttonQuit = (Button) findViewById(R.id.buttonQuit);
        buttonQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quit finishes the activity at once, whichever step is shown.
                finish();
            }
        });

    }

    private void launchFragment(boolean next) {
        Log.d(TAG, "On rentre dans launch fragment");
        try {
            //Reflection Java.lang
            Fragment f = (Fragment) Class.forName(
                    getString(R.string.package_name) + "." + fragmentNames[currentFragment]).newInstance();

            //Ajout des parametres s'il y a

            if (bundle != null) {
                // The step index travels in the shared bundle; HexagramFragment reads it to choose
                // between its two modes.
                bundle.putInt(CURRENT_FRAGMENT, currentFragment);
                f.setArguments(bundle);

            }

            // The arrows are redrawn before the transaction so they match the new index.
            checkNavigationButtonState();

            FragmentTransaction ft = fm.beginTransaction();
            // Forward steps slide to the left, backward steps to the right.
            if (next)
                ft.setCustomAnimations(R.animator.in_to_left, R.animator.out_to_left);
            else
                ft.setCustomAnimations(R.animator.in_to_right, R.animator.out_to_right);
            ft.replace(R.id.frameLayoutContainer, f).commit();

        } catch (Exception e) {
            // Any failure, such as an unknown class name or an index outside fragmentNames, is
            // only logged, and no transaction is made.
            Log.e(TAG, "class not found", e);
        }
    }

    private void checkNavigationButtonState() {
        //if current = 0 donc hid button
        if (currentFragment == FRG_INTRO) {
            findViewById(R.id.imageViewPrev).setVisibility(View.INVISIBLE);
        } else
            findViewById(R.id.imageViewPrev).setVisibility(View.VISIBLE);
        if (currentFragment == FRAGMENT_NB - 1)
            findViewById(R.id.imageViewNext).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.imageViewNext).setVisibility(View.VISIBLE);
    }

    //gestion pour passer ou pas le conseil
    private boolean canNavigate() {
        // Decides whether the already-raised index may be shown, and may itself raise
        // currentFragment once more. FRG_QUEST and FRG_TERMINATE, the other possible targets, fall
        // into the final else and always pass.
        boolean canNav = false;

        //Si l'on entre dans le fragment click on teste la question
        if (currentFragment == FRG_CLICK) {

            // A null bundle makes getString throw, and that is what shows the toast; a bundle
            // without questionOk set returns false with no message.
            try {
                String questionText = bundle.getString(QUESTION);
                if (questionOk) {
                    canNav = true;
                }

            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.question_fragment_toast_valid_question),
                        Toast.LENGTH_LONG).show();
            }

        } else if (currentFragment == FRG_HEXA) {
            try {


                // A null HEXABINARY throws on isEmpty and shows the toast; an empty string returns
                // false with no message.
                String hexaStr = bundle.getString(HEXABINARY);
                if (!hexaStr.isEmpty())
                    canNav = true;


            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.click_fragment_toast_valid_click),
                        Toast.LENGTH_LONG).show();
            }

        } else if (currentFragment == FRG_PERSPEC)
            try {
                String hexaStr = bundle.getString(HEXABINARY);
                String mutantStr = bundle.getString(MUTANTSTRING);
                // With no derived hexagram, the index moves on to FRG_TERMINATE, so from FRG_HEXA
                // (3) the next step shown is 5, not 4.
                if (hexaStr.equals(mutantStr)) {
                    Log.d(TAG, "Pas de d'hexagramme mutant");
                    currentFragment++;
                    canNav = true;

                } else
                    canNav = true;

            } catch (Exception e) {
                // A missing bundle or a missing HEXABINARY is only logged, and the step is
                // refused.
                Log.d(TAG, "Probleme 1");
            }

        else
            canNav = true;

        return canNav;


    }



    // SharedPreferences to know if user is premium
    private void savePremiumStatus(){
        // getPreferences gives this activity's own preferences file, and commit writes
        // synchronously before returning.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(Constant.IS_PREMIUM, isPremium);
        editor.commit();
    }



    public  void requireSDCardPermissionGranted() {

        // PERM_CODE_SD here and PERM_CODE_PHONE_STATE in the phone-state request must match the
        // cases in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // On this path only the dialog is shown and no permission request is made; its
                // button has no action.
                Dialog.alert(this, getString(R.string.permission_sd_card_title),
                        getString(R.string.permission_sd_card_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constant.PERM_CODE_SD);
            }
        }
    }



    /**
     * Same flow as the storage request, for the phone-state permission with
     * Constant.PERM_CODE_PHONE_STATE.
     */
    public  void requirePhoneStatePermissionGranted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                Dialog.alert(this, getString(R.string.permission_sd_card_title),
                        getString(R.string.permission_sd_card_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        Constant.PERM_CODE_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both granted cases call playMeditation(null), which uses the saved view and hexagram and
        // goes on to the next missing permission or to playback; a denial or an unknown code ends
        // here.
        switch (requestCode) {
            case Constant.PERM_CODE_SD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    playMeditation(null);

                }
                return;
            }
            case Constant.PERM_CODE_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    playMeditation(null);

                }
                return;
            }
        }
    }



    // --------------------- MP3 TELECHARGEMENT ET VENTES ----------------------------
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        Log.d(TAG, "onQueryInventoryFinished");
        // Only a found purchase changes isPremium, and it is not saved to preferences here; a
        // failed query or an absent SKU leaves the current value.
        if (result.isFailure()) {
            //handle error
            Log.d(TAG, "Erreur liste introuvable");
        }
        else {
            // SALE_SKU is also the SKU checked in onIabPurchaseFinished.
            if (inventory.hasPurchase(Constant.SALE_SKU)) {
                isPremium = true;
            }
        }
    }



    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
        }
        else if (purchase.getSku().equals(Constant.SALE_SKU)) {
            Log.d(TAG, "Achat ok" + result);
            isPremium = true;
            savePremiumStatus();
            Mp3Manager mp3Manager = new Mp3Manager(this, this);
            mp3Manager.playMp3(hexaKeyInt);
        }
    }

    public void setPremiumStatus(boolean status){
        // Sets the flag directly, without saving it to preferences.
        isPremium = status;
    }
    // --------------------- MP3 TELECHARGEMENT ET VENTES END ----------------------------

    // Inner class with the BroadcastReceiver for the meditation player
    private class PlayMediaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive");
            // getInt gives 0 when the extra is missing; both matching types only log.
            Integer type = intent.getExtras().getInt(PlayMeditation.MESS_TYPE);

            if (type.equals(PlayMeditation.CMD_RESUME)) {

                Log.d(TAG, "On joue le mp3");


            } else if (type.equals(PlayMeditation.CMD_STOP)) {

                Log.d(TAG, "fin du mp3");

            }
        }
    }

}
