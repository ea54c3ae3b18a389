package app.diagnostics

import app.scope.UiScope

/**
 * Holds the scope that CrashReportSummary launches its crash-reporting setup in.
 */
class DiagnosticsScopeHolder(val appIOScope: UiScope)
