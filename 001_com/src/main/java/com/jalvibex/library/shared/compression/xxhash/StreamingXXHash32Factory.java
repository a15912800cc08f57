package com.jalvibex.library.shared.compression.xxhash;

interface StreamingXXHash32Factory {
    StreamingXXHash32 create(int seed);
}
