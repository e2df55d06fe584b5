/*
 * Runs a few git commands in the repository at FileSystemApi's working directory and serves them
 * as POST endpoints. Each request object maps to one GitProvider method, and every method goes
 * through run. run looks up the working directory afresh on each call, so a later SetWorkingDir
 * changes where the next command runs. All commands answer with git's printed output wrapped in
 * the shared Response type, and one GitProvider instance serves every request.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.vcs.jvm.JVMGitProviderBase
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import io.ktor.server.application.Application
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.io.IOException
import kotlin.reflect.typeOf

/**
 * Git operations on the repository in the working directory.
 */
object VcsApi {
    /** What git printed. */
    @Serializable
    data class Response(val output: String)

    /** Runs the `git` program in the working directory; a failing command throws an IOException. */
    class GitProvider : JVMGitProviderBase() {
        /**
         * git branch creates the new branch at the current commit but does not check it out.
         */
        suspend fun branch(branchName: String): Response = run("branch", branchName)

        suspend fun checkout(branchName: String): Response = run("checkout", branchName)

        /** Commits all changes of the working tree. */
        suspend fun commit(commitMessage: String): Response {
            // Staging with --all first brings new and deleted files into the commit too. If this
            // step throws, the commit is not attempted, and only the commit's output is returned.
            run("add", "--all")
            return run("commit", "-m", commitMessage)
        }

        /** Drops the last [commitsCount] commits and their changes. */
        suspend fun reset(commitsCount: Int): Response = run("reset", "--hard", "HEAD~$commitsCount")

        /**
         * An unset or missing working directory is raised as an IOException carrying the
         * resolver's message, so git is not started in that case.
         */
        private suspend fun run(vararg arguments: String): Response =
            when (val dir = FileSystemApi.resolveWorkingDir()) {
                is FileSystemApi.ResolvedPath.Success -> Response(git(*arguments, repositoryRoot = dir.path))
                is FileSystemApi.ResolvedPath.Error -> throw IOException(dir.message)
            }
    }

    val gitProvider: GitProvider = GitProvider()

    object GitBranch : TypedApi<GitBranch.Request, Response> {
        @Serializable
        data class Request(val branchName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-branch"
    }

    object GitCheckout : TypedApi<GitCheckout.Request, Response> {
        @Serializable
        data class Request(val branchName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-checkout"
    }

    object GitCommit : TypedApi<GitCommit.Request, Response> {
        @Serializable
        data class Request(val commitMessage: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-commit"
    }

    /**
     * commitsCount is put into HEAD~n unchanged: 2 gives git reset --hard HEAD~2.
     */
    object GitReset : TypedApi<GitReset.Request, Response> {
        @Serializable
        data class Request(val commitsCount: Int)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-reset"
    }

    /**
     * Binds the four git routes to their handlers in one routing block.
     */
    fun setup(application: Application): Routing = application.routing {
        endpoint(GitBranch).handle { handleGitBranch(it) }
        endpoint(GitCheckout).handle { handleGitCheckout(it) }
        endpoint(GitCommit).handle { handleGitCommit(it) }
        endpoint(GitReset).handle { handleGitReset(it) }
    }
}
