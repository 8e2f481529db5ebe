/*
 * Names the fill strategies a restore can be run with.
 */
package com.drarelix.kaizerregen;

public enum FillMode {
    INSTANT,
    LAYER_BY_LAYER,
    LAYER_WAVE,
    CHUNK_BY_CHUNK,
    SPIRAL,
    SLOW_DRIP,
    BURST_IDLE,
    ASYNC_PREVIEW
}
