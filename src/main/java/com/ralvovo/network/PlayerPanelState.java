/*
 * Holds the whole player panel as a plain mutable object that Gson turns into one JSON string and
 * back. Every field starts non-null with a default, so a fresh instance is an empty panel.
 * fromJson never throws a parse error: if the text is empty, null or malformed, it returns a fresh
 * default instance instead.
 */
package com.ralvovo.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the streamer's panel shows, as one JSON snapshot (Gson).
 */
public final class PlayerPanelState {

    public Settings settings = new Settings();
    public String notice = "";
    public boolean noticeError;
    public boolean voiceOnServer;
    public boolean voiceConnected;
    public boolean linked;

    public boolean viewersMuted;

    public String myGroup = "";

    /**
     * Every toggle defaults to true. Gson builds the object through its no-arg constructor and
     * overwrites only the keys that are present, so a JSON object that leaves out a toggle keeps
     * it true.
     */
    public static final class Settings {
        public boolean voice = true;
        public boolean watch = true;
        public boolean hud = true;
        public boolean sounds = true;
        public boolean hats = true;
        public boolean pets = true;
    }

    /**
     * The explicit no-arg constructor lets Gson create a Person with its defaults even though a
     * two-argument constructor exists.
     */
    public static final class Person {
        public String id = "";
        public String name = "";
        public Person() {}
        public Person(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Group {
        public String id = "";
        public String name = "";
        /**
         * A group missing from the JSON, or one that leaves out its type, reads as "normal".
         */
        public String type = "normal";
        public boolean password;
        public boolean passwordCheckable;
        public boolean joined;
        public List<Person> players = new ArrayList<>();
        public List<Person> viewers = new ArrayList<>();
    }

    public static final class Viewer {
        public String id = "";
        public String name = "";
        public boolean online;
        public boolean listening;
        public String listeningTo = "";
        public boolean invited;
        public boolean blocked;
        public boolean talking;
    }

    public static final class Pet {
        public String entity = "";
        public String owner = "";
        public String petName = "";
        public String ownerName = "";
        public String species = "";
        public float distance;
        public boolean asleep;
    }

    public List<Group> groups = new ArrayList<>();
    public List<Viewer> viewers = new ArrayList<>();
    public List<Pet> nearby = new ArrayList<>();
    public String hat = "";

    /**
     * One shared instance serves both directions, since a Gson object holds no per-call state.
     */
    private static final Gson GSON = new Gson();

    /**
     * Default Gson leaves null fields out of the output, so any field set to null is simply
     * missing from the snapshot.
     */
    public String toJson() {
        return GSON.toJson(this);
    }

    public static PlayerPanelState fromJson(String json) {
        try {
            PlayerPanelState state = GSON.fromJson(json, PlayerPanelState.class);
            // Gson returns null for a null or empty input, so that case also falls back to a
            // default state.
            return state == null ? new PlayerPanelState() : state;
        } catch (JsonParseException e) {
            return new PlayerPanelState();
        }
    }
}
