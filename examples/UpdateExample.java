// Plays the calling program: loads the settings, reads the release manifest from the release server,
// picks this machine's installer, installs it and shows the pending update state.
// Run: java -cp "target/classes:target/dependency/*" examples/UpdateExample.java

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.check.UpdateInstaller;
import com.jalvezo.studio.core.check.UpdateStateService;
import com.jalvezo.studio.model.VersionManifest;

import java.net.URI;
import java.util.concurrent.CompletionException;

public class UpdateExample {

    public static void main(String[] args) throws Exception {
        // Settings are loaded first, because the manifest URL read below comes from them.
        AppConfig.load();
        System.out.println(AppConfig.getAppName() + " " + AppConfig.getVersion() + " (profile " + AppConfig.getProfile() + ")");

        // The manifest comes from a plain URL stream and Jackson binds it onto the public fields
        // of VersionManifest; with Jackson's default settings, a JSON field the class does not
        // declare makes readValue throw, and any I/O or parse error leaves main as an exception.
        VersionManifest manifest = new ObjectMapper()
                .readValue(URI.create(AppConfig.getReleaseManifestUrl()).toURL().openStream(), VersionManifest.class);
        // The version block may be missing from the manifest, so it is null-checked before use.
        System.out.println("Latest version: " + (manifest.version != null ? manifest.version.latest : "unknown"));
        // resolveAsset returns null when the manifest offers nothing for this machine, which is
        // the case the second branch prints.
        UpdateInstaller.ResolvedAsset asset = UpdateInstaller.resolveAsset(manifest);
        System.out.println(asset != null
                ? "Installer: " + asset.describe() + (asset.isSigned() ? ", signed" : ", not signed")
                : "Installer: none for this platform");

        try {
            // installAsync returns a future; join blocks until it finishes. The callback gets a
            // step and a fraction, so a fraction of 0.42 prints " 42%" followed by the step.
            UpdateInstaller.installAsync(manifest, (step, fraction) ->
                    System.out.printf("%3.0f%% %s%n", fraction * 100, step)).join();
        } catch (CompletionException e) {
            // join wraps the failure in a CompletionException, so the loop walks down to the
            // innermost cause to print the root message.
            Throwable cause = e.getCause();
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println("Update failed: " + cause.getMessage());
            System.exit(1);
        }
        // After a successful install, the pending-update map holds entries such as targetVersion
        // and installerPath, and is printed through its toString.
        System.out.println("Pending update: " + UpdateStateService.readPendingUpdate());
    }
}
