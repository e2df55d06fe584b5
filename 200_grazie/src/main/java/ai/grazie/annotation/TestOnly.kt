package ai.grazie.annotation

/** Marks a member meant for tests only. */
@Retention(AnnotationRetention.BINARY)
annotation class TestOnly
