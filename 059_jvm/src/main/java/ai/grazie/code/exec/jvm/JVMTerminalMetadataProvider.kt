/*
 * Exposes the user's home directory, user name and working directory from JVM system properties,
 * plus the SHELL environment variable, which is null when it is not set.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalMetadataProvider
import java.nio.file.Path

public object JVMTerminalMetadataProvider : TerminalMetadataProvider<Path> {
    override fun userhome(): Path {
        return Path.of(System.getProperty("user.home"))
    }

    override fun user(): String {
        return System.getProperty("user.name")
    }

    override fun current(): Path {
        return Path.of(System.getProperty("user.dir"))
    }

    override fun shell(): String? {
        return System.getenv("SHELL")
    }
}
