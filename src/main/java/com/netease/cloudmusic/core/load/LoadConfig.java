/*
 * Holds the Executor handed to the loading code, built only through Builder; when no executor was
 * set, or null was set, the constructor falls back to a self-sizing ThreadPoolExecutor.
 */
package com.netease.cloudmusic.core.load;

import com.netease.cloudmusic.mini.common.INoProguard;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoadConfig implements INoProguard {

    private Executor mExecutor;

    private LoadConfig(Builder builder) {
        mExecutor = builder.mExecutor;

        if (mExecutor == null) {
            mExecutor = createDefaultExecutor();
        }
    }

    private Executor createDefaultExecutor() {
        int nCpu = Runtime.getRuntime().availableProcessors();
        // Core size is the CPU count minus one, clamped to the range 2 to 4: 8 CPUs give
        // min(7,4)=4, and a single CPU gives max(2,0)=2.
        int nCorePool = Math.max(2, Math.min(nCpu - 1, 4));
        int maximumPoolSize = nCpu * 2 + 1;
        long keepAlive = 30;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                nCorePool,
                maximumPoolSize,
                keepAlive, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after 30 idle seconds, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public static final class Builder implements INoProguard {

        private Executor mExecutor;

        public LoadConfig build() {
            return new LoadConfig(this);
        }

        public Builder setExecutor(Executor executor) {
            mExecutor = executor;
            return this;
        }
    }
}
