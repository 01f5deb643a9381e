package com.ralvovo.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Framing rules of the bridge link and a round trip through every codec. */
class ProtocolTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID NIL = new UUID(0L, 0L);

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static CompoundTag tag(String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", value);
        tag.putInt("Count", 3);
        return tag;
    }

    @Nested
    class Framing {
        @Test
        void frameReadsBack() throws IOException {
            byte[] payload = {1, 2, 3};
            byte[] wire = Protocol.frame(PacketIds.WORLD_STATE, payload);
            DataInputStream in = in(wire);
            Protocol.Frame frame = Protocol.readFrame(in);
            assertEquals(PacketIds.WORLD_STATE, frame.id());
            assertArrayEquals(payload, frame.payload());
            assertEquals(0, in.available());
            // A fresh array each time, since one frame may be queued to several sessions.
            assertNotSame(wire, Protocol.frame(PacketIds.WORLD_STATE, payload));
        }

        @Test
        void unknownIdThrows() {
            byte[] wire = {0, 0, 0, 1, (byte) 255};
            assertThrows(IOException.class, () -> Protocol.readFrame(in(wire)));
        }

        @Test
        void badLengthThrows() {
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0, 0, 0, 0, 1})));
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {(byte) 0xFF, 0, 0, 0, 1})));
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0x7F, 0, 0, 0, 1})));
            // Announces 9 payload bytes, then the stream ends.
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0, 0, 0, 10, 1, 5})));
        }

        @Test
        void stringsLongerThan64KbPass() throws IOException {
            String big = "\u00e9x".repeat(70_000);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            Protocol.writeUtf(out, big);
            Protocol.writeUtf(out, null);
            DataInputStream in = in(bos.toByteArray());
            assertEquals(big, Protocol.readUtf(in));
            assertEquals("", Protocol.readUtf(in));
            assertThrows(IOException.class, () -> Protocol.readUtf(in(new byte[] {(byte) 0xFF, 0, 0, 0})));
        }

        @Test
        void malformedPayloadThrows() throws IOException {
            byte[] good = SoundCodec.encode(new MirrorSound("a", "b", "c", 1, 2, 3, 1f, 1f));
            assertThrows(IOException.class, () -> SoundCodec.decode(Arrays.copyOf(good, good.length - 1)));
            assertThrows(IOException.class, () -> SoundCodec.decode(Arrays.copyOf(good, good.length + 1)));
            assertThrows(IOException.class, () -> WorldCodec.decodeChunk(new byte[] {1, 2, 3}));
        }
    }

    @Nested
    class RoundTrips {
        @Test
        void presenceEntitiesSound() throws IOException {
            List<PresenceEntry> presence = List.of(new PresenceEntry(A, "Alex", "minecraft:overworld", 1.5, -64, 3e9, 90f, -12.5f),
                    new PresenceEntry(B, "Sam", "minecraft:the_nether", -0.0, 0, Double.MIN_VALUE, Float.NaN, 0f));
            assertEquals(presence, PresenceCodec.decode(PresenceCodec.encode(presence)));
            List<MirrorEntity> entities = List.of(new MirrorEntity(A, "minecraft:zombie", "minecraft:overworld",
                    1, 2, 3, 4f, 5f, 6f, (byte) 5, ""));
            assertEquals(entities, EntitySnapshotCodec.decode(EntitySnapshotCodec.encode(entities)));
            assertEquals(List.of(), EntitySnapshotCodec.decode(EntitySnapshotCodec.encode(List.of())));
            MirrorSound sound = new MirrorSound("minecraft:entity.zombie.ambient", "hostile", "minecraft:overworld",
                    10.25, 64, -7, 0.8f, 1.2f);
            assertEquals(sound, SoundCodec.decode(SoundCodec.encode(sound)));
        }

        @Test
        void worldCodec() throws IOException {
            EntityData data = new EntityData(A, "hud", tag("x"));
            EntityData back = WorldCodec.decodeEntityData(WorldCodec.encodeEntityData(data));
            assertEquals(data.uuid(), back.uuid());
            assertEquals(data.typeId(), back.typeId());
            assertEquals(data.tag(), back.tag());

            List<WorldFx> fx = List.of(new WorldFx((byte) 1, "minecraft:overworld", NIL, 123456789L, 2001, 7,
                    "minecraft:oak_stairs[facing=east]"), new WorldFx((byte) 3, "d", A, -1L, 0, 0, ""));
            assertEquals(fx, WorldCodec.decodeFx(WorldCodec.encodeFx(fx)));

            WorldState state = new WorldState(24_000L * 3 + 6000, true, false, -99L, 45.5f);
            assertEquals(state, WorldCodec.decodeState(WorldCodec.encodeState(state)));

            WorldBlocks blocks = new WorldBlocks("minecraft:overworld", List.of(
                    new WorldBlocks.Change(5L, "minecraft:chest[facing=north]", tag("chest")),
                    new WorldBlocks.Change(-5L, "minecraft:air", null)));
            WorldBlocks blocksBack = WorldCodec.decodeBlocks(WorldCodec.encodeBlocks(blocks));
            assertEquals(blocks.dimension(), blocksBack.dimension());
            assertEquals(blocks.changes(), blocksBack.changes());
            assertNull(blocksBack.changes().get(1).blockEntity());
        }

        @Test
        void chunk() throws IOException {
            String[] biomes = new String[64];
            Arrays.fill(biomes, "minecraft:plains");
            biomes[5] = "minecraft:river";
            int[] small = new int[4096];
            int[] wide = new int[4096];
            String[] widePalette = new String[300];
            for (int i = 0; i < 4096; i++) {
                small[i] = i % 3;
                wide[i] = i % 300;
            }
            for (int i = 0; i < widePalette.length; i++) widePalette[i] = "minecraft:block_" + i;
            byte[] light = new byte[2048];
            Arrays.fill(light, (byte) 0xF0);
            WorldChunk chunk = new WorldChunk("minecraft:overworld", -3, 7, -4, List.of(
                    new WorldChunk.Section(null, null, biomes),
                    new WorldChunk.Section(new String[] {"minecraft:stone"}, null, biomes),
                    new WorldChunk.Section(new String[] {"minecraft:air", "minecraft:dirt", "minecraft:grass_block[snowy=false]"}, small, biomes),
                    new WorldChunk.Section(widePalette, wide, biomes)),
                    -5, List.of(new WorldChunk.Light(null, light), new WorldChunk.Light(light, null)),
                    List.of(new WorldChunk.BlockEntityData(42L, tag("sign"))));
            byte[] payload = WorldCodec.encodeChunk(chunk);
            WorldChunk back = WorldCodec.decodeChunk(payload);
            assertEquals(chunk.dimension(), back.dimension());
            assertEquals(List.of(-3, 7, -4, -5), List.of(back.cx(), back.cz(), back.minSection(), back.minLightSection()));
            assertEquals(chunk.sections().size(), back.sections().size());
            for (int i = 0; i < chunk.sections().size(); i++) {
                WorldChunk.Section s = chunk.sections().get(i), b = back.sections().get(i);
                assertArrayEquals(s.palette(), b.palette());
                assertArrayEquals(s.indices(), b.indices());
                assertArrayEquals(s.biomes(), b.biomes());
            }
            for (int i = 0; i < chunk.light().size(); i++) {
                assertArrayEquals(chunk.light().get(i).block(), back.light().get(i).block());
                assertArrayEquals(chunk.light().get(i).sky(), back.light().get(i).sky());
            }
            assertEquals(chunk.blockEntities(), back.blockEntities());
        }

        @Test
        void liveCodec() throws IOException {
            CameraPoses poses = new CameraPoses(1_700_000_000_000L, List.of(
                    new CameraPoses.Entry(A, 1, 2, 3, 180f, -90f, 1.62f), new CameraPoses.Entry(B, -1, 0, 9, 0f, 0f, 0.4f)));
            assertEquals(poses, LiveCodec.decodePoses(LiveCodec.encodePoses(poses)));
            List<CosmeticRow> rows = List.of(new CosmeticRow(A, "minecraft:carved_pumpkin", true, ""),
                    new CosmeticRow(B, "", false, "minecraft:heart"));
            assertEquals(rows, LiveCodec.decodeCosmetics(LiveCodec.encodeCosmetics(rows)));
            List<PetOut> pets = List.of(new PetOut(A, "Alex", "Rex", "dog", B, "minecraft:overworld", "", -1f));
            assertEquals(pets, LiveCodec.decodePets(LiveCodec.encodePets(pets)));
            List<PlayerSettings> settings = List.of(new PlayerSettings(A, 63, List.of(B)), new PlayerSettings(B, 5, List.of()));
            assertEquals(settings, LiveCodec.decodeSettings(LiveCodec.encodeSettings(settings)));
            List<ShardInfo> shards = List.of(new ShardInfo("lobby-2", "play.example.net", 25565, 4, 10),
                    new ShardInfo("viewer", "", 25565, 0, 0));
            assertEquals(shards, LiveCodec.decodeShards(LiveCodec.encodeShards(shards)));
            List<RosterEntry> roster = List.of(new RosterEntry(A, "Viewer1", NIL), new RosterEntry(B, "Viewer2", A));
            assertEquals(roster, LiveCodec.decodeRoster(LiveCodec.encodeRoster(roster)));
        }

        @Test
        void voiceCodec() throws IOException {
            byte[] opus = {9, 8, 7, -1, 0};
            VoiceData.Frame frame = new VoiceData.Frame(A, NIL, (byte) 1, true, opus);
            VoiceData.Frame frameBack = VoiceCodec.decodeFrame(VoiceCodec.encodeFrame(frame));
            assertEquals(List.of(frame.speaker(), frame.group(), frame.groupType(), frame.whispering()),
                    List.of(frameBack.speaker(), frameBack.group(), frameBack.groupType(), frameBack.whispering()));
            assertArrayEquals(opus, frameBack.opus());

            VoiceData.TalkBack talk = new VoiceData.TalkBack(B, "Viewer", A, opus);
            VoiceData.TalkBack talkBack = VoiceCodec.decodeTalkBack(VoiceCodec.encodeTalkBack(talk));
            assertEquals(List.of(talk.viewer(), talk.name(), talk.group()),
                    List.of(talkBack.viewer(), talkBack.name(), talkBack.group()));
            assertArrayEquals(opus, talkBack.opus());

            List<VoiceData.Group> groups = List.of(new VoiceData.Group(A, "Squad", (byte) 2, true, List.of(A, B), List.of(B)),
                    new VoiceData.Group(B, "Open", (byte) 1, false, List.of(), List.of()));
            assertEquals(groups, VoiceCodec.decodeGroups(VoiceCodec.encodeGroups(groups)));
        }

        @Test
        void transferPetAccount() throws IOException {
            TransferQuery query = new TransferQuery(17, A, "Alex", true);
            assertEquals(query, TransferCodec.decodeQuery(TransferCodec.encodeQuery(query)));
            TransferGrant grant = new TransferGrant(17, true, "ok", "0123456789abcdef0123456789abcdef", "play.example.net", 25565);
            assertEquals(grant, TransferCodec.decodeGrant(TransferCodec.encodeGrant(grant)));

            PetInput input = new PetInput(A, 1f, -1f, 270.5f, -50f, (byte) 0x0F);
            assertEquals(input, PetCodec.decodeInput(PetCodec.encodeInput(input)));

            AccountAction action = new AccountAction(A, "Alex", "pet.spawn", "{\"species\":\"dog\",\"near\":\"Sam\"}");
            assertEquals(action, AccountCodec.decodeAction(AccountCodec.encodeAction(action)));
            String json = "{\"k\":\"" + "v".repeat(512 * 1024) + "\"}";
            AccountSnapshot snapshot = new AccountSnapshot(A, json, json, "Bought a hat", (byte) 2, "streamer", "{}");
            assertEquals(snapshot, AccountCodec.decodeSnapshot(AccountCodec.encodeSnapshot(snapshot)));
        }
    }
}
