/*
 * Reports the current shell, working directory, user name and home directory from environment
 * variables and JVM system properties.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalMetadataProvider
import java.io.File

public object JVMTerminalMetadataProvider : TerminalMetadataProvider<File> {
    /**
     * Null when SHELL is unset.
     */
    override fun shell(): String? = System.getenv("SHELL")

    override fun path(): File = File(System.getProperty("user.dir"))

    override fun user(): String = System.getProperty("user.name")

    override fun userhome(): File = File(System.getProperty("user.home"))
}
