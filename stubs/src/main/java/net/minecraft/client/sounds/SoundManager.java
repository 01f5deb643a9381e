// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays nothing, records each sound id.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    /** Every sound played, oldest first. */
    public final List<String> played = new ArrayList<>();

    public void play(String soundId) {
        played.add(soundId);
    }
}
