package ai.grazie.code.agents.core.tools

/** A tool whose result is plain text. */
public abstract class SimpleTool<TArgs : Tool.Args> : Tool<TArgs, ToolResult.Text>() {
    public abstract suspend fun doExecute(args: TArgs): String

    final override suspend fun execute(args: TArgs): ToolResult.Text = ToolResult.Text(doExecute(args))
}
