/*
 * Shared constants: permission request codes, French and English MP3 base URLs with their file
 * suffixes, language codes, player message codes, the premium flag key, the sale SKU and the
 * splash delay. LANG is the one mutable value.
 */
package org.renralio.meditation.yii_king_tao.utils;

/**
 * Valeurs de constantes utiles pour l'application
 */

public class Constant {

    public static final short PERM_CODE_SD = 0;
    public static final short PERM_CODE_PHONE_STATE = 1;
    public static final String MP3_URL_FR = "http://audio-host.example/sys-addons/yiking/son/";
    public static final String MP3_URL_EN = "http://audio-host.example/images/documents/Yi%20Jing%20English/Exa%20";
    public static final String LANG_EN = "en";
    public static final String LANG_FR = "fr";
    public static final String MP3_SUFFIX_FR = ".mp3";
    /**
     * For hexagram 12 the stored file is "12.mp3" in French and "12_en.mp3" in English.
     */
    public static final String MP3_SUFFIX_EN = "_en.mp3";
    public static final Integer PAUSE_PLAYER = 65;
    public static final Integer RESUME_PLAYER = 66;

    /**
     * Starts null and must be set before lookups or downloads; any value other than LANG_FR
     * selects English resources.
     */
    public static String LANG;

    public static final String IS_PREMIUM = "IS_PREMIUM";
    public static final String SALE_SKU = "sonmp3";

    //Temps en milliseconde pendant lequel l'ecran de demarrage est affiche
    public static final int SPLASH_TIME_OUT = 2000;
}
