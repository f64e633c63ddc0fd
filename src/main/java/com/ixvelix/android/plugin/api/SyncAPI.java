/*
 * Holds the production base URL for the sync API as a constant.
 */
package com.ixvelix.android.plugin.api;

public final class SyncAPI {
  public static final String PRODUCTION_ENDPOINT = "https://api.service.example/v2/";
}
