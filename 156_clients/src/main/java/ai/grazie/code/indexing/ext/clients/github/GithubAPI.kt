/*
 * Describes the GitHub endpoint that reads a file from a repository as a typed external API.
 * Contents builds the request path from owner, repo and file path, uses GET, and supplies
 * serializable request and response classes with their type info for a generic client. Stacks
 * holds the base URL and apiVersion holds the version string.
 */
package ai.grazie.code.indexing.ext.clients.github

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedExternalApi
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GithubAPI {
    object Stacks {
        const val production = "https://api.github.com"
    }

    const val apiVersion = "2022-11-28"

    class Contents(owner: String, repo: String, path: String): TypedExternalApi<Contents.Request, Contents.Response> {
        @Serializable
        data class Request(
            val ref: String? = null,
        )

        @Serializable
        data class Response(
            val name: String,
            val path: String,
            val sha: String,
            val size: Int,
            val url: String,
            @SerialName("html_url")
            val htmlUrl: String,
            @SerialName("git_url")
            val gitUrl: String,
            @SerialName("download_url")
            val downloadUrl: String,
            val type: String,
            val content: String,
            val encoding: String
        )

        /**
         * TypeInfo pairs the full reflected type with its class.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/repos/$owner/$repo/contents/$path"

    }

}
