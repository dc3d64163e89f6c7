package kd.bos.mc.upgrade.pre.task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The job of an execution-time estimate: every SQL script of the chosen patches (the .sql files under their paths in
 * the patch warehouse) that names a big table of the scan (tables: {dc, tablename, count, db}) is taken to go over
 * all its rows, at a plain rate of 100,000 rows a second. Keeps the estimate (mc_estimate_time: one row per script
 * and table, and the total) and its record; it tells how many rows it made.
 */
public class EstimateTimeTask extends AbstractTask {
    private static final long ROWS_PER_SECOND = 100_000L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Map.Entry<String, String>> scripts = new ArrayList<>();
        for (Object path : (List<?>) params.get("paths")) {
            scripts.addAll(readScripts(new File(PatchWarehouse.folder(), path.toString()).toPath()).entrySet());
        }
        scripts.sort(Map.Entry.comparingByKey());
        DynamicObject estimate = PreUpgradeServiceHelper.newTask("mc_estimate_time", params, "1");
        long total = 0;
        for (Object item : (List<?>) params.get("tables")) {
            JSONObject table = (JSONObject) JSON.toJSON(item);
            Pattern name = Pattern.compile("\\b" + Pattern.quote(table.getString("tablename").toLowerCase()) + "\\b");
            for (Map.Entry<String, String> script : scripts) {
                if (!name.matcher(script.getValue()).find()) {
                    continue;
                }
                long millis = table.getLongValue("count") * 1000 / ROWS_PER_SECOND;
                total += millis;
                DynamicObject row = estimate.getDynamicObjectCollection("entryentity").addNew();
                row.set("dc", table.getLongValue("dc"));
                row.set("tablename", table.getString("tablename"));
                row.set("count", table.getBigDecimal("count"));
                row.set("db", table.getString("db"));
                row.set("script", script.getKey());
                row.set("estimatetime", CommonUtils.formatTime(millis));
            }
        }
        estimate.set("totaltime", CommonUtils.formatTime(total));
        SaveServiceHelper.save(new DynamicObject[] {estimate});
        feedbackCustomdata(Collections.singletonMap("count", estimate.getDynamicObjectCollection("entryentity").size()));
    }

    /** The .sql files under a folder: their path in it and their text in lower case. */
    private static Map<String, String> readScripts(Path folder) {
        Map<String, String> scripts = new TreeMap<>();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().toLowerCase().endsWith(".sql"))::iterator) {
                scripts.put(folder.relativize(file).toString(),
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8).toLowerCase());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return scripts;
    }
}
