/*
 * Enumerates shared services, each carrying the configId string that the Service interface
 * exposes; entry names are Kotlin identifiers, while the ids are dotted lowercase keys.
 */
package ai.grazie.cloud.config

@Suppress("EnumEntryName")
enum class CommonService(
    override val configId: String
) : Service {
    Auth("auth"),
    LLM("llm.agg"),
    UserStorage("user.strg"),
    TrfNlcEn("trf.nlc.en"),
    TrfNlcAll("trf.nlc.all"),
    TrfSynEn("trf.syn.en"),
    Quota("quota"),
    Feedback("feedback"),
    Tasks("tasks"),
    Gec("gec.agg"),
    Spell("spell"),
    Rule("rule"),
    MlecEn("mlec.en"),
    MlecDe("mlec.de"),
    MlecUk("mlec.uk"),
    QualityAssurance("qa.en")
}
