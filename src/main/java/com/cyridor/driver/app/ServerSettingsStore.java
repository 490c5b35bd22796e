/*
 * Persists and looks up the driver app's server connection settings from two sources. getSettings
 * first tries a JSON file on external storage, then the JSON string kept under key "settings" in
 * the private "server_settings" preferences, and falls back to a default https object when neither
 * yields one. saveSettings and clearSettings touch only the preferences, so a readable file on
 * external storage keeps taking precedence over anything saved there. Every method is static, and
 * a null Context skips preference access entirely.
 */
package com.cyridor.driver.app;

import app.io.TextFileReader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import json.JsonObject2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.driver.settings.ServerSettings;

import java.io.IOException;

import util.JsonMapper;

public class ServerSettingsStore {
    public static void saveSettings(Context context, ServerSettings serverSettings) {
        if(context!=null) {
            SharedPreferences prefs = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Written with JsonMapper but read back in loadSettingsFromPrefs with
            // CommonJSONMapper, so both must produce and accept the same JSON shape for a saved
            // value to load.
            edit.putString("settings", JsonMapper.toJsonString(serverSettings));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate read sees the new value.
            edit.apply();
        }
    }

    public static ServerSettings getSettings(Context context) {
        ServerSettings settings;

        // Preferences are consulted only when the file is absent, unreadable, fails to parse or
        // maps to null.
        settings = loadSettingsFromFile();
        if(settings==null) {
            settings = loadSettingsFromPrefs(context);
        }

        // The result is never null; with no file and no saved preferences the caller gets a fresh
        // default https settings object.
        if(settings==null)
            return new ServerSettings("https", "dispatch.example");
        else
            return settings;
    }

    public static ServerSettings loadSettingsFromFile() {

        // The file sits in a hidden directory at the root of external storage, outside the app's
        // private storage.
        String filepath = Environment.getExternalStorageDirectory() + "/.tcdriver/server_settings.json";
        String src;
        try {
            src = TextFileReader.readFile(filepath);
        } catch(IOException e) {
            // A missing or unreadable file is logged at info level and reported as null rather
            // than thrown.
            Log.i("DriverApp", "No local file for server settings");
            return null;
        }
        try {
            JsonObject2 jobl = new JsonObject2(src);

            ServerSettings s = JsonMapper.fromJson(jobl, ServerSettings.class);
            if (s!=null) {
                return s;
            }
        } catch(Exception e) {
            // Any parse or mapping failure is logged and treated like a missing file, letting
            // getSettings fall through to preferences.
            Log.i("DriverApp", "Could not load server settings from file: " + e.getMessage());
        }

        return null;
    }


    public static ServerSettings loadSettingsFromPrefs(Context context) {
        if(context!=null) {
            SharedPreferences prefs = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE);
            // A null default means an absent key skips parsing and ends in null.
            String src = prefs.getString("settings", null);
            if (src != null) {
                try {
                    return CommonJSONMapper.get().readValue(src, ServerSettings.class);
                } catch(IOException e) {
                    // A stored string that fails to parse prints its stack trace and yields null,
                    // so getSettings falls back to the default.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    public static void clearSettings(Context context)  {
        if(context!=null) {
            SharedPreferences prefs = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // clear removes every key in the "server_settings" preferences, not just "settings".
            edit.clear();
            edit.apply();
        }
    }
}
