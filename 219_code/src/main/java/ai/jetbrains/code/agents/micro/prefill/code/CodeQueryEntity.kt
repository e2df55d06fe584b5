package ai.jetbrains.code.agents.micro.prefill.code

import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams
import ai.grazie.code.prompt.markdown.markdown
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.Serializable

/**
 * File and Reference are subtypes of this sealed interface, so a list of CodeQueryEntity can hold
 * both. The private Collection wraps that list as the single object the reply is parsed into.
 */
@Serializable
@LLMDescription("Representation of entity inside a code-related query")
public sealed interface CodeQueryEntity {
    @get:LLMDescription("Name or identifier of the detected entity")
    public val name: String

    /**
     * Represents a file.
     *
     * @property name the name or path of the file
     */
    @Serializable
    @LLMDescription("Reference to a file in a form of file name or path")
    public data class File(
        @LLMDescription("File name or path with extension")
        override val name: String
    ) : CodeQueryEntity

    /**
     * Represents a code reference.
     *
     * @property name the name of the code reference
     */
    @Serializable
    @LLMDescription("Code reference like class names, variables, or identifiers")
    public data class Reference(
        @LLMDescription("Code reference name such as class, variable, or identifier")
        override val name: String
    ) : CodeQueryEntity

    /**
     * Represents a collection of detected entities.
     *
     * @property entities the list of detected entities
     */
    @Serializable
    @LLMDescription("Collection of detected entities")
    private data class Collection(
        @LLMDescription("Collection of detected entities")
        val entities: List<CodeQueryEntity>,
    )

    public companion object {
        private val logger: KLogger = KotlinLogging.logger { }

        /**
         * Built once on first use and shared by every call. Its schema is sent to the model and
         * the same structure parses the reply, so both sides agree on the Collection shape.
         */
        private val structure: StructuredData<Collection> by lazy {
            JsonStructuredData.createJsonStructure<Collection>()
        }

        /**
         * Uses an LLM to analyze a text query and extract potential code entities mentioned within it.
         *
         * @param text The text query to analyze for entity extraction
         * @param executor The code prompt executor used to interact with the language model
         * @param limit The maximum number of entities to return, or null for unlimited
         * @return A list of extracted code entities (files, references, etc.)
         */
        public suspend fun find(
            text: String,
            executor: CodePromptExecutor,
            limit: Int? = null,
        ): List<CodeQueryEntity> {
            // Passing the schema in the params asks the model for a JSON object matching
            // Collection, not free text.
            val prompt = prompt(
                model = JetBrainsAIModels.OpenAI.GPT4o,
                id = "code-engine-find-entities-in-query",
                params = LLMParams(schema = structure.schema)
            ) {
                system {
                    markdown {
                        +"You are a specialized AI engine for identifying programming-related entities in user queries."

                        h3("Task")
                        +"Extract only the main code entities that are central to implementing the user's request:"
                        bulleted {
                            item("File names and paths (with extensions)")
                            item("Class names, interface names, and type names")
                            item("Function/method names, variable names, and identifiers")
                            item("Package/namespace names and module references")
                        }

                        h3("Critical Guidelines")
                        bulleted {
                            item("ONLY extract entities that are the main subject of the query - what needs to be implemented, modified, or analyzed")
                            item("IGNORE examples, suggestions, or illustrative mentions")
                            item("IGNORE generic terms, common keywords, and metadata")
                            item("Focus on concrete names that likely exist or need to be created in the codebase")

                            // The limit instruction is added only when a limit is given. Without
                            // one, the prompt sets no count.
                            if (limit != null) {
                                item("Return at most $limit of the most relevant entities")
                            }
                        }
                    }
                }

                user {
                    markdown {
                        h3("Extract Code Entities")
                        +"Analyze the following text and extract all relevant code entities:"
                        // The query goes in a code block so its text stays apart from the
                        // instructions above it.
                        codeblock(text)
                    }
                }
            }

            val response = executor.execute(prompt)
            val parser = StructureParser(executor)
            val entities = parser.parse(structure, response)

            logger.info { "Detected entities: $entities" }

            // The prompt only asks the model to respect the limit, so the list is also trimmed
            // here. With a null limit the whole list is kept. A limit of 0 gives an empty list,
            // and a negative limit makes take throw IllegalArgumentException.
            return entities.entities.take(limit ?: entities.entities.size)
        }
    }
}
