/*
 * Entry point that hands the command-line arguments to CreateProjectCommand.
 */
package ai.grazie.code.agents.project.generate.cli.cloud

fun main(args: Array<String>) = CreateProjectCommand().main(args)
