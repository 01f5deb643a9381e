// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }
    public Goal getGoal() { return goal; }
}
