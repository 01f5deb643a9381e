// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: objectives, display slots and scores in real maps.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Scores are kept by holder name, then objective. */
public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();

    public Scoreboard() {
    }

    @Nullable
    public Objective getObjective(@Nullable String name) {
        return name == null ? null : objectivesByName.get(name);
    }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate,
                                  @Nullable NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectivesByName.put(name, objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectivesByName.remove(objective.getName());
        displayObjectives.values().removeIf(o -> o == objective);
        for (Map<Objective, Score> scores : playerScores.values()) scores.remove(objective);
        playerScores.values().removeIf(Map::isEmpty);
    }

    public void setDisplayObjective(DisplaySlot slot, @Nullable Objective objective) {
        if (objective == null) {
            displayObjectives.remove(slot);
        } else {
            displayObjectives.put(slot, objective);
        }
    }

    @Nullable
    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Score score = playerScores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>())
                .computeIfAbsent(objective, o -> new Score());
        return new ScoreAccess() {
            @Override
            public void set(int value) {
                // Sets the value with no check or notice, where Minecraft refuses writes to a
                // read-only criterion and reports each change.
                score.value(value);
            }
        };
    }

    @Nullable
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> scores = playerScores.get(holder.getScoreboardName());
        return scores == null ? null : scores.get(objective);
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> scores = playerScores.get(holder.getScoreboardName());
        if (scores != null) {
            scores.remove(objective);
            if (scores.isEmpty()) playerScores.remove(holder.getScoreboardName());
        }
    }

    public Collection<ScoreHolder> getTrackedPlayers() {
        List<ScoreHolder> out = new ArrayList<>();
        for (String name : playerScores.keySet()) out.add(ScoreHolder.forNameOnly(name));
        return out;
    }
}
