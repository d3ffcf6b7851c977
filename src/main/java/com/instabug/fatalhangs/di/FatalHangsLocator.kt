package com.instabug.fatalhangs.di

import com.instabug.fatalhangs.FatalHangThread
import com.instabug.fatalhangs.cache.FatalHangsRepository
import com.instabug.fatalhangs.configuration.FatalHangsConfigImpl
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.fatalhangs.sync.FatalHangsSyncer
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Executor

/** Holds the fatal hangs feature's shared instances, each built on first use. */
internal object FatalHangsLocator {
    /**
     * A default lazy is synchronized, so each instance is built once even when several threads ask
     * first.
     */
    private val configLazy = lazy { FatalHangsConfigImpl() }
    private val repositoryLazy = lazy { FatalHangsRepository() }
    /**
     * The syncer deletes through the same repository instance that the rest of the feature saves
     * with.
     */
    private val syncerLazy = lazy { FatalHangsSyncer(hangsRepository()) }

    fun fatalHangsConfig(): FatalHangsConfigImpl = configLazy.value

    fun hangsRepository(): FatalHangsRepository = repositoryLazy.value

    fun hangsSyncer(): FatalHangsSyncer = syncerLazy.value

    /** Runs the hangs' tasks one after another on the IO pool. */
    fun hangsExecutor(): Executor? = Executor { PoolProvider.postOrderedIOTask("fatal-hangs", it) }

    /** The saved hangs. */
    fun loadHangs(): List<FatalHang> = hangsRepository().getHangs()

    /**
     * Each call makes a new, unstarted thread. It shares the one config instance, so threshold
     * changes reach it.
     */
    fun createHangThread(onHang: (FatalHang) -> Unit): Thread = FatalHangThread(fatalHangsConfig(), onHang)
}
