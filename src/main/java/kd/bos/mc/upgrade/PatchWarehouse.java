package kd.bos.mc.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.service.SelfConfService;
import kd.bos.util.StringUtils;

/**
 * The patch warehouse: the folder that the management centre's self configuration names (patchwarehousepath). Each
 * patch is kept unpacked in a folder of its own, its description file (kdpkgs.xml) at the top, and registered in the
 * warehouse's release file (release.xml): a &lt;release&gt; of one &lt;patch&gt; each, whose attributes are its path in
 * the warehouse, number, name, version, isv, type, formatver, products (their numbers joined by ',') and time.
 */
public class PatchWarehouse {
    /** The description file of a patch. */
    public static final String DESCRIPTION = "kdpkgs.xml";
    private static final String RELEASE = "release.xml";

    /**
     * The warehouse's folder; throws KDException when the self configuration names none.
     */
    public static File folder() {
        if (!isSet()) {
            throw new KDException(new ErrorCode("mc.patch.warehouse",
                ResManager.loadKDString("未配置补丁仓库路径，请在管理中心配置中设置。", "PatchWarehouse_0", "bos-mc-formplugin")));
        }
        return new File(SelfConfService.getMCSelfConf("patchwarehousepath"));
    }

    private static boolean isSet() {
        return StringUtils.isNotEmpty(SelfConfService.getMCSelfConf("patchwarehousepath"));
    }

    /**
     * The patches registered in the release file, each by its attributes; none when no warehouse is set or it has no
     * release file.
     */
    public static List<Map<String, String>> patches() {
        List<Map<String, String>> patches = new ArrayList<>();
        File release = isSet() ? new File(folder(), RELEASE) : null;
        if (release != null && release.isFile()) {
            NodeList nodes = read(release).getDocumentElement().getElementsByTagName("patch");
            for (int i = 0; i < nodes.getLength(); i++) {
                patches.add(attributes((Element) nodes.item(i)));
            }
        }
        return patches;
    }

    /**
     * Registers a patch (its attributes) in the release file, in place of one registered at the same path.
     */
    public static void register(Map<String, String> patch) throws Exception {
        List<Map<String, String>> patches = patches();
        patches.removeIf(p -> p.get("path").equals(patch.get("path")));
        patches.add(patch);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("release");
        doc.appendChild(root);
        for (Map<String, String> registered : patches) {
            Element element = doc.createElement("patch");
            registered.forEach(element::setAttribute);
            root.appendChild(element);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(folder(), RELEASE)));
    }

    /**
     * An XML file of the warehouse; throws KDException when it cannot be read as XML.
     */
    public static Document read(File file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new KDException(new ErrorCode("mc.patch.xml", String.format(ResManager.loadKDString(
                "无法读取文件%1$s：%2$s", "PatchWarehouse_1", "bos-mc-formplugin"), file.getName(), e.getMessage())));
        }
    }

    /**
     * The attributes of an element, by name.
     */
    public static Map<String, String> attributes(Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return attributes;
    }
}
