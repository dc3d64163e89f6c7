/*
 * Unpacks an uploaded zip into a temporary folder and checks its kdpkgs.xml and product folders.
 * It then copies the whole folder into the patch warehouse and registers it in the release file.
 * execute calls the pointcut before each phase and after the last, and routes any failure to
 * exceptionCaught instead of throwing. close deletes the temporary folder, which unpack stores in
 * the unpacked field that the later steps read.
 */
package kd.bos.mc.upload.implement;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.UploadException;
import kd.bos.util.StringUtils;

/**
 * The upload of a patch package (a zip file) into the patch warehouse. The package holds its description file
 * kdpkgs.xml: a &lt;kdpkgs&gt; with the patch's number, name, version, isv, type and formatver, and a &lt;product&gt; (number,
 * name, version) for each product it brings, whose files are in the package's folder of the product's number. A
 * separate patch (formatver of one) goes to the warehouse's folder sep/&lt;number&gt;, a whole upgrade package to
 * &lt;number&gt;.
 */
class WarehouseUpload implements Upload {
    private final String url;
    /**
     * Null until unpack runs; validate resolves product folders against it, and close deletes it.
     */
    private Path unpacked;

    WarehouseUpload(String url) {
        this.url = url;
    }

    @Override
    public void execute(Pointcut pointcut) {
        try {
            pointcut.beforeParsePatchContext();
            unpack();
            File description = unpacked.resolve(PatchWarehouse.DESCRIPTION).toFile();
            if (!description.isFile()) {
                throw new UploadException(ResManager.loadKDString("不是补丁包：缺少补丁描述文件kdpkgs.xml。",
                    "WarehouseUpload_0", "bos-mc-formplugin"));
            }
            Element kdpkgs = PatchWarehouse.read(description).getDocumentElement();
            pointcut.beforeValidatePatchContent();
            Map<String, String> patch = validate(kdpkgs);
            pointcut.beforeUploadToPatchWarehouse();
            Path warehouse = PatchWarehouse.folder().toPath().toAbsolutePath().normalize();
            File target = warehouse.resolve(patch.get("path")).normalize().toFile();
            // The number comes from the package, so the resolved target must stay inside the
            // warehouse and must not be the warehouse itself. Number ../x leaves it and number .
            // equals it, so both are rejected.
            if (!target.toPath().startsWith(warehouse) || target.toPath().equals(warehouse)) {
                throw new UploadException(ResManager.loadKDString("补丁编码不合法。", "WarehouseUpload_5",
                    "bos-mc-formplugin"));
            }
            // Removing the target first means a re-upload of the same number leaves none of the
            // old files behind.
            FileUtils.deleteDirectory(target);
            FileUtils.copyDirectory(unpacked.toFile(), target);
            pointcut.beforeUpdateReleaseFile();
            PatchWarehouse.register(patch);
            pointcut.afterUpload();
        } catch (Throwable t) {
            // Every failure, checked or not, ends here, so callers learn of it only through
            // exceptionCaught, and no later pointcut method is called.
            pointcut.exceptionCaught(t);
        }
    }

    private void unpack() throws Exception {
        unpacked = Files.createTempDirectory("mc-patch");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // An entry named ../a.sql normalizes outside the temporary folder and stops the
                // unpack.
                Path file = unpacked.resolve(entry.getName()).normalize();
                if (!file.startsWith(unpacked.normalize())) {
                    throw new UploadException(ResManager.loadKDString("补丁包中的文件路径不合法。", "WarehouseUpload_6",
                        "bos-mc-formplugin"));
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    // Without a replace option Files.copy fails on an existing file, so a zip that
                    // repeats an entry fails the upload.
                    Files.copy(zip, file);
                }
            }
        }
    }

    /**
     * The patch as the release file registers it; throws UploadException where the description or content falls
     * short.
     */
    private Map<String, String> validate(Element kdpkgs) {
        if (!"kdpkgs".equals(kdpkgs.getTagName())) {
            throw new UploadException(ResManager.loadKDString("补丁描述文件的根元素应为kdpkgs。", "WarehouseUpload_1",
                "bos-mc-formplugin"));
        }
        Map<String, String> patch = new LinkedHashMap<>(PatchWarehouse.attributes(kdpkgs));
        for (String required : new String[] {"number", "version"}) {
            if (StringUtils.isBlank(patch.get(required))) {
                throw new UploadException(String.format(ResManager.loadKDString("补丁描述文件缺少%s。",
                    "WarehouseUpload_2", "bos-mc-formplugin"), required));
            }
        }
        NodeList products = kdpkgs.getElementsByTagName("product");
        if (products.getLength() == 0) {
            throw new UploadException(ResManager.loadKDString("补丁描述文件未列出产品。", "WarehouseUpload_3",
                "bos-mc-formplugin"));
        }
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < products.getLength(); i++) {
            Element product = (Element) products.item(i);
            String number = product.getAttribute("number");
            // list gives null for a missing folder or a non-folder and an empty array for an empty
            // one; both fail below.
            String[] content = unpacked.resolve(number).toFile().list();
            // An empty number would resolve to the unpacked folder itself, which holds kdpkgs.xml,
            // so it is checked separately.
            if (number.isEmpty() || product.getAttribute("version").isEmpty() || content == null || content.length == 0) {
                throw new UploadException(String.format(ResManager.loadKDString(
                    "产品[%s]须有编码、版本及其在补丁包中的同名文件夹。", "WarehouseUpload_4", "bos-mc-formplugin"), number));
            }
            numbers.add(number);
        }
        // For example, number P100 goes to sep/P100 when isSepFormatVersion accepts formatver, and
        // to P100 otherwise.
        String path = PatchXmlUtil.isSepFormatVersion(patch.get("formatver")) ? "sep/" + patch.get("number")
            : patch.get("number");
        // These puts overwrite any same-named attribute of kdpkgs.
        patch.put("path", path);
        patch.put("products", String.join(",", numbers));
        // Local time in the server's default time zone.
        patch.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return patch;
    }

    @Override
    public void close() {
        // unpacked is null when execute never ran or failed before creating the temporary folder.
        FileUtils.deleteQuietly(unpacked == null ? null : unpacked.toFile());
    }
}
