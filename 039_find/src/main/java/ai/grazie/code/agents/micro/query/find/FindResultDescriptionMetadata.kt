/*
 * Supplies DescriptionMetadata with a class name, a class description and per-field descriptions,
 * all fixed when the object is constructed.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.structure.DescriptionMetadata

class FindResultDescriptionMetadata(
    override val className: String,
    override val classDescription: String,
    override val fieldDescriptions: Map<String, String>
) : DescriptionMetadata
