package ai.grazie.code.features.test.generation.provider.v2

import ai.grazie.code.features.test.generation.context.v2.CodeStructure
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlock

/**
 * Interface for providing code structure information from source files.
 *
 * This interface defines methods to extract different aspects of code structure
 * from source files, such as code blocks and the complete code structure.
 *
 *
 * @param Path The type used to reference files in the system
 */
public interface CodeStructureProvider<Path> {
    /**
     * Extracts code blocks from the specified file.
     *
     * @param path The path to the file to extract code blocks from
     * @param typeOptions Options specifying which types of code blocks to extract
     * @return A sequence of extracted code blocks
     */
    public suspend fun extractCodeBlocks(
        path: Path,
        typeOptions: BlockTypeOptions = BlockTypeOptions(),
    ): Sequence<CodeBlock>

    /**
     * Extracts the complete code structure from the specified file.
     *
     * @param path The path to the file to extract structure from
     * @param typeOptions Options specifying which types of code blocks to extract
     * @return The complete code structure
     */
    public suspend fun extract(
        path: Path,
        typeOptions: BlockTypeOptions = BlockTypeOptions(),
    ): CodeStructure
}
