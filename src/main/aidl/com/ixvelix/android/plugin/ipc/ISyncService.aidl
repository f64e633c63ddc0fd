package com.ixvelix.android.plugin.ipc;

import com.ixvelix.android.plugin.ipc.Request;
import com.ixvelix.android.plugin.ipc.RequestResult;
import com.ixvelix.android.plugin.ipc.ResultChunk;
import com.ixvelix.android.plugin.ipc.SyncStatus;

/**
 * The plugin's sync service, bound by the host app through SyncProtocol.getServiceIntent().
 */
interface ISyncService {
    int serviceVersion();
    boolean hasConnectivity();
    SyncStatus getStatus();
    RequestResult sendRequest(in Request request);
    ResultChunk getChunk(long identifier, int chunk);
}
