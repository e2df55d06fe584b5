/*
 * Turns ensureTextsPresent on a given service object into a Kotlin Function2 value; callers pass a
 * texts_present_request and a continuation to the generic invoke, which casts both and forwards
 * through the typed overload.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.ensureTextsPresent used when binding the service.
final class EnsureTextsPresentReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    /**
     * The name and JVM descriptor passed here identify the target method for the reference's
     * equality and reflection, so they must match its real signature.
     */
    EnsureTextsPresentReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "ensureTextsPresent",
                "ensureTextsPresent(Lorg/jetbrains/embark/local/server/stubs/Embeddings$texts_present_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.texts_present_request request,
            Continuation<? super Embeddings.texts_present_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver)
                .ensureTextsPresent(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        return invoke((Embeddings.texts_present_request) request, (Continuation) completion);
    }
}
