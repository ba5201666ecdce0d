/*
 * Speech recognition service that recognizes nothing: each start request gets an immediate server
 * error, and cancel and stop do nothing.
 */
package il.evlatix.phoneagent;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

public final class AgentRecognitionService extends RecognitionService {

    @Override public void onStartListening(Intent i, Callback cb) {
        // Recognition is not offered here; report a server error.
        try {
            if (cb != null) cb.error(SpeechRecognizer.ERROR_SERVER);
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void onCancel(Callback cb) {}
    @Override public void onStopListening(Callback cb) {}

    /** Rethrows a checked exception unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as is,
        // without being wrapped.
        throw (T) thrown;
    }
}
