package kd.bos.mc.main;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

/**
 * The navigation menu of the main page (mc_menu.json): each item has id, name, imageUrl, parentId (empty at the
 * top), formid and the type the page opens with (LIST, ENTITY, MODAL or LINK).
 */
public class PageMenuManager {
    private static final String MENU_FILE = "mc_menu.json";

    public JSONArray getAppItems() {
        return loadMenu();
    }

    public static String getOpenType(String nodeId) {
        for (Object item : loadMenu()) {
            JSONObject menu = (JSONObject) item;
            if (menu.getString("id").equals(nodeId)) {
                return menu.getString("type");
            }
        }
        return null;
    }

    /**
     * Logs the user out, as the main page's exit does.
     */
    public static void logout(IFormView view) {
        MCMainPagePlugin.logout(view);
    }

    private static JSONArray loadMenu() {
        try (InputStream in = PageMenuManager.class.getClassLoader().getResourceAsStream(MENU_FILE)) {
            if (in == null) {
                throw new IllegalStateException(MENU_FILE + " is missing");
            }
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
