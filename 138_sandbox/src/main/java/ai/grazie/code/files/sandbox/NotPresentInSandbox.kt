package ai.grazie.code.files.sandbox

import ai.grazie.code.files.vfs.VirtualPath

/** Fails the access to [path], which the sandbox does not show. */
internal fun notPresentInSandbox(path: VirtualPath): Nothing =
    throw IllegalArgumentException("Path is not present in the sandbox: $path")
