package com.fenvotor.saltim.db;

import preferences.PreferenceService;

/**
 * Redeclares the inherited accessor so that it returns a PreferenceService.
 */
public interface PreferenceProvider extends PreferenceServiceAccess.PreferenceServiceProvider {
  @Override PreferenceService preferenceService();
}
