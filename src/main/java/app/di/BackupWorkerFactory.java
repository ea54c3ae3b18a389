package app.di;

import android.content.Context;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.WorkerParameters;

import com.fenvotor.saltim.workers.backup.BackupWorker;

/**
 * Builds BackupWorker with the backup scheduler from the graph. HiltWorkerFactory calls it by the worker's class name.
 */
public final class BackupWorkerFactory implements WorkerAssistedFactory<BackupWorker> {
  private final AppComponent.SwitchingProvider<?> provider;

  public BackupWorkerFactory(AppComponent.SwitchingProvider<?> provider) {
    this.provider = provider;
  }

  @Override
  public BackupWorker create(Context context, WorkerParameters workerParameters) {
    return new BackupWorker(context, workerParameters, provider.component.backupManager());
  }
}
