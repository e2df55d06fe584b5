/*
 * Scores a candidate usage/definition pair with a regression model over nine features. The public
 * predict takes raw file paths plus precomputed values, and normalizes both paths with
 * tokenizeIdentifiers. The private predict then pairs each value with its FeatureDeclaration and
 * asks the wrapped model for a Double. The companion's modelService wraps a loader that reads a
 * CatBoost-format regressor from Java resources beside FuzzyResolveModelHolder.
 */
package ai.grazie.code.features.resolve.ml

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.models.FuzzyResolveModelHolder
import com.jetbrains.ml.tools.model.MLModelLoaders
import com.jetbrains.ml.tools.model.ModelDistributionReaders
import com.jetbrains.ml.tools.model.RegressionModel
import com.jetbrains.ml.tools.model.catboost.CatBoostDistributionFormat
import com.jetbrains.ml.tools.model.suspendable.MLModelSuspendableService

class FuzzyResolveModel(val model: RegressionModel) {
  companion object {
    /**
     * The declarations are shared by every instance, and the private predict pairs each one with
     * exactly one argument.
     */
    private val TREE_DISTANCE = FeatureDeclaration.float("tree_distance") { " " }
    private val USAGE_FILENAME_TOKENIZED = FeatureDeclaration.text("usage_filename_tokenized") { " " }
    private val DEFINITION_FILENAME_TOKENIZED = FeatureDeclaration.text("definition_filename_tokenized") { "" }
    private val IMPORT_JACCARD_DISTANCE = FeatureDeclaration.float("import_jaccard_distance") { "" }
    private val ARGS_COUNT_MATCHES = FeatureDeclaration.boolean("args_count_matches") { " " }
    private val DEFINITION_LINE = FeatureDeclaration.int("definition_line") { " " }
    private val PARENT_CLASS_IDENTIFIER = FeatureDeclaration.text("parent_class_identifier") { "" }
    private val OBJECT_IDENTIFIER = FeatureDeclaration.text("object_identifier") { "" }
    private val FUNCTION_NAME = FeatureDeclaration.text("function_name") { "" }

    val modelService = MLModelSuspendableService(
      MLModelLoaders.Regressor(
        ModelDistributionReaders.FromJavaResources(FuzzyResolveModelHolder::class.java, FuzzyResolveModelHolder.MODEL_ID),
        CatBoostDistributionFormat()
      )
    )

    /**
     * Case splitting must run before lowercase, or the lower-to-upper boundaries are lost.
     * Example: "MyFile_name.py" with separator "/" becomes "My File name.py" and then "my file
     * name py".
     */
    fun String.tokenizeIdentifiers(separator: String): String = this
      .splitByCase()
      .lowercase()
      .replace(".", " ")
      .replace(separator, " ")
      .replace(whitespaceRegex, " ")

    /**
     * Splits only at underscores and at lowercase-to-uppercase steps, so runs of capitals stay
     * joined: "HTTPServer" comes out unchanged.
     */
    private fun String.splitByCase(): String = buildString {
      var prevCh: Char? = null

      for (ch in this@splitByCase) {
        // Add a space between two words
        if (ch == '_') {
          append(' ')
        } else if (prevCh?.isLowerCase() == true && ch.isUpperCase()) {
          append(' ')
          append(ch)
        } else {
          append(ch)
        }

        // prevCh holds the input character, even an underscore, so "a_B" gives "a B" with a single
        // space.
        prevCh = ch
      }
    }
  }

  /**
   * Builds the feature list in declaration order and returns the model's score; referenceName is
   * sent as the function_name feature.
   */
  private fun predict(
    treeDistance: Float,
    usageFilenameTokenized: String,
    definitionFilenameTokenized: String,
    importJaccardDistance: Float,
    argsCountMatches: Boolean,
    definitionLine: Int,
    parentClassIdentifier: String,
    objectIdentifier: String,
    referenceName: String,
  ): Double = model.predict(listOf(
    TREE_DISTANCE.with(treeDistance),
    USAGE_FILENAME_TOKENIZED.with(usageFilenameTokenized),
    DEFINITION_FILENAME_TOKENIZED.with(definitionFilenameTokenized),
    IMPORT_JACCARD_DISTANCE.with(importJaccardDistance),
    ARGS_COUNT_MATCHES.with(argsCountMatches),
    DEFINITION_LINE.with(definitionLine),
    PARENT_CLASS_IDENTIFIER.with(parentClassIdentifier),
    OBJECT_IDENTIFIER.with(objectIdentifier),
    FUNCTION_NAME.with(referenceName),
  ))

  fun predict(
    file1: String,
    file2: String,
    separator: String,
    treeDistance: Float,
    importJaccardDistance: Float,
    argsCountMatches: Boolean,
    definitionLine: Int,
    parentClassIdentifier: String,
    objectIdentifier: String,
    referenceName: String,
  ): Double {
    // file1 is the usage side and file2 is the definition side, so swapping them swaps the two
    // filename features.
    val usageFilenameTokenized = file1.tokenizeIdentifiers(separator)
    val definitionFilenameTokenized = file2.tokenizeIdentifiers(separator)
    return predict(
      treeDistance,
      usageFilenameTokenized,
      definitionFilenameTokenized,
      importJaccardDistance,
      argsCountMatches,
      definitionLine,
      parentClassIdentifier,
      objectIdentifier,
      referenceName,
    )
  }
}
