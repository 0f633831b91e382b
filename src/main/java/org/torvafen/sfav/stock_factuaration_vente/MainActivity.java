/*
 * Hosts the Flutter UI and bridges it to the platform for printer permissions, incoming links and
 * app updates. configureFlutterEngine must run first: it creates the printer plugin, stores the
 * launch link and opens the "sfav/app_update" channel, whose calls handleMethodCall dispatches to
 * the install and link helpers. Links arriving through onNewIntent are pushed to Dart once the
 * channel exists, otherwise kept in pendingLink for the next "lienDemarrage" call.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
public final class MainActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs; onNewIntent uses that to choose between pushing a
     * link and storing it.
     */
    public MethodChannel channel;
    public FflexyPrinterPlugin permissionHandler;
    public final String channelName = "sfav/app_update";
    /**
     * Holds at most one link: a later link overwrites it and "lienDemarrage" clears it after
     * reading.
     */
    public String pendingLink = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results arriving before configureFlutterEngine has created the plugin are dropped; only
        // the request code is forwarded.
        FflexyPrinterPlugin fflexyPrinterPlugin = this.permissionHandler;
        if (fflexyPrinterPlugin != null) {
            fflexyPrinterPlugin.onPermissionResult(requestCode);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        MainActivity self = this;
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
        this.permissionHandler = new FflexyPrinterPlugin(self, messenger);
        Intent initIntent = getIntent();
        // getDataString is null when the launch intent carries no data, so Dart then receives
        // null.
        this.pendingLink = initIntent != null ? initIntent.getDataString() : null;
        BinaryMessenger channelMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        String str = this.channelName;
        MethodChannel channel = new MethodChannel(channelMessenger, str);
        this.channel = channel;
        channel.setMethodCallHandler((call, result) -> handleMethodCall(self, call, result));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the launch one.
        setIntent(intent);
        String str = intent.getDataString();
        // Intents with no data, or an empty data string, are ignored.
        if (str == null || str.length() == 0) {
            return;
        }
        if (channel != null) {
            channel.invokeMethod("lienRecu", str);
        } else {
            this.pendingLink = str;
        }
    }

    public static final void handleMethodCall(final MainActivity activity, final MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "lienDemarrage":
                // The link is handed out once: a second call returns null until another link is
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
                // Answers true even below API 26, where openInstallSourceSettings opens nothing.
                result.success(true);
                return;

            case "installerApk":
                // A missing or empty "chemin" is reported as error "ARG"; failures from
                // installApk, such as a missing file, come back as "INSTALL" with the exception
                // message or its toString.
                String chemin = (String) call.argument("chemin");
                if (chemin == null || chemin.length() == 0) {
                    result.error("ARG", "chemin manquant", null);
                    return;
                }
                try {
                    activity.installApk(chemin);
                    result.success(true);
                    return;

                } catch (Exception e) {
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
        // The authority is the package name plus ".sfav.update" and must match a FileProvider
        // declared for the app, otherwise getUriForFile throws IllegalArgumentException.
        Uri uriGetUriForFile = FileProvider.getUriForFile(
                this,
                getPackageName() + ".sfav.update",
                fichier);
        Intrinsics.checkNotNullExpressionValue(uriGetUriForFile, "getUriForFile(...)");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uriGetUriForFile, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public final void openInstallSourceSettings() {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public final boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to query, so the method answers
        // true.
        if (Build.VERSION.SDK_INT >= 26) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    public final String getInstallSource() {
        try {
            // API 30 and later use getInstallSourceInfo, older versions getInstallerPackageName;
            // any exception, such as an unknown package name, yields null.
            if (Build.VERSION.SDK_INT >= 30) {
                return getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            }
            return getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            return null;
        }
    }
}
