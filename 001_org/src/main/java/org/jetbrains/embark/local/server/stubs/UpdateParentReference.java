/*
 * Turns updateParent on one service instance into a suspend function value taking an
 * update_parent_request and a continuation; the generic invoke casts both and hands them to the
 * typed invoke.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.updateParent used when binding the service.
final class UpdateParentReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    /**
     * The receiver is stored as Object and only cast when invoked, so passing a non-service object
     * fails at call time rather than construction.
     */
    UpdateParentReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "updateParent",
                "updateParent(Lorg/jetbrains/embark/local/server/stubs/Embeddings$update_parent_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.update_parent_request request,
            Continuation<? super Embeddings.update_parent_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).updateParent(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        return invoke((Embeddings.update_parent_request) request, (Continuation) completion);
    }
}
