/*
 * A ThreadFactory that passes every runnable to MainActivity.newTvBitmapThread, which creates the
 * thread.
 */
package com.meltevex.stagepro;

import java.util.concurrent.ThreadFactory;

public final class StageProThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return MainActivity.newTvBitmapThread(runnable);
    }
}
