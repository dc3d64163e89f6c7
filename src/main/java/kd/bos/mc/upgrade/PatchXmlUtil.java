package kd.bos.mc.upgrade;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mc.upgrade.pojo.PatchDetail;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

/**
 * The patches kept in the patch warehouse and their description files.
 */
public class PatchXmlUtil {

    /**
     * The format versions of separate patches (released per application; 3.0 standard, 3.1 emergency, 3.2 language,
     * 4.1 special, 4.2 exclusive). A patch of another format version, or of none, is a whole upgrade package.
     */
    public static final List<String> sepVersion = Arrays.asList("3.0", "3.1", "3.2", "4.1", "4.2");

    public static boolean isSepFormatVersion(String formatVer) {
        return sepVersion.contains(formatVer);
    }

    /**
     * Whether a product is a language pack: its number ends with "_lang" or has "_lang_" in it.
     */
    public static boolean isLangProdName(String productNumber) {
        return productNumber != null && (productNumber.endsWith("_lang") || productNumber.contains("_lang_"));
    }

    /**
     * Whether a separate patch (one outside the whole upgrade packages) is registered in the patch warehouse.
     */
    public static boolean existsSepPatch() {
        return PatchWarehouse.patches().stream().anyMatch(p -> isSepFormatVersion(p.get("formatver")));
    }

    /**
     * The description file of the patch at the path (in the warehouse); throws KDException when it cannot be read.
     */
    public static DocPathValue loadFileByPath(String path) {
        return new DocPathValue(PatchWarehouse.read(new File(new File(PatchWarehouse.folder(), path),
            PatchWarehouse.DESCRIPTION)), path);
    }

    /**
     * The description of the patch at the path (in the warehouse).
     */
    public static Kdpkgs getKdpkgs(String path) {
        return bind(loadFileByPath(path), Kdpkgs.class);
    }

    /**
     * The description of a separate patch by its place "&lt;root&gt;/&lt;number&gt;/&lt;version&gt;/" (see
     * UpgradeUtil.formatRootSign): the patch of the number kept in the root's folder, when it is of that version;
     * throws KDException when there is none.
     */
    public static KdpkgsV2 getSepKdpkgs(String relativePath) {
        File place = new File(relativePath);
        String version = place.getName();
        KdpkgsV2 kdpkgs = bind(loadFileByPath(place.getParent()), KdpkgsV2.class);
        if (!Objects.equals(version, kdpkgs.getVersion())) {
            throw new KDException(new ErrorCode("mc.patch.version", String.format(ResManager.loadKDString(
                "补丁仓库中没有版本为%1$s的补丁%2$s。", "PatchXmlUtil_0", "bos-mc-formplugin"), version,
                place.getParentFile().getName())));
        }
        return kdpkgs;
    }

    private static <T> T bind(DocPathValue doc, Class<T> type) {
        try {
            return JaxbUtils.xml2Bean(doc.getDoc(), type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The exclusive patches of a merged one (PTCM) at the path: one for each product it brings.
     */
    public static PtcList loadPtcList(String path) {
        PtcList ptcList = new PtcList();
        for (Kdpkgs.Product product : getKdpkgs(path).getProducts()) {
            Ptc ptc = new Ptc();
            ptc.setName(product.getNumber());
            ptc.setNameCN(product.getName());
            ptc.setDisplayName(product.getDisplayname());
            ptc.setVersion(product.getVersion());
            ptcList.getItems().add(ptc);
        }
        return ptcList;
    }

    /**
     * The name of a product as the patches of the warehouse name it; its number when none does.
     */
    public static String getProductOwn(String productNumber) {
        for (Map<String, String> patch : PatchWarehouse.patches()) {
            for (Kdpkgs.Product product : getKdpkgs(patch.get("path")).getProducts()) {
                if (productNumber.equals(product.getNumber()) && product.getName() != null) {
                    return product.getName();
                }
            }
        }
        return productNumber;
    }

    public static PatchDetail createSepPatchDetail(String path) {
        return createWholePatchDetail(getKdpkgs(path));
    }

    /**
     * The detail of a patch: its number, name, version, isv, type and format version, then its products.
     */
    public static PatchDetail createWholePatchDetail(Kdpkgs kdpkgs) {
        PatchDetail detail = new PatchDetail();
        detail.getLines().add(String.format(ResManager.loadKDString("补丁包：%1$s %2$s V%3$s", "PatchXmlUtil_1",
            "bos-mc-formplugin"), kdpkgs.getNumber(), Objects.toString(kdpkgs.getName(), ""), kdpkgs.getVersion()));
        detail.getLines().add(String.format(ResManager.loadKDString("开发商：%1$s  类型：%2$s  格式版本：%3$s",
            "PatchXmlUtil_2", "bos-mc-formplugin"), kdpkgs.getIsv(), kdpkgs.getType(), kdpkgs.getFormatver()));
        for (Kdpkgs.Product product : kdpkgs.getProducts()) {
            detail.getLines().add(String.format(ResManager.loadKDString("产品：%1$s %2$s V%3$s", "PatchXmlUtil_3",
                "bos-mc-formplugin"), product.getNumber(), Objects.toString(product.getName(), ""),
                product.getVersion()));
        }
        return detail;
    }

    /**
     * Shows the detail of a patch, a line each, in the read-only large text dialog.
     */
    public static FormShowParameter createPatchDetailFp(PatchDetail detail) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_largertextedit");
        fsp.setCaption(ResManager.loadKDString("补丁详情", "PatchXmlUtil_4", "bos-mc-formplugin"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("largeTextValue", String.join("\n", detail.getLines()));
        fsp.setCustomParam("lock", true);
        return fsp;
    }
}
