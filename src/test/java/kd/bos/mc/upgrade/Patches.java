package kd.bos.mc.upgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.mc.service.SelfConfService;
import kd.bos.runner.Host;

/**
 * Patch packages and the patch warehouse of the upgrade tests.
 */
public class Patches {

    /** The self configuration names the folder as the patch warehouse. */
    public static void warehouse(Path folder) {
        SelfConfService.setMCSelfConf("patchwarehousepath", folder.toString());
    }

    /** The description file of a patch (of a format version) bringing one product in a version. */
    public static String description(String number, String formatver, String product, String version) {
        return "<kdpkgs number=\"" + number + "\" name=\"" + number + "\" version=\"" + version + "\" isv=\"kingdee\""
            + " type=\"eme\" formatver=\"" + formatver + "\"><product number=\"" + product + "\" version=\"" + version
            + "\"/></kdpkgs>";
    }

    /** A patch package in the folder: the description file and a file in each product folder named. */
    public static Path zip(Path dir, String name, String description, String... folders) throws IOException {
        Path zip = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("kdpkgs.xml"));
            out.write(description.getBytes(StandardCharsets.UTF_8));
            for (String folder : folders) {
                out.putNextEntry(new ZipEntry(folder + "/lib.jar"));
                out.write(folder.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /** Uploads a patch of one product into the warehouse through the upload form. */
    public static void upload(Host host, Path dir, String number, String formatver, String product, String version)
        throws IOException {
        Path zip = zip(dir, number + ".zip", description(number, formatver, product, version), product);
        host.step("open mc_upload_form env_id=0");
        host.step("upload attachmentpanelap " + zip);
        host.step("close");
    }
}
