/*
 * Models the authentication flow of one server product, taking name and display from that product
 * and building its login route from path; serialization is delegated to
 * ProductsAuthFlow.Serializer.
 */
package ai.grazie.auth.product.model.api.auth

import ai.grazie.auth.product.model.Product
import ai.grazie.auth.product.model.api.products.ProductsAuthFlow
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.model.cloud.utils.APIUtils
import kotlinx.serialization.Serializable

/**
 * "Generic" authentication for server products
 */
@Serializable(with = ProductsAuthFlow.Serializer::class)
public class ServerProductAuthFlow(
    override val product: Product,
    public val path: String,
    public val parameter: String
) : AuthFlowWithProduct, AuthFlow() {
    public override val name: String = product.name
    public override val display: String = product.display
    /**
     * For example, path "sso" yields "/auth/sso/login".
     */
    public override val login: UnitTypedApi<Unit> = APIUtils.absolute("/auth/$path/login")

    public companion object
}
