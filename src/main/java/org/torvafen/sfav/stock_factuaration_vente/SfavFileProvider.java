package org.torvafen.sfav.stock_factuaration_vente;

import androidx.core.content.FileProvider;

/**
 * FileProvider propre à l'application.
 */
public final class SfavFileProvider extends FileProvider {
}
