/*
 * Holds the LLM prompt templates for a hierarchical summary index. The first pass works upward:
 * chunks and files are summarized from code, then directories are summarized from those summaries,
 * along with whole trees and clusters of similar nodes. The second pass works downward: each node
 * or chunk is re-summarized with its parent's summary as context, so parent summaries must exist
 * before their children are rendered. Each Prompt pairs an input type with a builder lambda that
 * reads the input's members as its receiver. Some prompts also carry a parser that strips wrapper
 * tags from the reply. The classes at the bottom are those input types.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.code.indexing.types.IndexableChunk

/**
 * Groups the prompts and their input types. Object properties are initialized in textual order,
 * but each builder lambda reads shared values only when it runs.
 */
object RaptorPrompts {
    /**
     * Builds summaries from the bottom up. The directory-level prompts take text that earlier
     * calls in this object produced.
     */
    object FirstPass {
        /**
         * After its opening role sentence, the text repeats the same five rules that
         * commonInstructions holds.
         */
        val systemPrompt = """You are a professional senior software developer. Your task is to onboard and explain code to new developers, not familiar with your project codebase.
            You must not express your opinion about quality of the code.
            Do not make assumptions when it's not clear about purpose of the code from the input.
            If the file is empty or doesn't provide any information, you MUST ignore it and focus on other sources instead. Just return nothing.
            If there's something highly unusual and important please mention it. 
            Do not use text structure formatting."""

        /**
         * The parser trims, strips one wrapping <summary>…</summary> pair and trims again. If the
         * reply lacks the tags, it comes back only trimmed. Text placed before the opening tag
         * stops the prefix from being removed.
         */
        val summarizeChunk = Prompt<IndexableChunk>(
            parser = { trim().removePrefix("<summary>").removeSuffix("</summary>").trim() }
        ) {
            """
You are tasked with summarizing a file containing source code. This summary will contribute to building a knowledge base about a repository. Here's what you need to do:
First, I will provide you with the file path:
<file_path>
${id.sourcePosition.relativePath}
</file_path>

Second, here is the content of code snippet from this file: 
<code_snippet>
${content}
</code_snippet>

To summarize this code file, please follow these steps:

1. Identify the primary purpose or functionality of the code.
2. Highlight any important algorithms, data structures, or design patterns used.
3. Mention any external libraries or dependencies that are crucial to the code's functionality.
4. Identify any notable comments or documentation within the code.

Your summary should be concise yet informative, providing a clear overview of the code file's contents and purpose. Aim for a length of 3-5 sentences, unless the complexity of the code requires a slightly longer explanation.

Please provide your summary in the following format:

<summary>
[single line header of summary of the code file's purpose]

Purpose: [brief description of the code's main functionality]
Key Components: [list of main functions, classes, or modules]
Notable Features: [important algorithms, patterns, or dependencies]
Glossary: [list of important terms and their definitions]
</summary>

Remember, the goal is to create a clear and concise summary that will contribute to an overall understanding of the repository. 
Focus on the most important aspects of the code file.
        """.trimIndent()
        }

        /**
         * Uses the same tag-stripping parser as summarizeChunk and also asks for a Language line.
         * When presummarizedChunks is true, only the intro sentence changes. The content slot then
         * holds chunk summaries rather than raw code, so the caller must fill content to match the
         * flag.
         */
        val summarizeFile = Prompt<FileForSummary>(
            parser = { trim().removePrefix("<summary>").removeSuffix("</summary>").trim() }
        ) {
            """
You are tasked with summarizing a file containing source code. This summary will contribute to building a knowledge base about a repository. Here's what you need to do:

First, I will provide you with the file path:
<file_path>
${filename}
</file_path>

${if (presummarizedChunks) "File is too big, here are pre-summarized parts of the file:" else "Next, here is the content of the code file:"}

<file_content>
${content}
</file_content>

To summarize this code file, please follow these steps:

1. Identify the primary purpose or functionality of the code.
2. Note the programming language used.
3. Highlight any important algorithms, data structures, or design patterns used.
4. Mention any external libraries or dependencies that are crucial to the code's functionality.
5. Identify any notable comments or documentation within the code.

Your summary should be concise yet informative, providing a clear overview of the code file's contents and purpose. Aim for a length of 3-5 sentences, unless the complexity of the code requires a slightly longer explanation.

Please provide your summary in the following format:

<summary>
[single line header of summary of the code file's purpose]

Language: [programming language]
Purpose: [brief description of the code's main functionality]
Key Components: [list of main functions, classes, or modules]
Notable Features: [important algorithms, patterns, or dependencies]
Glossary: [list of important terms and their definitions]
</summary>

Remember, the goal is to create a clear and concise summary that will contribute to an overall understanding of the repository. 
Focus on the most important aspects of the code file.
            """.trimIndent()
        }

        /**
         * Takes already-written summaries. Example: files ["A sum", "B sum"] renders "Here are all
         * pre-summarized files from this directory:\nA sum\nB sum". With files null and two
         * subdirectory nodes, it renders only their summary fields joined by newlines, and their
         * paths are not included.
         */
        val summarizeDirectory = Prompt<DirectoryForSummarizing> {
            val files = this.files;
            val subdirectories = this.subdirectories;

            when {
                // The input is rejected before any text is built. For example, files = emptyList()
                // with subdirectories = null throws IllegalArgumentException, because null and an
                // empty list count the same.
                files.isNullOrEmpty() && subdirectories.isNullOrEmpty() ->
                    throw IllegalArgumentException(
                        "Cannot summarize with both files and subdirectories are empty"
                    )

                else -> {
                    // Files take precedence whenever the list is non-empty.
                    // Subdirectories are used only when files is null or empty, and the guard above then
                    // makes the !! non-throwing.
                    val prefix = when {
                        // Each file string is inserted verbatim, one per line. Subdirectories are
                        // never mixed in here, even when they are present.
                        !files.isNullOrEmpty() -> "Here are all pre-summarized files from this directory:\n" + files.joinToString("\n")
                        else -> "Here are summarized subdirectories:\n" + subdirectories!!.joinToString("\n") { it.summary }
                    }

                    """
$commonInstructions
You are explaining the project looking into directories.
Summarize the following directory ${directory} in one or a few sentences.
$prefix
            """.trimIndent()
                }
            }
        }

        /**
         * Used by summarizeDirectory, summarizeDirectoryTree and summarizeCluster. It is declared
         * after summarizeDirectory, but that prompt's lambda reads this value only when it
         * renders, which happens after the object is initialized.
         */
        private val commonInstructions =
            "You must not express your opinion about quality of the code.\n" +
                    "Do not make assumptions when it's not clear about purpose of the code from the input.\n" +
                    "If the file is empty or doesn't provide any information, you MUST ignore it and focus on other sources instead. Just return nothing.\n" +
                    "If there's something highly unusual and important please mention it. \n" +
                    "Do not use text structure formatting."

        /**
         * Like summarizeDirectory, but the caller passes pre-joined strings instead of lists. The
         * guard uses isNullOrBlank, so a whitespace-only string counts as empty. The rendering,
         * however, checks only for null. Null subdirectories render as "empty". Null files turn
         * the four file-section lines into blank lines. A blank but non-null files string still
         * emits the files_summaries tags. Example: subdirectories "core: parsing", files null
         * gives a directory_summaries block holding "core: parsing" and no files block.
         */
        val summarizeDirectory2 = Prompt<DirectoryForNextSummarizing> {
            val subdirectories = this.subdirectories;
            val files = this.files;
            when {
                subdirectories.isNullOrBlank() && files.isNullOrBlank() ->
                        throw IllegalArgumentException("Cannot summarize with both subdirectories and files are empty")
                else -> {
                    // A blank directory name, such as "" for the repository root, is shown as
                    // "root".
                    val dir = directory.ifBlank { "root" };
                    """
You are tasked with creating an overall summary of a repository directory based on individual summaries of its subdirectories. The repository you will be summarizing is named:

<directory>
$dir
</directory>

Below are the summaries of each subdirectory in this directory:

<directory_summaries>
${subdirectories ?: "empty"}
</directory_summaries>

${if (files != null) "Below are the summarized files in this directory:" else ""}
${if (files != null) "<files_summaries>" else ""}
${files ?: ""}
${if (files != null) "</files_summaries>" else ""}

To create an overall summary of the repository, follow these steps:

1. Carefully read and analyze all the directory summaries provided.

2. Identify common themes, technologies, or purposes that appear across multiple directories.

3. Note any unique or standout features of specific directories that contribute significantly to the overall project.

4. Consider the structure and organization of the repository based on the directory names and their contents.

5. Synthesize this information to create a comprehensive summary of the entire repository.

Your summary should:
- Provide an overview of the main purpose or function of the repository
- Highlight the key technologies, frameworks, or languages used
- Describe the overall structure and organization of the project
- Mention any significant features or components
- Be concise yet informative, aiming for 3-5 sentences

Write your final summary inside <summary> tags. After the summary, list 3-5 key points about the repository, with each point on a new line starting with a dash (-).

Remember to focus on creating a high-level overview that gives a clear understanding of the repository as a whole, based on the information provided in the directory summaries.                
        """.trimIndent()
                }
            }
        }

        /**
         * Only the tree text is inserted, not DirectoryTree.directory. trimIndent runs after
         * interpolation, so lines from multi-line values such as tree and commonInstructions are
         * included when the common indent is measured.
         */
        val summarizeDirectoryTree = Prompt<DirectoryTree> {
            """
                $commonInstructions 
                
                Summarize the following directory tree in a few sentences. Avoid filenames, focus on what's this about, goals and details of implementation. Be direct.
                ${tree}
        """.trimIndent()
        }

        /**
         * Renders one line per node. Example: a directory node "src/io" with summary "stream
         * helpers" becomes "Directory: src/io, summary: stream helpers". There is no guard for an
         * empty list, so an empty cluster renders the instructions with no node lines.
         */
        val summarizeCluster = Prompt<Cluster> {
            """
                $commonInstructions 
                You are explaining the group of directories and files that contains similar code, in a few sentences.
                Find something common from these files and directories.
                ${
                nodes.joinToString("\n") {
                    "${if (it.isDirectory) "Directory" else "File"}: ${it.path}, summary: ${it.summary}"
                }
            }
        """.trimIndent()
        }

    }

    /**
     * Refines existing summaries from the top down. Each input carries its parent's summary, so
     * parents must be resummarized or summarized before their children.
     */
    object SecondPass {

        /**
         * The parser strips <new_summary> tags the same way the first-pass parsers strip
         * <summary>.
         */
        val resummarizeFileOrDirectory = Prompt<FileNode>(
            parser = { trim().removePrefix("<new_summary>").removeSuffix("</new_summary>").trim() }
        ) {
            // A node without a parent, such as the root, makes this throw NullPointerException.
            // Only nodes whose parent is set may be passed.
            val parent = this.parent!!
            """
Your task is to create a comprehensive summary of a code directory by combining and analyzing information from two sources: a summary of the parent directory and a summary of the current directory. Follow these steps carefully:

1. First, you will be provided with a summary of the parent directory:
<parent_directory_summary>
${parent.summary}
</parent_directory_summary>

2. Next, you will be given a summary of the current directory:
<current_directory_summary>
${this.summary}
</current_directory_summary>

3. Analyze both summaries, paying attention to the following:
   - The overall structure and purpose of the code
   - Key components, classes, or functions mentioned
   - Any relationships or dependencies between the parent and current directory
   - Important features or functionalities described
   - Any notable patterns, algorithms, or design principles

4. Create a new, comprehensive summary that:
   - Combines relevant information from both the parent and current directory summaries
   - Provides a clear overview of the directory's purpose and contents
   - Highlights the most important aspects of the code
   - Explains how the current directory fits into the broader context of the parent directory
   - Removes any redundant information
   - Resolves any contradictions between the two summaries, if present

5. Present your new summary in the following format:
   <new_summary>
     [single line header of summary of directory purpose]

     Purpose: [brief description of the code's main functionality]
     Key Components: [list of main functions, classes, or modules]
     Notable Features: [important algorithms, patterns, or dependencies]
     Glossary: [list of important terms and their definitions]
   </new_summary>

   Ensure that your new summary is concise yet informative, providing a clear understanding of the code directory's structure and purpose.

Remember to focus on creating a cohesive and logical summary that accurately represents the code directory based on the information provided in both input summaries.
        """.trimIndent()
        }

        /**
         * The snippet's path comes from the chunk's id, and the description comes from the parent
         * FileNode. The reply asks for one sentence with no tags, and no parser is given.
         */
        val resummarizeChunk = Prompt<ChunkForResummarizing> {
            """
            
            Please write summarized description in one sentence of code snippet located in ${chunk.id.sourcePosition.relativePath}, mentioning all important things. 
            
            Here is the content of the code snippet:
            <source>
            ${chunk.content}
            </source>
            
            Here is the description of file ${parent.path} where this chunk is located:
            <description>
            ${parent.summary}
            </description>
            
        """.trimIndent()
        }
    }

    /**
     * Pairs a rendered directory tree with a free-text search query for narrowDownFileFromTree.
     */
    class DirectoryTreeWithQuery(
        val tree: DirectoryTree,
        val query: String
    )

    /**
     * The parser removes the opening tag, then keeps only the text before the closing tag, so
     * anything after it is dropped. Example:
     * "<most_relevant_file>\nsrc/A.kt\n</most_relevant_file>\nextra" yields "src/A.kt". If the
     * closing tag is missing, substringBefore keeps the whole string. If text comes before the
     * opening tag, the tag stays in the result.
     */
    val narrowDownFileFromTree = Prompt<DirectoryTreeWithQuery>(
        parser = { trim().removePrefix("<most_relevant_file>").substringBefore("</most_relevant_file>").trim() }
    ) {
        """
You are an AI assistant tasked with finding the most relevant file to query in a directory tree. This task is crucial for efficiently navigating and searching through a repository's structure. You will be provided with a directory tree structure and a search query. Your goal is to analyze the tree and determine which file is most likely to contain the information related to the query.

First, examine the following directory tree structure:

<directory_tree>
${tree.tree}
</directory_tree>

Now, consider the following search query:

<query>
${query}
</query>

To find the most relevant file, follow these steps:

1. Analyze the directory tree structure, paying attention to:
   - Directory names
   - File names
   - Parsed file contents (classes, functions)

2. Look for keywords or concepts in the query that match or relate to:
   - Directory names
   - File names
   - Class names
   - Function names

3. Evaluate the relevance of each file based on:
   - How closely the file name matches the query
   - How relevant the directory name is to the query
   - The presence of related classes or functions within the file
   - The depth of the file in the directory structure (files closer to the root may be more general and thus more relevant for broad queries)

4. If multiple files seem relevant, prioritize:
   - Files with names that directly match query terms
   - Files in directories that match query concepts
   - Files with the most relevant classes or functions

After your analysis, provide your answer in the following format, and nothing else:

<most_relevant_file>
[Insert the full path of the most relevant file here]
</most_relevant_file>

Remember to consider the entire directory structure and all available information before making your decision. Your goal is to find the single most relevant file that best matches the given query.
        """.trimIndent()
    }

    // if a file is too big to summarize in one pass, it is summarized by chunks first and presummarizedChunks is set
    class FileForSummary(val filename: String, val content: String, val presummarizedChunks: Boolean = false)

    /**
     * At least one list must be non-empty for summarizeDirectory. When files is non-empty,
     * subdirectories is ignored.
     */
    data class DirectoryForSummarizing(
        val directory: String,
        val subdirectories: List<FileNode>? = null,
        val files: List<String>? = null
    )

    /**
     * Holds pre-joined summary text for summarizeDirectory2. Null and blank are treated
     * differently there: both fail the guard together, but only null changes the rendered
     * placeholders.
     */
    data class DirectoryForNextSummarizing(
        val directory: String,
        val subdirectories: String?,
        val files: String?
    )

    /**
     * Pairs a directory with its tree rendered as text. Only tree is read by the prompts in this
     * object.
     */
    data class DirectoryTree(val directory: String, val tree: String)

    /**
     * The parent reference links nodes into a chain that SecondPass reads one level up. Because
     * this is a data class, equality and hashing include parent, so comparing two nodes also
     * compares their whole ancestor chains.
     */
    data class FileNode(val path: String, val summary: String, val isDirectory: Boolean, val parent: FileNode? = null)

    /**
     * A group of file and directory nodes judged to hold similar code. Each node's isDirectory
     * flag picks its label in summarizeCluster.
     */
    data class Cluster(val nodes: List<FileNode>)

    /**
     * Pairs a chunk with the file node whose summary gives it context. The parent's path and
     * summary are read, but not its own parent.
     */
    data class ChunkForResummarizing(val chunk: IndexableChunk, val parent: FileNode)
}
