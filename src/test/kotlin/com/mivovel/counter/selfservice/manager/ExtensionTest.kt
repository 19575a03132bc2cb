/*
 * checkCodeColor returns the input unchanged when it is "#" followed by six hex digits in either
 * case or eight lowercase hex digits. For anything else, such as uppercase eight digits, five
 * digits or a name, it returns "#000000".
 */
package com.mivovel.counter.selfservice.manager

import com.mivovel.counter.selfservice.checkCodeColor

import org.junit.Assert.assertEquals
import org.junit.Test

// savePdf is not tested: PdfDocument cannot run under Robolectric (see README).
class ExtensionTest {

    @Test
    fun checkCodeColorKeepsSixDigitsOfEitherCaseAndEightLowercaseOnly() {
        assertEquals("#1E88E5", checkCodeColor("#1E88E5"))
        assertEquals("#80ff00aa", checkCodeColor("#80ff00aa"))
        assertEquals("#000000", checkCodeColor("#80FF00AA"))
        assertEquals("#000000", checkCodeColor("#1E88E"))
        assertEquals("#000000", checkCodeColor("red"))
    }
}
