package app.di;

import android.content.Context;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.WorkerParameters;

import com.fenvotor.saltim.workers.VideoThumbnailWorker;

/**
 * Builds VideoThumbnailWorker, which takes nothing from the graph. HiltWorkerFactory calls it by the worker's class name.
 */
public final class VideoThumbnailWorkerFactory implements WorkerAssistedFactory<VideoThumbnailWorker> {
  public VideoThumbnailWorkerFactory() {
  }

  @Override
  public VideoThumbnailWorker create(Context context, WorkerParameters workerParameters) {
    return new VideoThumbnailWorker(context, workerParameters);
  }
}
