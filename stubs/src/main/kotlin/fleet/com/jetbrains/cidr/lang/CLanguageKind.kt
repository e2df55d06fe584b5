// Stands in for the IDE platform's C/C++ support: the C-family languages.
package fleet.com.jetbrains.cidr.lang

enum class CLanguageKind { C, CPP }
