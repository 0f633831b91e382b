/*
 * Runs a script against the app as one Robolectric test. A single Hote prints to standard output,
 * and each script line is echoed with "> " before it is carried out, so replies follow their
 * command.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches MainActivity on Robolectric and carries out each line of the file named
 * by -Dlignes (an optional launch link in -Dlien), printing every reply.
 * mvn -q test -Dtest=SfavStart -Dsurefire.failIfNoSpecifiedTests=false -Dlignes=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SfavStart {
    @Test
    public void demarrer() throws Exception {
        String lien = System.getProperty("lien");
        // An empty -Dlien counts as no link.
        Hote hote = new Hote(lien == null || lien.isEmpty() ? null : lien, System.out::println);
        for (String ligne : Files.readAllLines(Paths.get(System.getProperty("lignes")))) {
            System.out.println("> " + ligne);
            hote.executer(ligne);
        }
    }
}
