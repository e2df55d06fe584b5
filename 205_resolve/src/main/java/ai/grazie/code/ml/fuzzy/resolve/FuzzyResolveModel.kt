/*
 * Wraps a RegressionModel and holds, in its companion, one shared suspendable service that loads a
 * CatBoost regressor from Java resources found through FuzzyResolveModelHolder and its MODEL_ID,
 * and returns Double predictions.
 */
package ai.grazie.code.ml.fuzzy.resolve

import com.jetbrains.ml.models.FuzzyResolveModelHolder
import com.jetbrains.ml.tools.model.MLModelLoaders
import com.jetbrains.ml.tools.model.ModelDistributionReaders
import com.jetbrains.ml.tools.model.RegressionModel
import com.jetbrains.ml.tools.model.catboost.CatBoostDistributionFormat
import com.jetbrains.ml.tools.model.suspendable.MLModelSuspendableService

class FuzzyResolveModel(val model: RegressionModel) {
    companion object {
        /**
         * Because it sits in the companion object, a single service is shared by every
         * FuzzyResolveModel instance instead of one being built per model.
         */
        val modelService: MLModelSuspendableService<RegressionModel, Double> = MLModelSuspendableService(
            MLModelLoaders.Regressor(
                ModelDistributionReaders.FromJavaResources(
                    FuzzyResolveModelHolder::class.java,
                    FuzzyResolveModelHolder.MODEL_ID
                ), CatBoostDistributionFormat()
            )
        )
    }
}
