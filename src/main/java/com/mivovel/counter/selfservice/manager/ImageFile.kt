/*
 * Downloads logo images from a URL, stores them as PNG files in a Logo folder under external
 * storage, and reads them back as bitmaps. SaveLogoApp and SaveLogoPrinter set the URL and the
 * target file, then run doInBackground through AsyncTask and block on get(), so the download ends
 * before they return. MakeDefaultFolder must have created the folders before any save. When a logo
 * is missing, the printer logo falls back to the app logo and then to a blank bitmap.
 */
package com.mivovel.counter.selfservice.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class ImageFile : AsyncTask<Void?, Void?, String> {

    private var url = ""
    private var defaultFolder = ""
    private var logoFolder = ""
    private var logoAppName = ""
    private var logoPrinterName = ""
    private var loadType = ""

    private var errorMsg = ""

    constructor() : super() {

        defaultFolder =
            Environment.getExternalStorageDirectory().absolutePath + "/QueQ_Selfservice"
        logoFolder = "$defaultFolder/Logo"
        logoAppName = "queq_selfservice_logo_app.png"
        logoPrinterName = "queq_selfservice_logo_printer.png"
    }


    /**
     * Deletes whichever of the two logo files exist and skips any that are missing.
     */
    fun ClearAllLogo() {
        val logoAppFile = File(LogoApp())
        if (logoAppFile.exists()) logoAppFile.delete()

        val logoPrinterFile = File(LogoPrinter())
        if (logoPrinterFile.exists()) logoPrinterFile.delete()
    }

    fun SaveLogoApp(url: String) {

        this.url = url
        loadType = "logo_app"

        try {
            // An AsyncTask runs only once, so a second save on the same instance throws
            // IllegalStateException, which only errorMsg records. get() blocks the calling thread
            // until the download ends.
            this.execute().get()
        } catch (ex: Exception) {
            errorMsg = ex.message.toString()
        }

    }

    fun SaveLogoPrinter(url: String) {

        this.url = url
        loadType = "logo_printer"

        try {
            this.execute().get()
        } catch (ex: Exception) {
            errorMsg = ex.message.toString()
        }
    }

    private fun LogoApp(): String {
        return logoFolder + "/" + logoAppName
    }

    private fun LogoPrinter(): String {
        return logoFolder + "/" + logoPrinterName
    }

    fun LogoAppBitmap(): Bitmap {
        var bm: Bitmap
        if (File(LogoApp()).exists()) {
            bm = BitmapFactory.decodeFile(LogoApp())
        } else {
            bm = BlankBitmap()
        }
        return bm
    }

    fun LogoPrinterBitmap(): Bitmap {
        var bm: Bitmap

        val logoPrinterFile = File(LogoPrinter())
        val logoAppFile = File(LogoApp())

        // Tries the printer logo, then the app logo, then a blank 100x100 bitmap, so callers still
        // get an image when no logo was saved.
        if (logoPrinterFile.exists()) {
            bm = BitmapFactory.decodeFile(LogoPrinter())

        } else if (logoAppFile.exists()) {
            bm = BitmapFactory.decodeFile(LogoApp())
        } else {
            bm = BlankBitmap()
        }
        return bm
    }

    private fun BlankBitmap(): Bitmap {
        // An ARGB_8888 bitmap with nothing drawn on it has every pixel fully transparent.
        val w = 100
        val h = 100
        val conf = Bitmap.Config.ARGB_8888 // see other conf types
        return Bitmap.createBitmap(w, h, conf) // this creates a MUTABLE bitmap
    }

    fun LogoPrinterBitMap(): Bitmap {
        return BitmapFactory.decodeFile(LogoPrinter())
    }

    override fun doInBackground(vararg params: Void?): String {
        var filepath = ""
        try {
            val logoURL: URL = URL(url)
            // Content that is not an image ends here, before the logo file is opened.
            var bm = logoURL.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Not an image: $url")

            // Any loadType other than logo_app, including the empty default, writes the printer
            // logo.
            val logoName: String = if (loadType == "logo_app") {
                logoAppName
            } else {
                logoPrinterName
            }

            val file: File = File(logoFolder, logoName)
            // Throws FileNotFoundException, which is an IOException, when MakeDefaultFolder has
            // not created the Logo folder.
            val out: FileOutputStream = FileOutputStream(file)

            // PNG is lossless, so the quality value of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()

        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            filepath = ""
            e.printStackTrace()
        }
        Log.i("filepath:", filepath)
        return filepath
    }

    fun MakeDefaultFolder() {
        try {
            var dir: File = File(defaultFolder)
            // mkdir creates only one level, so the parent folder is made before the Logo folder
            // inside it.
            if (!dir.exists()) dir.mkdir()

            dir = File(logoFolder)
            if (!dir.exists()) dir.mkdir()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike ClearAllLogo, deletes without checking that the files exist; File.delete returns
     * false for a missing file.
     */
    fun delFileImage() {
        val qprint: File = File(LogoPrinter())
        val qapp: File = File(LogoApp())
        qprint.delete();
        qapp.delete();
    }


}
