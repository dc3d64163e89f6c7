package kd.bos.mc.validate.parser;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * Refuses a whole upgrade package that is not fit to be installed on the data centres: one without number or version,
 * or one a product of which has no files in it (changed since it was uploaded).
 */
public class IllegalPatchParser {
    private final List<Long> dcIds;
    private final DocPathValue doc;

    public IllegalPatchParser(List<Long> dcIds, DocPathValue doc) {
        this.dcIds = dcIds;
        this.doc = doc;
    }

    /** Throws UpdateException, naming the patch and why, when it is refused. */
    public void check() {
        Kdpkgs kdpkgs;
        try {
            kdpkgs = JaxbUtils.xml2Bean(doc.getDoc(), Kdpkgs.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (kdpkgs.getNumber() == null || kdpkgs.getVersion() == null || dcIds.isEmpty()) {
            throw new UpdateException(String.format(ResManager.loadKDString("补丁包%s缺少编码或版本，或未选择数据中心。",
                "IllegalPatchParser_0", "bos-mc-formplugin"), doc.getPath()));
        }
        for (Kdpkgs.Product product : kdpkgs.getProducts()) {
            String[] files = new File(new File(PatchWarehouse.folder(), doc.getPath()), product.getNumber()).list();
            if (files == null || files.length == 0) {
                throw new UpdateException(String.format(ResManager.loadKDString("补丁包%1$s的产品%2$s没有文件，可能已被改动。",
                    "IllegalPatchParser_1", "bos-mc-formplugin"), doc.getPath(), product.getNumber()));
            }
        }
    }
}
