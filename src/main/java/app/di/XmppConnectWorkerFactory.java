package app.di;

import android.content.Context;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.WorkerParameters;

import com.fenvotor.saltim.workers.XMPPConnectWorker;

/**
 * Builds XMPPConnectWorker with the XMPP connection holder from the graph. HiltWorkerFactory calls it by the worker's class name.
 */
public final class XmppConnectWorkerFactory implements WorkerAssistedFactory<XMPPConnectWorker> {
  private final AppComponent.SwitchingProvider<?> provider;

  public XmppConnectWorkerFactory(AppComponent.SwitchingProvider<?> provider) {
    this.provider = provider;
  }

  @Override
  public XMPPConnectWorker create(Context context, WorkerParameters workerParameters) {
    return new XMPPConnectWorker(context, workerParameters, provider.component.xmppConnectionService());
  }
}
