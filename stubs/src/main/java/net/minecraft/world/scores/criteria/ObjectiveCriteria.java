// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: only what the mod calls.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false, RenderType.INTEGER);

    private final String name;
    private final boolean readOnly;
    private final RenderType renderType;

    public ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) {
        this.name = name;
        this.readOnly = readOnly;
        this.renderType = renderType;
    }

    public enum RenderType {
        INTEGER("integer"),
        HEARTS("hearts");

        private final String id;

        RenderType(String id) {
            this.id = id;
        }
    }
}
