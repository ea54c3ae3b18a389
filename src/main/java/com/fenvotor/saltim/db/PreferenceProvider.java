/*
 * Redeclares preferenceService() from SaltDatabaseHelper.PreferenceServiceProvider to return
 * PreferenceService.
 */
package com.fenvotor.saltim.db;

import app.device.PreferenceService;

public interface PreferenceProvider extends SaltDatabaseHelper.PreferenceServiceProvider {
  @Override PreferenceService preferenceService();
}
