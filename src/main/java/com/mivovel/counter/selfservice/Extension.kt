package com.mivovel.counter.selfservice

import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.view.LayoutInflater
import android.view.View

import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import timber.log.Timber

/**
 * Returns the input unchanged when it fully matches a hex color, otherwise "#000000". Inputs
 * longer than seven characters must be "#" plus eight lowercase hex digits. Shorter ones must be
 * "#" plus six hex digits of either case. For example, "#FF00AA" passes and "red" returns
 * "#000000".
 */
fun checkCodeColor(color: String): String {
    var checkString = color
    checkString = checkString.trim()
    val pattern: Pattern
    if (checkString.length > 7) {
        pattern = Pattern.compile("#[0-9a-f]{8}")
    } else {
        pattern = Pattern.compile("#[0-9a-fA-F]{6}")

    }

    // matches() needs the whole string to fit, so "#ffffff0" or trailing text fails.
    val matcher = pattern.matcher(checkString)
    val match = matcher.matches()
    Timber.d("checkCodeColor extension:  $pattern , $matcher , $match , $color")

    if (!match) {
        return "#000000"
    } else {
        return checkString
    }
}

fun savePdf(context: Context) {
    val view =
        LayoutInflater.from(context).inflate(R.layout.layout_print_test, null, false)

    // create a new document
    val document = PdfDocument()

    // create a page description
    val pageInfo = PdfDocument.PageInfo.Builder(100, 50, 1).create()

    // start a page
    val page = document.startPage(pageInfo)

    // draw the inflated layout on the page
    val canvas: Canvas = page.canvas

    // An inflated view has no size until it is measured and laid out: give it the page's.
    view.measure(
        View.MeasureSpec.makeMeasureSpec(pageInfo.pageWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(pageInfo.pageHeight, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, pageInfo.pageWidth, pageInfo.pageHeight)
    view.draw(canvas)

    // finish the page
    document.finishPage(page)

    // write the document content
    val file: File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "filename.pdf")


    try {

        FileOutputStream(file).use { document.writeTo(it) }
    } catch (e: Exception) {
        // Write failures are only logged; the caller gets no signal.
        Timber.d("savePdf: ${e.message}")
    } finally {
        // close the document
        document.close()
    }

}

/**
 * Builds the same Downloads path that savePdf writes to, without checking that the file exists.
 */
fun pdf(): File {
    val file: File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "filename.pdf")

    Timber.d("path.absolutePath : ${file.absolutePath} / ${file.path}")
    return file
}
