/*
 * Stores the user's chosen Quran and tafsir translation codes in the default SharedPreferences and
 * builds names from them by prefixing "quran_" or "tafsir_". Getters reread the stored code on
 * each call, fall back to "en", and cache the code in a static field, while setters update that
 * field and commit the preference. The SharedPreferences instance is fetched from the first
 * Context passed in and reused after that.
 */
package com.pririlia.myquran.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Translations {

	private static final String QURAN = "quran_";
	private static final String TAFSIR = "tafsir_";
	
	public static final String QURAN_TRANSLATION = "QuranTranslation";
	public static final String TAFSIR_TRANSLATION = "TafsirTranslation";
	
	private static String quranTranslation;
	private static String tafsirTranslation;
	
	private static final String DEFAULT_QURAN_TRANSLATION = "en";
	private static final String DEFAULT_TAFSIR_TRANSLATION = "en";

	private static SharedPreferences preferences;
	
	
	
	public static String getQuranTranslation(Context context){
		quranTranslation = getSharedPreferences(context).getString(QURAN_TRANSLATION, DEFAULT_QURAN_TRANSLATION);
		return quranTranslation;
	}
	
	/**
	 * With the default code "en" this returns "quran_en".
	 */
	public static String getFullQuranTranslation(Context context){
		return QURAN + getQuranTranslation(context);
	}
	
	public static void setQuranTranslation(Context context, String value){
		quranTranslation = value;
		// commit writes synchronously, so the new value is persisted before this method returns.
		getSharedPreferences(context).edit().putString(QURAN_TRANSLATION, value).commit();
	}


	/**
	 * Caches the preferences in a static field; once set, later calls ignore their context
	 * argument.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		if (preferences == null){
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			return preferences;
		} else 
			return preferences;
	}
	
	public static String getTafsirTranslation(Context context){
		tafsirTranslation = getSharedPreferences(context).getString(TAFSIR_TRANSLATION, DEFAULT_TAFSIR_TRANSLATION);
		return tafsirTranslation;
	}
	
	public static String getFullTafsirTranslation(Context context){
		// With the default code "en" this returns "tafsir_en".
		return TAFSIR + getTafsirTranslation(context);
	}
	
	public static void setTafsirTranslation(Context context, String value){
		tafsirTranslation = value;
		getSharedPreferences(context).edit().putString(TAFSIR_TRANSLATION, value).commit();
	}

}
