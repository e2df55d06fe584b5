package ai.grazie.code.features.java.completion.context

/**
 * The build output folders (Gradle's and Maven's) that Java completion leaves out when it gathers context.
 */
val javaDirsToIgnore = Regex("build|target")
