package org.renralio.meditation.yii_king_tao.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.interfaces.OnMp3DownloadReadyListener;

/**
 * Fetches one MP3 per hexagram into the app's internal files directory, reuses a copy already
 * there, and reports the result through OnMp3DownloadReadyListener.
 */
public class Mp3Manager {

    private String TAG = Mp3Manager.class.getSimpleName();
    private Context context;
    private OnMp3DownloadReadyListener listener;
    protected Integer hexaNum;
    private String mp3Url;


    public Mp3Manager() {

    }

    public Mp3Manager(Context context, OnMp3DownloadReadyListener listener) {
        this.context = context;
        this.listener = listener;
    }


    /**
     * A cached file calls the listener at once. Without a cached file or a network, only a toast
     * is shown and the listener is never called.
     */
    public void playMp3(Integer hexaNum) {

        // Kept in a field because DownloadMp3 reports this value on success. Each DownloadMp3
        // takes the value that the field holds when it is created.
        this.hexaNum = hexaNum;
        mp3Url = Constant.LANG.equals(Constant.LANG_FR) ? Constant.MP3_URL_FR : Constant.MP3_URL_EN;
        String mp3Suffix = "";

        if(Constant.LANG.equals(Constant.LANG_FR))
            mp3Suffix = Constant.MP3_SUFFIX_FR;
        else
            mp3Suffix = Constant.MP3_SUFFIX_EN;

        // The server name always ends in ".mp3", while the local name depends on language, so
        // French and English copies can coexist. Example: hexagram 12 in English is fetched as
        // MP3_URL_EN + "12.mp3" and stored as "12_en.mp3".
        String filenameOnServer = hexaNum.toString() + Constant.MP3_SUFFIX_FR;
        String filenameOnPhone = hexaNum.toString() + mp3Suffix;

        //Verification de l'existence de ce fichier dans le stockage interne
        if (checkIfFileExistAlready(filenameOnPhone)) {
            Log.d(TAG, "Le fichier existe deja.");
            listener.onMp3DownloadReady(hexaNum);
        }
        else {
            //Verification de la disponibilite du reseau
            if (isNetworkAvailable()) {
                Log.d(TAG, "On doit telecharger le fichier");
                downloadFile(filenameOnServer, filenameOnPhone);
            }
            else {
                //Toast prevenant de la necessite d'avoir une connexion internet
                Toast.makeText(context, context.getString(R.string.fragment_hexagram_activate_connexion), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Permet de verifier l'existence d'un fichier dans la memoire interne de l'application
     * @param filenameOnPhone Nom du fichier a verifier
     * @return Vrai si le fichier existe sinon faux.
     */
    private boolean checkIfFileExistAlready(String filenameOnPhone) {

        File file;
        // Only existence is checked. A download is written under another name and takes this one
        // only once complete, and cancelled downloads delete their file, so a file that is present
        // is taken as complete.
        String yourFilePath = context.getFilesDir() + "/" + filenameOnPhone;
        file = new File(yourFilePath);

        return file.exists();
    }

    /**
     * Relies on mp3Url having been set by playMp3.
     */
    public void downloadFile(String filenameOnServer, String filenameOnPhone) {

        //Construction de l'url du fichier
        String url = mp3Url + filenameOnServer;

        new DownloadMp3(context, listener).execute(url, filenameOnPhone);
        Toast.makeText(context, context.getString(R.string.mp3_manager_download_start), Toast.LENGTH_LONG).show();
    }

    /**
     * Permet de savoir si le reseau est disponible ou non.
     * @return Vrai si le reseau est disponible sinon faux.
     */
    public boolean  isNetworkAvailable() {
        // True as soon as any network reports CONNECTED.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( conMgr != null ) {
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Permet de supprimer un fichier mis a jour de facon incomplete
     * @param filenameOnPhone Nom du fichier a supprimer
     * @return Faux si une exception est survenue, sinon vrai.
     */
    private boolean deleteUncompleteFile(String filenameOnPhone) {
        try {
            File file = new File(context.getFilesDir(), filenameOnPhone);
            boolean deleted = file.delete();

            if(deleted)
                Log.d(TAG, "Uncomplete file has been deleted.");
            else
                Log.d(TAG, "Unable to delete complete file.");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Classe de telechargement du fichier en background
     */
    private class DownloadMp3 extends AsyncTask<String, Integer, Boolean> {

        // Variable qui stocke la taille du fichier reglantaire.
        private float fileSize;

        //Variable de gestion de la boucle de telechargement
        private volatile boolean running = true;

        // Barre de progression
        ProgressDialog progressDialog;

        // TAG pour les logs
        private String TAG = DownloadMp3.class.getSimpleName();

        // Interface definie afin de faire communiquer l'AsynkTask et l'activité UI
        private OnMp3DownloadReadyListener listener;

        private Context context;

        // Numero de l'hexagramme telecharge, pris a la creation de la tache
        private Integer hexaNum = Mp3Manager.this.hexaNum;

        public DownloadMp3(Context context, OnMp3DownloadReadyListener listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Initilisation et affichage de la barre de progression.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.mp3_manager_download_progress));
            // Back or outside-touch dismissal does not clear running, so the download continues.
            // Only the Cancel button stops it.
            progressDialog.setCancelable(true);
            //Permet d'arreter le telechargement depuis la barre
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    running = false;
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Every path returns, so the download runs once.
            while (running) {
                Log.d(TAG, "downloading "+params[0]);
                URL url;
                URLConnection conn;
                InputStream inputStream;

                try {
                    url = new URL(params[0]);
                    conn = url.openConnection();
                    conn.connect();

                    //Obtention de la taille du fichier en bytes
                    fileSize = conn.getContentLength();
                    Log.d(TAG, "taille du fichier : "+fileSize);

                    // getting inputstream from internet
                    inputStream = conn.getInputStream();

                    //Verification de la presence d'un flux d'entre en lecture
                    if (inputStream == null) {
                        Log.e(TAG, "Unable to create InputStream for url: + url");
                        return false;
                    }
                    else {
                        Log.d(TAG, "Telechargement termine.");

                        //Tentative d'ecriture dans le repertoire files
                        if (!saveFile(inputStream, params[1])) {

                            //Erreur d'écriture du fichier
                            deleteUncompleteFile(params[1] + ".part");
                            // Listener calls from doInBackground run on the worker thread, not the
                            // UI thread.
                            listener.onMp3DownloadReady(0); //Indique que le mp3 n'a pas ete telecharge
                            inputStream.close();
                            return false;
                        } else {
                            //Ecrtiture du fichier OK
                            if(running){
                                running = false;
                                listener.onMp3DownloadReady(hexaNum); //Indique que le mp3 a ete telecharge
                                inputStream.close();
                                return true;
                            }
                            else {
                                running = false;
                                deleteUncompleteFile(params[1]); //Suppression du fichier uncomplete
                                listener.onMp3DownloadReady(0); //Indique que le mp3 n'a pas ete telecharge
                                inputStream.close();
                                return false;
                            }
                        }
                    }

                } catch (IOException e) {
                    listener.onMp3DownloadReady(0); //Indique que le mp3 n'a pas ete telecharge
                    Log.e(TAG, "Unable to download mp3 from url : " + params[0]);
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values[0]);
            // Mise a jour de la progresion affichée par la barre de progression.
            progressDialog.setMessage(Integer.toString(values[0])+"%");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Cancellation also returns false, so it shows the error toast.
            if(!success) {
                Log.d(TAG, "Erreur de telechargement");
                Toast.makeText(context, context.getString(R.string.mp3_manager_download_error), Toast.LENGTH_LONG).show();
            }
            else {
                // Reception du mp3 OK
                Toast.makeText(context, context.getString(R.string.mp3_manager_download_finished), Toast.LENGTH_LONG).show();
            }
            // Fermeture du dialog
            progressDialog.dismiss();
        }

        /**
         * Permet d'ecrire le son depuis l'input stream dans le répertoire files de l'appli
         * @param inputStream Flux du fichier telecharge
         * @param filenameOnPhone Nom du fichier a ecrire
         * @return Vrai si l'ecriture s'est bien passee sinon faux.
         */
        private boolean saveFile(InputStream inputStream, String filenameOnPhone) {

            try {

                // The copy is written under a temporary name and renamed once complete. An existing
                // file with the same name is overwritten.
                File file = new File(context.getFilesDir(), filenameOnPhone + ".part");
                OutputStream output = new FileOutputStream(file);

                try {
                    byte[] buffer = new byte[4 * 1024];
                    int read;
                    float total = 0;

                    // The read happens before running is checked, so the chunk read after Cancel
                    // is discarded unwritten.
                    while ((read = inputStream.read(buffer)) != -1 && running) {
                        total = total + read;
                        // Example: fileSize 1,000,000 after 122 chunks of 4096 bytes gives 499,712
                        // bytes, so 49 is published.
                        // Without a content length, fileSize is -1 and no progress is shown.
                        if (fileSize > 0)
                            publishProgress((int)((total/fileSize)*100));
                        output.write(buffer, 0, read);
                    }

                    output.flush();
                } finally {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A return inside finally also discards any exception still propagating
                        // from the copy loop.
                        return false;
                    }
                }

                if (!file.renameTo(new File(context.getFilesDir(), filenameOnPhone)))
                    return false;
            }
            catch (Exception e) {
                Log.d(TAG, "Erreur ecriture fichier mp3" + e.getMessage());
                return false;
            }

            return true;
        }
    }

}
