package com.ixvelix.android.plugin.ipc;

parcelable SyncStatus;
