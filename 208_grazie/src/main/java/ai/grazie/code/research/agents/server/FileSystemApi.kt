/*
 * Keeps one process-wide working directory and turns request paths into absolute paths under it,
 * reporting each problem as a ResolvedPath.Error value rather than an exception. resolveWorkingDir
 * checks the directory and resolvePath builds on it to confine a path; resolveFile,
 * resolveDirectory and relativize build on resolvePath, so each passes the earlier errors through
 * unchanged. Until SetWorkingDir has stored a directory, each of them returns an error. The nested
 * objects describe the POST endpoints by path and by request and response types, and setup binds
 * each one to its handler. VcsApi reads the same directory through resolveWorkingDir.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.server.application.Application
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.reflect.typeOf

/**
 * The working directory of the server and the file operations under it. Every path of a request is resolved
 * against [workingDir] and must stay inside it.
 */
object FileSystemApi {
    /** The directory that request paths are resolved against; null until SetWorkingDir sets it. */
    var workingDir: Path? = null

    /**
     * Holds either a usable path or the message to report; callers branch on it with when.
     */
    sealed class ResolvedPath {
        data class Success(val path: Path) : ResolvedPath()
        data class Error(val message: String) : ResolvedPath()
    }

    fun resolveWorkingDir(): ResolvedPath {
        val dir = workingDir ?: return ResolvedPath.Error("Working directory is not set")
        // The directory is checked on every call, so one that is removed after being set is
        // reported as missing.
        return if (Files.isDirectory(dir)) ResolvedPath.Success(dir) else ResolvedPath.Error("Working directory $dir does not exist")
    }

    /** [path] (relative to the working directory, or absolute) when it lies inside the working directory. */
    fun resolvePath(path: String): ResolvedPath {
        // The root is made absolute and normalized so that the startsWith check below compares it
        // with the resolved path in the same form.
        val root = when (val dir = resolveWorkingDir()) {
            is ResolvedPath.Success -> dir.path.toAbsolutePath().normalize()
            is ResolvedPath.Error -> return dir
        }
        val resolved = try {
            // An absolute argument replaces the root and a relative one is appended. normalize
            // then folds away . and .., so with root /w, "src/../a.txt" becomes /w/a.txt and
            // "../x" becomes /x.
            root.resolve(path).normalize()
        } catch (e: InvalidPathException) {
            // A string the file system cannot parse as a path becomes an error instead of
            // propagating the exception.
            return ResolvedPath.Error("Invalid path: $path")
        }
        // Path.startsWith compares whole name elements, so /w2/a is not inside /w even though the
        // strings share a prefix.
        return if (resolved.startsWith(root)) ResolvedPath.Success(resolved)
        else ResolvedPath.Error("Path $path is outside the working directory")
    }

    fun resolveFile(path: String): ResolvedPath = resolvePath(path).let {
        // Only a successful resolution is checked further; an error from resolvePath passes
        // through with its own message.
        if (it is ResolvedPath.Success && !Files.isRegularFile(it.path)) ResolvedPath.Error("File $path does not exist") else it
    }

    fun resolveDirectory(path: String): ResolvedPath = resolvePath(path).let {
        if (it is ResolvedPath.Success && !Files.isDirectory(it.path)) ResolvedPath.Error("Directory $path does not exist") else it
    }

    /** The path of [absolutePath] relative to the working directory. */
    fun relativize(absolutePath: String): ResolvedPath = when (val resolved = resolvePath(absolutePath)) {
        is ResolvedPath.Success -> ResolvedPath.Success(workingDir!!.toAbsolutePath().normalize().relativize(resolved.path))
        is ResolvedPath.Error -> resolved
    }

    /**
     * Takes no request body; only the response type is declared.
     */
    object GetWorkingDir : UnitTypedApi<GetWorkingDir.Response> {
        @Serializable
        data class Response(val workingDir: String)

        /**
         * Each TypeInfo pairs the reified Kotlin type with its class for the request or response
         * body.
         */
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/get-working-dir"
    }

    /** Sets the working directory, creating it when it does not exist. */
    object SetWorkingDir : TypedApi<SetWorkingDir.Request, Unit> {
        @Serializable
        data class Request(val workingDir: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/set-working-dir"
    }

    /** The entries of a directory, relative to the working directory. */
    object ListDirectory : TypedApi<ListDirectory.Request, ListDirectory.Response> {
        @Serializable
        data class Request(val directory: String)

        @Serializable
        data class Response(val listing: List<String>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/list-directory"
    }

    /**
     * The new file is named by its parent directory and its name, given separately, rather than by
     * one path.
     */
    object CreateFile : TypedApi<CreateFile.Request, Unit> {
        @Serializable
        data class Request(val parentDirectory: String, val name: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/create-file"
    }

    object CreateDirectory : TypedApi<CreateDirectory.Request, Unit> {
        @Serializable
        data class Request(val parentDirectory: String, val name: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/create-directory"
    }

    object DeleteFile : TypedApi<DeleteFile.Request, Unit> {
        @Serializable
        data class Request(val parentDirectory: String, val name: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/file-system/delete-file"
    }

    /**
     * Installs all six routes in one routing block on the application.
     */
    fun setup(application: Application): Routing = application.routing {
        endpoint(GetWorkingDir).handle { getWorkingDirHandler(it) }
        endpoint(SetWorkingDir).handle { setWorkingDirHandler(it) }
        endpoint(ListDirectory).handle { listDirectoryHandler(it) }
        endpoint(CreateFile).handle { FileSystemApiCreateFileHandler(this, it) }
        endpoint(CreateDirectory).handle { FileSystemApiCreateDirectoryHandler(this, it) }
        endpoint(DeleteFile).handle { deleteFileResponse(this, it) }
    }

    /**
     * Internal so that other code in this module can log under this object's name.
     */
    internal val logger: MPPLogger = LoggerFactory.create(FileSystemApi::class)
}
