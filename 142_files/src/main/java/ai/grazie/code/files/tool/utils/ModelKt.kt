/*
 * Renders file-system entries into prompt content in two forms, XML tags and Markdown text. In
 * both forms, entry dispatches on File or Folder, and file writes the file's facts followed by its
 * content. Directory writes the folder's facts and then recurses into any listed children, so
 * nesting in the output follows nesting in the tree. Optional facts such as hidden and truncated
 * are written only when true.
 */
package ai.grazie.code.files.tool.utils

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.prompt.xml.XmlContentBuilder

fun XmlContentBuilder.entry(entry: FileSystemEntry) {
    when (entry) {
        is FileSystemEntry.File -> file(entry)
        is FileSystemEntry.Folder -> directory(entry)
    }
}

fun XmlContentBuilder.file(file: FileSystemEntry.File) {
    // Pairs are built with the nulls dropped and placed into a linkedMapOf, which keeps insertion
    // order. The attributes therefore come out as path, content_type, optional hidden, size,
    // optional truncated.
    tag(
        "file",
        linkedMapOf(
            *listOfNotNull(
                "path" to file.path,
                "content_type" to file.type.llmText,
                if (file.hidden) "hidden" to "true" else null,
                "size" to "${file.size} bytes",
                if (file.content is FileSystemEntry.File.Content.Text && file.content.truncated) "truncated" to "true" else null,
            ).toTypedArray(),
        ),
    ) {
        // Excerpt content becomes one snippet tag per excerpt, Text content is added directly as
        // the tag body, and None adds nothing inside the tag.
        when (file.content) {
            is FileSystemEntry.File.Content.Excerpt -> file.content.excerpts.forEach {
                tag("snippet") {
                    +it.text
                }
            }

            is FileSystemEntry.File.Content.Text -> +file.content.text
            FileSystemEntry.File.Content.None -> {}
        }
    }
}

fun XmlContentBuilder.directory(directory: FileSystemEntry.Folder) {
    tag(
        "folder",
        linkedMapOf(
            *listOfNotNull(
                "path" to directory.path,
                if (directory.hidden) "hidden" to "true" else null,
                "total_files_inside" to "${directory.total} file(s)",
            ).toTypedArray(),
        ),
    ) {
        // Children are rendered through this builder's file and directory so they nest inside the
        // folder tag, and null entries add nothing inside it.
        directory.entries?.forEach {
            when (it) {
                is FileSystemEntry.File -> this.file(it)
                is FileSystemEntry.Folder -> this.directory(it)
            }
        }
    }
}

fun MarkdownContentBuilder.entry(entry: FileSystemEntry) {
    when (entry) {
        is FileSystemEntry.File -> file(entry)
        is FileSystemEntry.Folder -> directory(entry)
    }
}

// The same facts as the XML form: one line for the file, then its text or excerpts as code blocks.
fun MarkdownContentBuilder.file(file: FileSystemEntry.File) {
    // Truncated is false for any content other than Text, so a file with Excerpt content never
    // shows it.
    val truncated = file.content is FileSystemEntry.File.Content.Text && file.content.truncated
    // Each takeIf yields null when its condition is false, and listOfNotNull drops it. For
    // example, a visible, untruncated 120-byte file lists only its content type and 120 bytes.
    val facts = listOfNotNull(file.type.llmText, "${file.size} bytes", "hidden".takeIf { file.hidden }, "truncated".takeIf { truncated })
    +"File ${file.path} (${facts.joinToString(", ")})"
    when (file.content) {
        is FileSystemEntry.File.Content.Excerpt -> file.content.excerpts.forEach { codeblock(it.text) }
        is FileSystemEntry.File.Content.Text -> codeblock(file.content.text)
        FileSystemEntry.File.Content.None -> {}
    }
}

// Listed children become a nested bulleted list under the folder line.
fun MarkdownContentBuilder.directory(directory: FileSystemEntry.Folder) {
    +"Folder ${directory.path} (${directory.total} file(s) inside${if (directory.hidden) ", hidden" else ""})"
    // orEmpty treats unlisted (null) children like no children, so no empty bulleted list is
    // emitted.
    val entries = directory.entries.orEmpty()
    // Each child goes back through entry inside its own item, so folders nest as sub-lists to any
    // depth.
    if (entries.isNotEmpty()) bulleted { entries.forEach { child -> item { entry(child) } } }
}
