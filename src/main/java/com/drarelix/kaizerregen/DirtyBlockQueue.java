/*
 * Holds packed block positions in a growable long array that is read front to back by a head
 * cursor, and can reorder them with one of three quicksorts before draining. add appends at size,
 * while poll and peek read at head. Nothing is ever removed, so getTotalSize counts every entry
 * added and getRemaining counts those not yet polled. Each sort copies the first size entries,
 * orders them with its own comparator through a Lomuto partition, and writes them back in place.
 * Coordinates come from BlockPosUtil's relative getters.
 */
package com.drarelix.kaizerregen;

import java.util.Arrays;

public class DirtyBlockQueue {
    private long[] queue;
    /**
     * Entries in the range [head, size) are still unread; indices below head have already been
     * polled.
     */
    private int size;
    private int head;

    public DirtyBlockQueue(int initialCapacity) {
        this.queue = new long[initialCapacity];
        this.size = 0;
        this.head = 0;
    }

    public void add(long packed) {
        // Capacity doubles when full, so the constructor needs a positive initial capacity: with 0
        // the copy stays at length 0 and the write below throws.
        if (size >= queue.length) {
            queue = Arrays.copyOf(queue, queue.length * 2);
        }
        queue[size++] = packed;
    }

    public boolean isEmpty() {
        return head >= size;
    }

    public int getRemaining() {
        return size - head;
    }

    public int getTotalSize() {
        return size;
    }

    public long poll() {
        // Callers check isEmpty first; reading past size throws instead of returning a sentinel
        // value.
        if (isEmpty()) throw new IllegalStateException("Queue is empty");
        return queue[head++];
    }

    public long peek() {
        if (isEmpty()) throw new IllegalStateException("Queue is empty");
        return queue[head];
    }

    public void sortByYAndChunk() {
        if (size == 0) return;
        // Only the first size slots are sorted, because the spare slots left by doubling hold
        // unused zeros that must stay out of the order.
        long[] active = Arrays.copyOfRange(queue, 0, size);
        primitiveQuickSort(active, 0, active.length - 1);
        System.arraycopy(active, 0, queue, 0, active.length);
    }

    private void primitiveQuickSort(long[] arr, int low, int high) {
        if (low < high) {
            int pi = partition(arr, low, high);
            primitiveQuickSort(arr, low, pi - 1);
            primitiveQuickSort(arr, pi + 1, high);
        }
    }

    private int partition(long[] arr, int low, int high) {
        // The last element is the pivot, and i marks the end of the run not greater than it. The
        // final swap puts the pivot at i + 1, which is its sorted place and the split point for
        // the recursion.
        long pivot = arr[high];
        int i = (low - 1);
        for (int j = low; j < high; j++) {
            if (comparePacked(arr[j], pivot) <= 0) {
                i++;
                long temp = arr[i];
                arr[i] = arr[j];
                arr[j] = temp;
            }
        }
        long temp = arr[i + 1];
        arr[i + 1] = arr[high];
        arr[high] = temp;
        return i + 1;
    }

    /**
     * Orders by Y, then by chunk column (x >> 4, then z >> 4), then by x and z, so each layer
     * finishes before the next and blocks of one chunk column stay together. Example: (x=17, y=0)
     * precedes (x=2, y=1) because Y decides first; at equal Y, x=15 (chunk 0) precedes x=16 (chunk
     * 1).
     */
    private int comparePacked(long a, long b) {
        int yA = com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(a);
        int yB = com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(b);
        if (yA != yB) return Integer.compare(yA, yB);

        int xA = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(a);
        int zA = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(a);
        int xB = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(b);
        int zB = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(b);

        int cxA = xA >> 4, czA = zA >> 4;
        int cxB = xB >> 4, czB = zB >> 4;

        if (cxA != cxB) return Integer.compare(cxA, cxB);
        if (czA != czB) return Integer.compare(czA, czB);

        if (xA != xB) return Integer.compare(xA, xB);
        return Integer.compare(zA, zB);
    }

    public void sortByChunkDistance(int centroidCx, int centroidCz) {
        if (size == 0) return;
        long[] active = Arrays.copyOfRange(queue, 0, size);
        primitiveQuickSortDistance(active, 0, active.length - 1, centroidCx, centroidCz);
        System.arraycopy(active, 0, queue, 0, active.length);
    }

    private void primitiveQuickSortDistance(long[] arr, int low, int high, int cx, int cz) {
        if (low < high) {
            int pi = partitionDistance(arr, low, high, cx, cz);
            primitiveQuickSortDistance(arr, low, pi - 1, cx, cz);
            primitiveQuickSortDistance(arr, pi + 1, high, cx, cz);
        }
    }

    private int partitionDistance(long[] arr, int low, int high, int centX, int centZ) {
        long pivot = arr[high];
        int i = (low - 1);
        for (int j = low; j < high; j++) {
            if (compareChunkDistance(arr[j], pivot, centX, centZ) <= 0) {
                i++;
                long temp = arr[i];
                arr[i] = arr[j];
                arr[j] = temp;
            }
        }
        long temp = arr[i + 1];
        arr[i + 1] = arr[high];
        arr[high] = temp;
        return i + 1;
    }

    /**
     * Ranks by Manhattan distance in chunks from the given centre, then by chunk x, chunk z and Y.
     * With centre (0,0), chunks (1,1) and (2,0) tie at distance 2 and chunk x puts (1,1) first,
     * while (0,3) at distance 3 follows both. Blocks in one chunk at the same Y compare equal, so
     * their order is left to the partitioning.
     */
    private int compareChunkDistance(long a, long b, int centX, int centZ) {
        int cxA = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(a) >> 4;
        int czA = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(a) >> 4;
        int cxB = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(b) >> 4;
        int czB = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(b) >> 4;

        int distA = Math.abs(cxA - centX) + Math.abs(czA - centZ);
        int distB = Math.abs(cxB - centX) + Math.abs(czB - centZ);

        if (distA != distB) return Integer.compare(distA, distB);
        
        // Secondary tie-breaking
        if (cxA != cxB) return Integer.compare(cxA, cxB);
        if (czA != czB) return Integer.compare(czA, czB);
        return Integer.compare(com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(a), com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(b));
    }

    public void sortByYAndWaveDistance(int centX, int centZ) {
        if (size == 0) return;
        long[] active = Arrays.copyOfRange(queue, 0, size);
        primitiveQuickSortWave(active, 0, active.length - 1, centX, centZ);
        System.arraycopy(active, 0, queue, 0, active.length);
    }

    private void primitiveQuickSortWave(long[] arr, int low, int high, int cx, int cz) {
        if (low < high) {
            int pi = partitionWave(arr, low, high, cx, cz);
            primitiveQuickSortWave(arr, low, pi - 1, cx, cz);
            primitiveQuickSortWave(arr, pi + 1, high, cx, cz);
        }
    }

    private int partitionWave(long[] arr, int low, int high, int centX, int centZ) {
        long pivot = arr[high];
        int i = (low - 1);
        for (int j = low; j < high; j++) {
            if (compareWaveDistance(arr[j], pivot, centX, centZ) <= 0) {
                i++;
                long temp = arr[i];
                arr[i] = arr[j];
                arr[j] = temp;
            }
        }
        long temp = arr[i + 1];
        arr[i + 1] = arr[high];
        arr[high] = temp;
        return i + 1;
    }

    /**
     * Sorts by Y, then by Chebyshev distance in blocks from (centX, centZ), so each layer grows
     * outward in square rings. Unlike sortByChunkDistance, the centre is given in blocks rather
     * than chunks. With centre (5,5), x=8, z=4 has distance max(3,1)=3 and comes before x=5, z=9
     * at distance 4. Equal distances return 0, which leaves no fixed order within a ring.
     */
    private int compareWaveDistance(long a, long b, int centX, int centZ) {
        int yA = com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(a);
        int yB = com.drarelix.kaizerregen.util.BlockPosUtil.getYRel(b);
        if (yA != yB) return Integer.compare(yA, yB);

        int xA = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(a);
        int zA = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(a);
        int xB = com.drarelix.kaizerregen.util.BlockPosUtil.getXRel(b);
        int zB = com.drarelix.kaizerregen.util.BlockPosUtil.getZRel(b);

        int distA = Math.max(Math.abs(xA - centX), Math.abs(zA - centZ));
        int distB = Math.max(Math.abs(xB - centX), Math.abs(zB - centZ));

        return Integer.compare(distA, distB);
    }
}
