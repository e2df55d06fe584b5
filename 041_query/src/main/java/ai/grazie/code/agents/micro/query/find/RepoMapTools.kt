/*
 * Exposes a repository map to an agent as three text-returning tools: one ranks files against
 * query terms, one looks up symbol definitions with source snippets, and one lists files linked to
 * a given file. Each tool holds the same three values: a root path, a RepoMap and a read-only file
 * system. It asks the map for paths and then uses the file system to print them relative to the
 * root. The three extension functions on ToolStage.Builder register one tool each. Every execute
 * catches any Exception and returns its message as ordinary text, so callers never see a thrown
 * error.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object RepoMapTools {
	/**
	 * Registers a GetRelevantFilesTool built from the given root, map and file system on this
	 * stage builder; the two functions below do the same for the other tools.
	 */
	fun <Path> ToolStage.Builder.relevantFiles(
		root: Path,
		repoMap: RepoMap<Path, *>,
		fs: FileSystemProvider.ReadOnly<Path>,
	) {
		tool(GetRelevantFilesTool(root, repoMap, fs))
	}

	fun <Path> ToolStage.Builder.symbolDefinitions(
		root: Path,
		repoMap: RepoMap<Path, *>,
		fs: FileSystemProvider.ReadOnly<Path>,
	) {
		tool(FindSymbolDefinitionsTool(root, repoMap, fs))
	}

	fun <Path> ToolStage.Builder.relatedFiles(
		root: Path,
		repoMap: RepoMap<Path, *>,
		fs: FileSystemProvider.ReadOnly<Path>,
	) {
		tool(FindRelatedFilesTool(root, repoMap, fs))
	}

	class GetRelevantFilesTool<Path>(
		private val root: Path,
		private val repoMap: RepoMap<Path, *>,
		private val fs: FileSystemProvider.ReadOnly<Path>,
	) : Tool<GetRelevantFilesTool.Args, ToolResult.Text>() {
		/**
		 * The limit defaults to 10 when the argument is missing from the serialized input.
		 */
		@Serializable
		data class Args(val query: String, val limit: Int = 10) : Tool.Args

		override val argsSerializer: KSerializer<Args> = Args.serializer()

		companion object {
			private val logger = LoggerFactory.create("ai.grazie.code.agents.micro.context.GetRelevantFilesTool")

			val descriptor = ToolDescriptor(
				name = "get_relevant_files",
				description = text {
					+"This tool retrieves the most relevant files from the repository map based on a query. "
					+"It uses a graph of code references to determine file importance and relevance. "
					+"The query should contain ONLY terms that might appear in file names or code identifiers. "
					+"Results are ranked by relevance to the query and importance in the codebase."
				},
				listOf(
					ToolParameterDescriptor(
						"query",
						text {
							+"The query string used to find relevant files. "
							+"This should ONLY contain terms that might appear in file names or code identifiers. "
							+"Multiple terms can be provided to improve search accuracy, e.g. `server get_client database_query"
						},
						type = ToolParameterType.String,
					)
				),
				listOf(
					ToolParameterDescriptor(
						"limit",
						text {
							+"The maximum number of files to return. "
							+"Defaults to 10 if not specified."
						},
						type = ToolParameterType.Integer,
					)
				)
			)
		}

		override val descriptor = Companion.descriptor

		override suspend fun execute(args: Args): ToolResult.Text {
			return try {
				// Splits on spaces, commas and periods and drops blank pieces, so "server
				// get_client, db.query" gives the set {server, get_client, db, query}; duplicates
				// collapse in the set.
				val identifiers =
					args.query
						.split(" ", ",", ".")
						.filter { it.isNotBlank() }
						.map { it.trim() }
						.toSet()

				logger.info { "Code entities extracted from the query: $identifiers" }

				// Entries are printed in the order the returned map iterates them; no sorting or
				// filtering happens here.
				val scoredFiles = repoMap.getScores(identifiers)

				val result = buildString {
					// The header echoes the requested limit even when fewer files come back.
					appendLine("Top ${args.limit} Most Relevant Files:")

					// A negative limit makes take throw IllegalArgumentException, which the catch
					// below turns into the error text.
					scoredFiles.entries.take(args.limit).forEachIndexed { index, (file, score) ->
						val relativized = fs.relativize(root, file)
						appendLine("${index + 1}. $relativized (Score: $score)")
					}
				}

				ToolResult.Text(result)
			} catch (e: Exception) {
				logger.error { "Error retrieving top files: ${e.message}" }
				ToolResult.Text("Error retrieving top files: ${e.message}")
			}
		}
	}

	class FindSymbolDefinitionsTool<Path>(
		private val root: Path,
		private val repoMap: RepoMap<Path, *>,
		private val fs: FileSystemProvider.ReadOnly<Path>,
	) : Tool<FindSymbolDefinitionsTool.Args, ToolResult.Text>() {
		companion object {
			private val logger = LoggerFactory.create("ai.grazie.code.agents.micro.context.FindSymbolDefinitionsTool")

			val descriptor = ToolDescriptor(
				name = "find_function_or_class_definitions",
				description = text {
					+"Find files that define a function or class of a given name"
					+"Prefer it over other search tools for function/class name lookups."
				},
				listOf(
					ToolParameterDescriptor(
						name = "name",
						description = text {
							+"The exact name to find definitions for."
							+"Do not use regex syntax."
						},
						type = ToolParameterType.String,
					),
				)
			)
		}

		@Serializable
		data class Args(val name: String) : Tool.Args

		override val argsSerializer = Args.serializer()
		override val descriptor = Companion.descriptor

		public override suspend fun execute(args: Args): ToolResult.Text {
			return try {
				// Records whether the fuzzy retry ran, which only changes the header wording in
				// the result.
				var fuzzy = false
				// Both the exact lookup and the fuzzy lookup are capped at 10 definitions before
				// the snippets are built.
				var definitions = repoMap.getDefinitions(args.name).take(10).toList()
				if (definitions.isEmpty()) {
					// no exact hits: fall back to a fuzzy lookup
					fuzzy = true
					definitions = repoMap.getDefinitions(args.name, true).take(10).toList()
				}
				// Each definition rereads the whole file, so a file with several hits is read once
				// per hit. A read failure here sends the whole call to the catch and drops every
				// result.
				val snippets = definitions.map { (_, sourcePosition) ->
					val content = fs.text(sourcePosition.path)
					// Converts the character offset into a line position in that content, so the
					// excerpt starts at column 0 of the definition's line.
					val position = Documents.toPosition(sourcePosition.offset, content)
					// The excerpt runs from 4 lines before the definition's line to 20 lines after it.
					content.excerpt(
						DocumentProvider.DocumentRange(position.copy(position.line, 0), position.copy(position.line + 17, 0)),
						4
					)
				}
				logger.info { "Found ${snippets.size} definitions for symbol: ${args.name}" }
				val result = buildString {
					// An empty list here means neither the exact lookup nor the fuzzy lookup found
					// anything.
					if (snippets.isEmpty()) {
						appendLine("No definitions found.")
					} else {
						if (fuzzy) {
							appendLine("No '${args.name}' exact match found. Similar definitions found in the following files:")
						} else {
							appendLine("Definitions for '${args.name}' found in the following files:")
						}

						// Definitions and snippets were built from the same list, so zip pairs
						// each name with its own excerpt and loses nothing.
						definitions.zip(snippets).forEachIndexed { index, (definition, snippet) ->
							val (name, sourcePosition) = definition
							val path = fs.relativize(root, sourcePosition.path)
							appendLine("${index + 1}. '$name' in $path")
							appendLine("Snippet from file:")
							// Uses append, not appendLine, so any line break between entries comes
							// from the end of the snippet text.
							append(snippet)
						}
					}
				}
				ToolResult.Text(result)
			} catch (e: Exception) {
				logger.error { "Error retrieving definitions: ${e.message}" }
				ToolResult.Text("Error retrieving definitions: ${e.message}")
			}
		}
	}

	class FindRelatedFilesTool<Path>(
		val root: Path,
		val repoMap: RepoMap<Path, *>,
		val fs: FileSystemProvider.ReadOnly<Path>,
	) : Tool<FindRelatedFilesTool.Args, ToolResult.Text>() {
		@Serializable
		data class Args(val path: String, val limit: Int = 10) : Tool.Args
		override val argsSerializer: KSerializer<Args> = Args.serializer()

		companion object {
			private val logger = LoggerFactory.create("ai.grazie.code.agents.micro.context.FindRelatedFilesTool")

			val descriptor = ToolDescriptor(
				name = "find_related_files",
				description = text {
					+"This tool retrieves the most important files related to a specific file in the repository. "
					+"It analyzes the code reference graph to identify files that are most closely connected to the specified file. "
					+"Results include both files that the specified file depends on (outgoing references) and files that depend on it (incoming references), "
					+"sorted by their importance."
				},
				listOf(
					ToolParameterDescriptor(
						name = "path",
						description = text {
							+"The path of the file for which to find important related files. "
							+"This should be a valid file path in the repository."
						},
						type = ToolParameterType.String,
					)
				),
				listOf(
					ToolParameterDescriptor(
						name = "limit",
						description = text {
							+"The maximum number of important files to return. "
							+"Defaults to 10 if not specified."
						},
						type = ToolParameterType.Integer,
					),
				)
			)
		}

		override val descriptor = Companion.descriptor

		override suspend fun execute(args: Args): ToolResult.Text {
			return try {
				// The argument is read as an absolute path string, while the output lists results
				// relative to the root.
				val path = fs.fromAbsoluteString(args.path)
				val importantFiles = repoMap.getImportantFilesFor(path, args.limit)

				logger.info { "Found ${importantFiles.size} important files for: ${args.path}" }

				val result = buildString {
					// The header repeats the path exactly as given, not in its converted form.
					appendLine("Important files related to '${args.path}':")

					if (importantFiles.isEmpty()) {
						// This message also covers a path the map does not know, since the map
						// query returns an empty list rather than an error that this code checks
						// for.
						appendLine("No important files found. The specified file may not exist in the repository map or has no connections.")
					} else {
						importantFiles.forEachIndexed { index, item ->
							val relativized = fs.relativize(root, item)
							appendLine("${index + 1}. $relativized")
						}
					}
				}

				ToolResult.Text(result)
			} catch (e: Exception) {
				logger.error { "Error retrieving important files: ${e.message}" }
				ToolResult.Text("Error retrieving important files: ${e.message}")
			}
		}
	}
}
