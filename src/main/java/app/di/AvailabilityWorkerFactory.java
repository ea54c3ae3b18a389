package app.di;

import android.content.Context;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.WorkerParameters;

import com.fenvotor.saltim.workers.AvailabilityWorker;

/**
 * Builds AvailabilityWorker, which takes nothing from the graph. HiltWorkerFactory calls it by the worker's class name.
 */
public final class AvailabilityWorkerFactory implements WorkerAssistedFactory<AvailabilityWorker> {
  public AvailabilityWorkerFactory() {
  }

  @Override
  public AvailabilityWorker create(Context context, WorkerParameters workerParameters) {
    return new AvailabilityWorker(context, workerParameters);
  }
}
