/*
 * Checks the list of common configuration items opened from the main console. Its showparentname
 * column is filled from each item's parent node and can be filtered like a stored field. listed
 * opens the list again with one extra filter and returns the numbers it shows.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.HostSupport.save;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.PROP;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;

class ConfCommonListPluginTest {

    private static List<String> listed(Host host, QFilter filter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("common_conf_entity");
        lsp.getListFilterParameter().getQFilters().add(filter);
        // The host's current view is then the list just shown, which the cast below relies on.
        host.current().showForm(lsp);
        return ((ListView) host.current()).getRows().stream().map(r -> r.getString("number"))
            .collect(Collectors.toList());
    }

    @Test
    void menuListsTheItemsWithTheirParentNames() {
        Host host = HostSupport.start();
        String app = node(PROP, "/root/config/common/prop", "app.properties", false);
        save("common_conf_entity", "parent", app, "number", "db.password", "name", "db.password", "isleaf", true,
            "isencrypt", true, "value", Encrypters.encode("s3cret"));
        // This item's parent, 999, does not exist, so the item is left out of the list, as the
        // two-row count shows.
        save("common_conf_entity", "parent", "999", "number", "orphan", "isleaf", true);
        host.step("open mc_main_console");
        host.step("menu common_conf_entity");
        assertTrue(printed(host, "row 1: number=mc.server.url, name=mc.server.url, value=, showparentname=prop"));
        // Encrypted values are masked as six asterisks.
        assertTrue(printed(host, "row 2: number=db.password, name=db.password, value=******, "
            + "showparentname=app.properties, isencrypt=true"));
        assertEquals(2, ((ListView) host.current()).getRows().size());

        assertEquals(List.of("mc.server.url"), listed(host, new QFilter("showparentname", "=", "prop")));
        assertEquals(List.of("db.password"), listed(host, new QFilter("showparentname", "like", "app%")));
        assertEquals(List.of("mc.server.url"), listed(host, new QFilter("showparentname", "not like", "%.properties")));
        // A like pattern must match the whole name: neither prop nor app.properties both starts
        // with a and ends with p.
        assertEquals(List.of(), listed(host, new QFilter("showparentname", "like", "a%p")));
    }
}
