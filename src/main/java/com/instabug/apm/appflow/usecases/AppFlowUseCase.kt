package com.instabug.apm.appflow.usecases

/** An app flow use case, run with its one argument; see each use case for the argument's type. */
interface AppFlowUseCase {
    /**
     * Callers cast the result: BackgroundUseCase returns Boolean?, EndFlowUseCase returns Unit.
     */
    operator fun invoke(params: Any?): Any?
}
