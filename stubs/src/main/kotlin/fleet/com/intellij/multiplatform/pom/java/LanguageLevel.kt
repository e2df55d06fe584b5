// Stands in for the IDE platform's Java parser: Java language levels.
package fleet.com.intellij.multiplatform.pom.java

enum class LanguageLevel { JDK_1_8, JDK_11, JDK_17, JDK_21 }
