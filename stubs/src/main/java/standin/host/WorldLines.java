// Stand-in for the host: the few vanilla console commands that change the world as players would
// (setblock, summon, tp, give, damage, the armour attribute), a mob taking a target, and lines that
// read it back the way a client sees and hears it (block X Y Z, entity NAME|UUID, heard).
package standin.host;

import java.util.UUID;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

final class WorldLines {
    private WorldLines() {}

    /** Runs the line if it is one of these; false otherwise. */
    static boolean line(MinecraftServer server, String line) {
        String[] w = line.trim().split("\\s+");
        ServerLevel level = server.overworld();
        try {
            switch (w[0]) {
                // Unlike vanilla setblock, which fails when the block already has that state and
                // also takes keep and replace modes, this always sets the block and reports a
                // change, and reads no word after STATE but destroy.
                case "setblock" -> { // setblock X Y Z STATE [destroy]
                    BlockPos pos = pos(w, 1);
                    if (w.length > 5 && w[5].equals("destroy")) level.destroyBlock(pos, true);
                    level.setBlockAndUpdate(pos, BlockStateParser.parseForBlock(
                            BuiltInRegistries.BLOCK.asLookup(), w[4], false).blockState());
                    say("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                }
                case "summon" -> { // summon TYPE X Y Z
                    Entity e = EntityType.byString(w[1]).orElseThrow().create(level);
                    e.moveTo(d(w[2]), d(w[3]), d(w[4]), 0, 0);
                    level.addFreshEntity(e);
                    say("Summoned new " + e.getName().getString() + " " + e.getUUID());
                }
                case "tp" -> { // tp TARGET X Y Z [YAW PITCH]
                    Entity e = entity(server, w[1]);
                    float yaw = w.length > 6 ? (float) d(w[5]) : e.getYRot();
                    float pitch = w.length > 6 ? (float) d(w[6]) : e.getXRot();
                    if (e instanceof ServerPlayer p) p.teleportTo(p.serverLevel(), d(w[2]), d(w[3]), d(w[4]), yaw, pitch);
                    else e.moveTo(d(w[2]), d(w[3]), d(w[4]), yaw, pitch);
                    say("Teleported " + e.getName().getString() + " to " + w[2] + ", " + w[3] + ", " + w[4]);
                }
                case "give" -> { // give NAME ITEM [COUNT]
                    ServerPlayer p = (ServerPlayer) entity(server, w[1]);
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(w[2])),
                            w.length > 3 ? Integer.parseInt(w[3]) : 1);
                    // Vanilla give merges into matching stacks and drops what does not fit; here
                    // the stack goes only into the first empty main-inventory slot, and with none
                    // it is lost while Gave is still printed.
                    int slot = p.getInventory().items.indexOf(ItemStack.EMPTY);
                    if (slot >= 0) p.getInventory().items.set(slot, stack);
                    say("Gave " + stack + " to " + w[1]);
                }
                case "damage" -> { // damage TARGET AMOUNT [ATTACKER] [TYPE]: a hit through the entity's hurt step
                    LivingEntity e = (LivingEntity) entity(server, w[1]);
                    Entity attacker = null;
                    String type = "generic";
                    // Vanilla damage wants the type before "by ENTITY"; here each word after the
                    // amount that names a player or UUID becomes the attacker and any other
                    // becomes the type, the last of each winning.
                    for (int i = 3; i < w.length; i++) {
                        try {
                            attacker = entity(server, w[i]);
                        } catch (IllegalArgumentException notAnEntity) {
                            type = w[i];
                        }
                    }
                    DamageSource source = new DamageSource(
                            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(type)), attacker);
                    say(e.hurt(source, (float) d(w[2])) ? "Applied " + w[2] + " damage to " + e.getName().getString()
                            : "Unable to damage " + e.getName().getString());
                }
                case "target" -> { // target MOB TARGET: the mob takes the target (Mob.setTarget)
                    Mob mob = (Mob) entity(server, w[1]);
                    mob.setTarget((LivingEntity) entity(server, w[2]));
                    say(mob.getName().getString() + " targets "
                            + (mob.getTarget() == null ? "nothing" : mob.getTarget().getName().getString()));
                }
                case "attribute" -> { // attribute NAME minecraft:generic.armor base set N
                    if (!w[2].endsWith("generic.armor") || !w[4].equals("set")) return false;
                    ((LivingEntity) entity(server, w[1])).setArmorValue(Integer.parseInt(w[5]));
                    say("Base value of armor for " + w[1] + " set to " + w[5]);
                }
                case "block" -> { // block X Y Z
                    BlockPos pos = pos(w, 1);
                    say("block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
                            + BlockStateParser.serialize(level.getBlockState(pos)));
                }
                case "entity" -> { // entity NAME|UUID
                    Entity e = entity(server, w[1]);
                    say("entity " + e.getType().toShortString() + " " + e.getUUID() + " at "
                            + String.format("%.2f %.2f %.2f", e.getX(), e.getY(), e.getZ()));
                }
                case "heard" -> { // the overworld's latest sounds and level events, as nearby clients get them
                    level.sounds.stream().skip(Math.max(0, level.sounds.size() - 5)).forEach(s -> say("sound "
                            + s.sound().getLocation() + String.format(" at %.1f %.1f %.1f", s.x(), s.y(), s.z())));
                    level.levelEvents.stream().skip(Math.max(0, level.levelEvents.size() - 5))
                            .forEach(e -> say("level event " + e.type() + " at " + e.pos().getX() + " " + e.pos().getY() + " " + e.pos().getZ() + " data " + e.data()));
                }
                default -> {
                    return false;
                }
            }
        } catch (Exception e) {
            say(w[0] + ": " + e);
        }
        return true;
    }

    /**
     * Targets resolve only by exact online player name or UUID; vanilla @ selectors end in an
     * exception here, which line reports.
     */
    private static Entity entity(MinecraftServer server, String target) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(target);
        if (player != null) return player;
        UUID uuid = UUID.fromString(target);
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e != null) return e;
        }
        throw new IllegalArgumentException("no entity " + target);
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
