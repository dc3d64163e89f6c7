/*
 * Lists the plug-in classes named by each form's metadata and writes them to a file for security
 * review. The constructor checks that the environment exists and fixes the output folder. scan
 * reads every .json file directly under the metadata resource, either inside a jar or on disk. It
 * gathers each form's plugins, listPlugins and operation plugins and reports progress to the Hook.
 * It then writes the forms as pretty-printed JSON and records the sync time and folder URL in
 * SecResourceConfig.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mc.sec.manager.SecResourceConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Synchronises the development resources of the forms for security review: for each form in the deployed
 * metadata, the plug-in classes behind it, written to form-resources.json in the environment's folder (by id) under
 * setting mc.sec.path (default the temporary folder's mc-sec), whose url is the sec base url.
 */
public class FormResourceScanner {
    private static final String METADATA = "metadata";

    /** Told of each form scanned. */
    public interface Hook {
        /**
         * Called after each metadata file is handled; done runs from 1 up to total.
         */
        void scanned(String formId, int done, int total);
    }

    private final long envId;
    private final Path baseDir;

    public FormResourceScanner(long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (env == null) {
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("集群[%s]不存在", "FormResourceScanner_0", "bos-mc-formplugin"), envId));
        }
        this.envId = envId;
        // With mc.sec.path unset and envId 42, the output goes to <tmp>/mc-sec/42.
        this.baseDir = Paths.get(System.getProperty("mc.sec.path", System.getProperty("java.io.tmpdir") + "/mc-sec"),
            String.valueOf(envId));
    }

    /**
     * A hook showing the progress on the view.
     */
    public static Hook defaultHook(IFormView view) {
        return (formId, done, total) -> {
            // The last file makes done equal to total, so the loading mask is hidden instead of
            // updated.
            if (done < total) {
                view.showLoading(new LocaleString(String.format("%s (%s/%s)", formId, done, total)));
            } else {
                view.hideLoading();
            }
        };
    }

    /**
     * Scans the forms, writes their resources and records the synchronisation in SecResourceConfig.
     */
    public void scan(Hook hook) throws IOException, URISyntaxException {
        URI uri = getClass().getClassLoader().getResource(METADATA).toURI();
        JSONArray forms = new JSONArray();
        // A resource inside a jar cannot be read as a plain Path, so the jar is opened as a file
        // system. The walk happens inside the try, before that file system is closed.
        if ("jar".equals(uri.getScheme())) {
            try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                scan(jar.getPath(METADATA), forms, hook);
            }
        } else {
            scan(Paths.get(uri), forms, hook);
        }
        // The folder may not exist yet. Each scan replaces form-resources.json as a whole.
        Files.createDirectories(baseDir);
        Files.writeString(baseDir.resolve("form-resources.json"), JSON.toJSONString(forms, true),
            StandardCharsets.UTF_8);
        new SecResourceConfig(envId).setSynced(System.currentTimeMillis(), getSecBaseUrl());
    }

    private static void scan(Path dir, JSONArray forms, Hook hook) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            // Only direct children ending in .json are read, sorted by path so that the output and
            // the progress order are stable.
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (int i = 0; i < files.size(); i++) {
            // A file named bos_user.json gives the form id bos_user.
            String formId = files.get(i).getFileName().toString().replace(".json", "");
            JSONObject meta = JSON.parseObject(Files.readString(files.get(i), StandardCharsets.UTF_8));
            JSONArray plugins = new JSONArray();
            addAll(plugins, meta.getJSONArray("plugins"));
            addAll(plugins, meta.getJSONArray("listPlugins"));
            JSONObject operations = meta.getJSONObject("operations");
            if (operations != null) {
                operations.values().forEach(op -> addAll(plugins, ((JSONObject) op).getJSONArray("plugins")));
            }
            // Forms with no plug-ins are left out of the file but still count toward the progress.
            if (!plugins.isEmpty()) {
                JSONObject form = new JSONObject();
                form.put("form", formId);
                form.put("caption", meta.getString("caption"));
                form.put("plugins", plugins);
                forms.add(form);
            }
            hook.scanned(formId, i + 1, files.size());
        }
    }

    private static void addAll(JSONArray to, JSONArray from) {
        if (from != null) {
            // Skips values already present, so a plug-in listed both in plugins and under an
            // operation appears once.
            from.stream().filter(p -> !to.contains(p)).forEach(to::add);
        }
    }

    /**
     * The url of the folder the resources are written to.
     */
    public String getSecBaseUrl() {
        return baseDir.toUri().toString();
    }
}
