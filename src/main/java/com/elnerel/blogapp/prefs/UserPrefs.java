package com.elnerel.blogapp.prefs;

/**
 * Settings of one user, kept in the preferences file of the given name.
 */
public class UserPrefs {
    private final String name;

    public UserPrefs(String name) {
        this.name = name;
    }
}
