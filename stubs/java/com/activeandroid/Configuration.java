/*
 * Stand-in for ActiveAndroid's Configuration, written from this app's calls (BaseApplication.initDB);
 * it is not the library's code.
 */
package com.activeandroid;

import android.content.Context;

/**
 * Passes context, database name and version to ActiveAndroid.initialize; unset Builder values stay
 * null or 0 here, where the library uses defaults.
 */
public class Configuration {

    private final Context context;
    private final String databaseName;
    private final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public static class Builder {

        private final Context context;
        private String databaseName;
        private int databaseVersion;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
