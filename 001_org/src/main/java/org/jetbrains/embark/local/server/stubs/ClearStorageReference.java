/*
 * Wraps the service object's clearStorage suspend method as a two-argument Kotlin function; the
 * untyped invoke casts its arguments and defers to the typed invoke, which calls the method on the
 * stored receiver.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.clearStorage used when binding the service.
final class ClearStorageReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    /**
     * Arity 2 counts the request and the continuation; the receiver is only cast when invoked, so
     * a wrong type fails there, not here.
     */
    ClearStorageReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "clearStorage",
                "clearStorage(Lorg/jetbrains/embark/local/server/stubs/Embeddings$clear_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.clear_request request, Continuation<? super Embeddings.clear_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).clearStorage(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        return invoke((Embeddings.clear_request) request, (Continuation) completion);
    }
}
