/*
 * Saves and loads arena snapshots as gzip-compressed binary files under snapshots/<arena>.kab in
 * the data folder, and writes a small JSON metadata file next to each one. The layout is an int
 * palette count, then for each entry an int byte length and the UTF-8 text of its block data.
 * After that come an int block count and that many longs. loadSnapshot reads the fields back in
 * exactly this order and rebuilds each palette entry from its text, so any change to the writer
 * must be matched in the reader.
 */
package com.drarelix.kaizerregen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

public class SnapshotEngine {

    private final File dataFolder;

    public SnapshotEngine(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void saveSnapshot(ArenaRegion arena, long[] snapshotBlocks, List<BlockData> palette) throws IOException {
        File snapshotDir = new File(dataFolder, "snapshots");
        if (!snapshotDir.exists()) {
            snapshotDir.mkdirs();
        }

        File kabFile = new File(snapshotDir, arena.getName() + ".kab");

        // The stream is closed before writeMeta runs, so the gzip trailer is written and the
        // recorded file size is final.
        try (DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(kabFile)))) {
            // The length written is the UTF-8 byte count, not the character count, so multi-byte
            // characters read back intact.
            dos.writeInt(palette.size());
            for (BlockData data : palette) {
                String str = data.getAsString();
                byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }

            // Blocks are written in the order given, without sorting; RestoreManager's binary
            // search depends on that order.
            dos.writeInt(snapshotBlocks.length);
            for (long block : snapshotBlocks) {
                dos.writeLong(block);
            }
        }

        writeMeta(arena, snapshotBlocks.length, kabFile.length());
    }

    public SnapshotView loadSnapshot(ArenaRegion arena) throws IOException {
        File kabFile = new File(dataFolder, "snapshots/" + arena.getName() + ".kab");
        // Null tells the caller there is no snapshot; read or decompression failures throw
        // IOException instead.
        if (!kabFile.exists()) {
            return null;
        }

        try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(kabFile)))) {
            int paletteSize = dis.readInt();
            List<BlockData> palette = new ArrayList<>(paletteSize);
            
            for (int i = 0; i < paletteSize; i++) {
                int strLen = dis.readInt();
                byte[] bytes = new byte[strLen];
                dis.readFully(bytes);
                String str = new String(bytes, StandardCharsets.UTF_8);
                palette.add(Bukkit.createBlockData(str));
            }

            int blockCount = dis.readInt();
            long[] blocks = new long[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blocks[i] = dis.readLong();
            }

            return new SnapshotView(arena, palette, blocks);
        }
    }

    /**
     * savedAt is epoch milliseconds at write time, and fileSizeBytes is the compressed size of the
     * .kab file.
     */
    private void writeMeta(ArenaRegion arena, int blockCount, long fileSizeBytes) throws IOException {
        File snapshotDir = new File(dataFolder, "snapshots");
        File metaFile = new File(snapshotDir, arena.getName() + ".meta.json");
        
        String json = "{\n" +
                "  \"name\": \"" + arena.getName() + "\",\n" +
                "  \"world\": \"" + arena.getWorldName() + "\",\n" +
                "  \"blockCount\": " + blockCount + ",\n" +
                "  \"savedAt\": " + System.currentTimeMillis() + ",\n" +
                "  \"fileSizeBytes\": " + fileSizeBytes + "\n" +
                "}";
        
        try (FileWriter fw = new FileWriter(metaFile)) {
            fw.write(json);
        }
    }

    /**
     * Each delete result is ignored, so missing files are passed over quietly.
     */
    public void deleteSnapshot(ArenaRegion arena) {
        File snapshotDir = new File(dataFolder, "snapshots");
        new File(snapshotDir, arena.getName() + ".kab").delete();
        new File(snapshotDir, arena.getName() + ".meta.json").delete();
    }
}
