package com.quanetia.android.biometric.module.fingerprint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the capture threads of every sensor on one shared executor, made again on the first
 * capture after a destroy.
 */
final class FingerprintCaptureThreadPool {
    /**
     * Null until the first execute, and again after each destroy.
     */
    private static ExecutorService executorService = null;
    private static List<FingerprintCaptureThread> captureThreadList = new ArrayList<FingerprintCaptureThread>();

    public static synchronized void execute(FingerprintCaptureThread captureThread) {
        if (executorService == null) {
            // A cached pool adds a thread for each capture running, so the captures of several
            // sensors run at the same time.
            executorService = Executors.newCachedThreadPool();
        }
        // Every thread run since the last destroy stays here, finished or not.
        captureThreadList.add(captureThread);
        executorService.execute(captureThread);
    }

    /**
     * Cancels every thread that the pool runs, then shuts the executor down.
     */
    public static synchronized void destroy() {
        for (FingerprintCaptureThread captureThread : captureThreadList) {
            // shutdown doesn't interrupt running tasks, so a capture thread ends only through its
            // cancel.
            captureThread.cancel();
        }
        captureThreadList.clear();
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }
}
