package com.jalvibex.library.shared.compression.xxhash;

interface StreamingXXHash64Factory {
    StreamingXXHash64 create(long seed);
}
