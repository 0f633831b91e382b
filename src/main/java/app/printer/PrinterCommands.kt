/*
 * Builds ESC/POS byte sequences for thermal printers. Millimetres become dots at 8 per mm, and the
 * results are either handed to PdfRasterizer to render a PDF or emitted as paper-feed commands.
 */
package app.printer

import java.io.ByteArrayOutputStream
import java.io.File

import printer.PdfRasterizer

/**
 * Commandes ESC/POS des imprimantes thermiques (8 points par mm).
 */
object PrinterCommands {

    /** Le PDF converti pour le modèle ; l'écart entre étiquettes est donné en mm. */
    fun fromPdf(pdf: File, modele: String, capteur: Boolean, ecartMm: Int): ByteArray =
        PdfRasterizer.rasterize(pdf, modele, capteur, ecartMm * 8)

    /** Fait avancer le papier de mm millimètres. */
    fun feed(mm: Int): ByteArray = feedDots(mm * 8)

    /** ESC J n, par pas d'au plus 255 points. */
    fun feedDots(dots: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var reste = dots
        while (reste > 0) {
            // Each command moves at most 255 dots because n is one byte. For example, 600 dots
            // gives ESC J 255, ESC J 255, ESC J 90, and zero or negative dots gives an empty
            // array.
            val n = reste.coerceAtMost(255)
            out.write(byteArrayOf(0x1B, 0x4A, n.toByte()))
            reste -= n
        }
        return out.toByteArray()
    }

    /** GS FF : avance jusqu'au début de l'étiquette suivante (capteur d'écart). */
    fun feedToNextLabel(): ByteArray = byteArrayOf(0x1D, 0x0C)
}
