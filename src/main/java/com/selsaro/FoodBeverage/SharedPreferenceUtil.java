package com.selsaro.FoodBeverage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over the single preferences file "0xiao". init must run before any other method,
 * otherwise both fields are null and every call throws NullPointerException.
 */
public class SharedPreferenceUtil {

    private static final String FILE_NAME = "0xiao";

    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        // Calling init again replaces both the preferences object and the shared editor.
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * 储存一个字符串
     *
     * @param key
     * @param value
     */
    public static void putString(String key, String value) {
        // apply writes to disk asynchronously, but the new value is visible to getters at once.
        editor.putString(key, value).apply();
    }

    /**
     * 获取一个字符串
     *
     * @param key
     * @return
     */
    public static String getString(String key) {
        // A missing key returns an empty string, never null.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 获取一个字符串
     *
     * @param key
     * @return
     */
    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * 储存一个Boolean
     *
     * @param key
     * @param value
     */
    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * 获取一个 Boolean
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        // A missing key reads as true, not false.
        return sharedPreferences.getBoolean(key, true);
    }

    /**
     * 获取一个 Boolean
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * 存入一个Int
     *
     * @param key
     * @param value
     */
    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    /**
     * 获取一个Int
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * 清除一个 key  的值
     *
     * @param key
     */
    public static void clearValue(String key) {
        editor.remove(key).apply();
    }

    /**
     * 清除所有值
     */
    public static void clear() {
        // Removes every key in the file, including keys written outside this class.
        editor.clear().apply();
    }
}
