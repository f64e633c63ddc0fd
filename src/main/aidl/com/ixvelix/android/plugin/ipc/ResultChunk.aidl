package com.ixvelix.android.plugin.ipc;

parcelable ResultChunk;
