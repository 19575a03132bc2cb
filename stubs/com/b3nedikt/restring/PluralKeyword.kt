// Stand-in for the Restring library (com.b3nedikt.restring), which no registry serves: the plural
// categories the app's StringsLoader keys its quantity strings with.
package com.b3nedikt.restring

enum class PluralKeyword {
    ONE,
    OTHER
}
