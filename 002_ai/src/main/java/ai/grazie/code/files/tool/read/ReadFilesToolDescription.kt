/*
 * Builds the Markdown description of the file-reading tool as a lambda with a
 * MarkdownContentBuilder receiver. Each unary-plus string is appended in order, and two bulleted
 * lists are then filled from ReadFilesToolNotBullets and ReadFilesToolExampleBullets.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/**
 * The 300-line default and the 'limit_lines' and 'skip_lines' names are plain text here and are
 * not checked against the tool's real parameters.
 */
internal val ReadFilesToolDescription: MarkdownContentBuilder.() -> Unit = {
    +"""Reads the complete contents of a text file and returns its content as text."""

    +"""This tool retrieves and displays the contents of text files from the file system."""

    +"""It should be used when you need to examine file contents, analyze code, or read configuration files."""

    +"""The tool accepts absolute file system paths (e.g., '/home/user/config.json') and returns the file content."""

    +"""Tool by default limits number of read lines to 300."""

    +"""Change this limit using the 'limit_lines' parameter and customize the number of lines to skip since start using the 'skip_lines' parameter."""

    +"""This tool does NOT:"""
    bulleted(ReadFilesToolNotBullets)

    +"""Example scenarios for using this tool:"""
    bulleted(ReadFilesToolExampleBullets)
}
