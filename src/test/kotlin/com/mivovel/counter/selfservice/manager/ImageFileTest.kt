package com.mivovel.counter.selfservice.manager

import android.graphics.BitmapFactory
import android.os.Environment

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageFileTest {

    /** The logo as the stand-in server names it: a file: URL (login keeps it, only http: is rewritten). */
    private val logo = File("stubs/com/mivovel/stub/logo.png")

    @Test
    fun logoIsDownloadedReadBackWithFallbacksAndCleared() {
        val url = logo.toURI().toString()
        val folder = File(Environment.getExternalStorageDirectory(), "QueQ_Selfservice/Logo")
        val expected = BitmapFactory.decodeFile(logo.path)
        // nothing stored: a blank 100 x 100 bitmap for both
        assertEquals(100, ImageFile().LogoPrinterBitmap().width)
        assertEquals(100, ImageFile().LogoAppBitmap().width)

        ImageFile().run { MakeDefaultFolder(); SaveLogoApp(url) }
        assertTrue(File(folder, "queq_selfservice_logo_app.png").exists())
        assertTrue(expected.sameAs(ImageFile().LogoAppBitmap()))
        // no printer logo yet: the app logo stands in
        assertTrue(expected.sameAs(ImageFile().LogoPrinterBitmap()))

        ImageFile().SaveLogoPrinter(url)
        assertTrue(expected.sameAs(ImageFile().LogoPrinterBitMap()))

        ImageFile().ClearAllLogo()
        // content that is not an image leaves no logo file behind
        ImageFile().SaveLogoPrinter(File("stubs/com/mivovel/stub/queue-server.json").toURI().toString())
        assertFalse(File(folder, "queq_selfservice_logo_printer.png").exists())
        assertEquals(100, ImageFile().LogoPrinterBitmap().width)
        assertEquals(100, ImageFile().LogoAppBitmap().width)
    }
}
