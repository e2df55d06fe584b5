package ai.grazie.model.cloud

/**
 * An API that takes no request body and answers with [ResponseType].
 */
interface UnitTypedApi<ResponseType : Any> : API {
    val responseType: TypeInfo<ResponseType>
}
