// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only what the mod calls.
package net.minecraft.world.food;

public class FoodData {
    /**
     * Nothing here changes the level, so getFoodLevel always gives 20, while the game's FoodData
     * drops and refills it.
     */
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
