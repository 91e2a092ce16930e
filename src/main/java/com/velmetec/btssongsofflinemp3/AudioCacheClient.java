package com.velmetec.btssongsofflinemp3;

// A client of the audio cache; the screen keeps one as a field.
public interface AudioCacheClient {
}
