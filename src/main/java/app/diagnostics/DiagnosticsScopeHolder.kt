/*
 * Holds the application IO coroutine scope that CrashReportSummary launches on.
 */
package app.diagnostics

import app.scope.AppIOScope

class DiagnosticsScopeHolder(val appIOScope: AppIOScope)
