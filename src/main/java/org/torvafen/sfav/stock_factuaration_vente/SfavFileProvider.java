package org.torvafen.sfav.stock_factuaration_vente;

import E0.c_2;

/**
 * FileProvider propre à l'application.
 */
public final class SfavFileProvider extends c_2 {
}
