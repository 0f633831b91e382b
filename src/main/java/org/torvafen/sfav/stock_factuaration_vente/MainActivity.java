package org.torvafen.sfav.stock_factuaration_vente;

import E0.c_2;

import L6.m_2;

import O5.h_2;

import a6.b_2;
import a6.i_2;
import a6.j_2;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.engine.FlutterEngine;

import app.printer.FflexyPrinterPlugin;

import java.io.File;

/**
 * Point d'entrée Android.
 *
 *   1. Crée FflexyPrinterPlugin et lui transmet les résultats de permissions.
 *   2. Expose un MethodChannel "sfav/app_update" pour l'auto-mise à jour
 *      (vérif source install + lancement de l'installateur de paquets).
 *   3. Remet au Dart le lien de DÉMARRAGE ("lienDemarrage") et transmet tout
 *      lien reçu par onNewIntent quand l'app est déjà ouverte ("lienRecu").
 */
public final class MainActivity extends h_2 {
    public j_2 channel;
    public FflexyPrinterPlugin permissionHandler;
    public final String channelName = "sfav/app_update";
    public String pendingLink = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        m_2.e(permissions, "permissions");
        m_2.e(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FflexyPrinterPlugin fflexyPrinterPlugin = this.permissionHandler;
        if (fflexyPrinterPlugin != null) {
            // Only the request code is forwarded. The plugin receives no grant results.
            fflexyPrinterPlugin.onPermissionResult(requestCode);
        }
    }

    @Override
    public void p(FlutterEngine flutterEngine) {
        m_2.e(flutterEngine, "flutterEngine");
        super.p(flutterEngine);
        MainActivity self = this;
        b_2 messenger = flutterEngine.l().k();
        m_2.d(messenger, "getBinaryMessenger(...)");
        this.permissionHandler = new FflexyPrinterPlugin(self, messenger);
        Intent initIntent = getIntent();
        // The launch link is kept until Dart asks for it through "lienDemarrage".
        this.pendingLink = initIntent != null ? initIntent.getDataString() : null;
        b_2 channelMessenger = flutterEngine.l().k();
        String str = this.channelName;
        j_2 channel = new j_2(channelMessenger, str);
        this.channel = channel;
        channel.e((call, result) -> handleMethodCall(self, call, result));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        m_2.e(intent, "intent");
        super.onNewIntent(intent);
        // Stored so that getIntent returns this newer intent from now on.
        setIntent(intent);
        String str = intent.getDataString();
        if (str == null || str.length() == 0) {
            return;
        }
        j_2 jVar = this.channel;
        // Before the channel exists the link is stored instead, and a newer link overwrites one
        // not yet read.
        if (jVar != null) {
            jVar.c("lienRecu", str);
        } else {
            this.pendingLink = str;
        }
    }

    public static final void handleMethodCall(final MainActivity activity, final i_2 call, final j_2.d_2 result) {
        m_2.e(call, "call");
        m_2.e(result, "result");
        String method = call.a;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "lienDemarrage":
                // The stored link is handed out once. Later calls return null until a new link is
                // stored.
                String link = activity.pendingLink;
                activity.pendingLink = null;
                result.success(link);
                return;

            case "peutInstaller":
                result.success(activity.canInstallPackages());
                return;

            case "ouvrirReglageSourcesInconnues":
                activity.openInstallSourceSettings();
                result.success(true);
                return;

            case "installerApk":
                String chemin = (String) call.a("chemin");
                // A missing or empty path is reported as "ARG" without attempting an install.
                if (chemin == null || chemin.length() == 0) {
                    result.error("ARG", "chemin manquant", null);
                    return;
                }
                try {
                    activity.installApk(chemin);
                    result.success(true);
                    return;

                } catch (Exception e) {
                    // Falls back to toString so the "INSTALL" error always carries a message.
                    String str = e.getMessage();
                    if (str == null) {
                        str = e.toString();
                    }
                    result.error("INSTALL", str, null);
                    return;
                }

            case "sourceInstallation":
                result.success(activity.getInstallSource());
                return;

            default:
                result.notImplemented();
                return;
        }
    }

    public final void installApk(String chemin) {
        File fichier = new File(chemin);
        if (!fichier.exists()) {
            throw new IllegalArgumentException("Fichier introuvable : " + chemin);
        }
        // The authority is the package name followed by ".sfav.update", e.g. package a.b gives
        // a.b.sfav.update.
        Uri uriGetUriForFile = c_2.getUriForFile(
                this,
                getPackageName() + ".sfav.update",
                fichier);
        m_2.d(uriGetUriForFile, "getUriForFile(...)");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uriGetUriForFile, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(268435457);
        startActivity(intent);
    }

    public final void openInstallSourceSettings() {
        // Below API 26 nothing is opened, yet handleMethodCall still answers true.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + getPackageName()));
            intent.addFlags(268435456);
            startActivity(intent);
        }
    }

    public final boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to check, so true is returned.
        if (Build.VERSION.SDK_INT >= 26) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    public final String getInstallSource() {
        try {
            // API 30 and up use getInstallSourceInfo, older versions getInstallerPackageName. Any
            // exception, e.g. an unknown package, yields null.
            if (Build.VERSION.SDK_INT >= 30) {
                return getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            }
            return getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            return null;
        }
    }
}
