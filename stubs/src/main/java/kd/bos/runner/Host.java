// Host stand-in: one session of the platform. It opens the database, logs the user in, keeps the open views,
// applies the runner's steps to the current view and prints what the views show. A form shown in a container of
// another (InContainer) replaces the one shown there before and becomes the current view; a step naming a control,
// field or operation that the current view lacks goes to the form it is shown in (or to the first form shown in its
// containers) that has it, and "in <container> <step>" reaches the form shown in a given container.
package kd.bos.runner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.PasswordEncryptUtil;

public class Host {
    /** The host's administrator, its only seed data, with the system's initial password (setting mc.initpassword). */
    public static final String ADMIN = "administrator";

    private final List<String> output = new ArrayList<>();
    private final PrintStream echo;
    private final Map<String, FormView> openViews = new LinkedHashMap<>();
    /** the views closed in the current step, which their openers may still read in their close callbacks */
    private final Map<String, FormView> closedViews = new LinkedHashMap<>();
    private final Deque<FormView> stack = new ArrayDeque<>();
    private FormView confirmView;
    private String confirmMessage;
    private MessageBoxOptions confirmOptions;
    private ConfirmCallBackListener confirmListener;
    private boolean loggedOut;
    private final Deque<Runnable> afterStep = new ArrayDeque<>();

    private final long userId;

    private Host(PrintStream echo, long userId) {
        this.echo = echo;
        this.userId = userId;
    }

    /**
     * Starts a session. Settings: mc.db (JDBC url of the host database, default a file database in ./data),
     * mc.user (user number, default the administrator), mc.tenant, mc.account, mc.lang.
     */
    public static Host start(Properties settings, PrintStream echo) {
        String url = settings.getProperty("mc.db",
            "jdbc:h2:file:" + Paths.get("data", "mc").toAbsolutePath());
        Store.open(url);
        // As on a deployed platform, the tables of every entity exist from the start.
        FormMeta.all().stream().map(FormMeta::getType).filter(Objects::nonNull).forEach(Store::ensureTable);
        seed();
        seedPlatformRecords();
        loadPresets();
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
            new QFilter("number", "=", settings.getProperty("mc.user", ADMIN)).toArray());
        if (users.length == 0) {
            throw new IllegalArgumentException("no user " + settings.getProperty("mc.user"));
        }
        RequestContext context = new RequestContext();
        context.setCurrUserId(users[0].getLong("id"));
        context.setUserName(users[0].getString("name"));
        context.setTenantId(settings.getProperty("mc.tenant", "mc"));
        context.setAccountId(settings.getProperty("mc.account", "mc"));
        context.setLang(Lang.valueOf(settings.getProperty("mc.lang", "zh_CN")));
        RequestContext.set(context);
        SessionManager.login(context.getCurrUserId());
        JobDispatcherProxy.start();
        return new Host(echo, context.getCurrUserId());
    }

    /**
     * The application's preset data (presets.json: entity -> rows, with their ids), loaded into an entity whose
     * table is still empty, as the platform does when it deploys an application.
     */
    private static void loadPresets() {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("presets.json")) {
            JSONObject presets = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entity : presets.keySet()) {
                if (BusinessDataServiceHelper.load(entity, "id", null).length > 0) {
                    continue;
                }
                for (Object row : presets.getJSONArray(entity)) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                    ((JSONObject) row).forEach(obj::set);
                    Store.save(obj);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void seed() {
        if (BusinessDataServiceHelper.load("bos_user", "id", new QFilter("number", "=", ADMIN).toArray()).length > 0) {
            return;
        }
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
        admin.set("number", ADMIN);
        admin.set("username", ADMIN);
        admin.set("name", ADMIN);
        admin.set("usertype", "7");
        admin.set("status", "A");
        admin.set("password", PasswordEncryptUtil.getEncryptePasswordWithSalt(System.getProperty("mc.initpassword", "Mc@12345")));
        admin.set("initialpwd", true);
        admin.set("expiretime", new Date(System.currentTimeMillis() + 90L * 24 * 3600 * 1000));
        Store.save(admin);
    }

    /**
     * The platform's own records that the project refers to by id: its app "mc" (bos_devportal_bizapp), one object
     * type (bos_objecttype) per form of the metadata, named by its caption (or its id where it has none), its
     * languages and time zones.
     */
    private static void seedPlatformRecords() {
        if (BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", new QFilter("number", "=", "mc").toArray()).length == 0) {
            savePlatformRecord("bos_devportal_bizapp", "mc", "管理中心");
        }
        Set<String> known = new HashSet<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("bos_objecttype", "id,number", null)) {
            known.add(type.getString("number"));
        }
        FormMeta.all().stream().filter(meta -> !known.contains(meta.getId())).forEach(meta ->
            savePlatformRecord("bos_objecttype", meta.getId(), meta.getCaption() == null ? meta.getId() : meta.getCaption()));
        // the platform's languages (inte_language, all enabled) and time zones (inte_timezone)
        savePlatformRecords("inte_language", new String[][] {{"zh_CN", "简体中文"}, {"en_US", "English"}, {"zh_TW", "繁體中文"}});
        savePlatformRecords("inte_timezone", new String[][] {{"Asia/Shanghai", "(UTC+08:00)北京，重庆，香港，乌鲁木齐"},
            {"UTC", "(UTC)协调世界时"}, {"America/New_York", "(UTC-05:00)东部时间(美国和加拿大)"}});
    }

    private static void savePlatformRecords(String entity, String[][] rows) {
        if (BusinessDataServiceHelper.load(entity, "id", null).length == 0) {
            for (String[] row : rows) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
                record.set("number", row[0]);
                record.set("name", row[1]);
                record.set("enable", true);
                Store.save(record);
            }
        }
    }

    private static void savePlatformRecord(String entity, String number, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        row.set("name", name);
        Store.save(row);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    public void print(String line) {
        output.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    public List<String> getOutput() {
        return output;
    }

    public FormView current() {
        return stack.peek();
    }

    /** The open view of the page, or the one closed in this step. */
    public FormView getOpenView(String pageId) {
        return openViews.containsKey(pageId) ? openViews.get(pageId) : closedViews.get(pageId);
    }

    public void showForm(FormView parent, FormShowParameter fsp) {
        FormMeta lookup = FormMeta.get(fsp.getFormId());
        if (!(fsp instanceof ListShowParameter) && lookup != null && lookup.getLookupEntity() != null) {
            // a picker form: the lookup list of the entity it picks from, multi-select
            ListShowParameter lsp = ShowFormHelper.createShowListForm(lookup.getLookupEntity(), true);
            lsp.setCaption(fsp.getCaption());
            lsp.setCloseCallBack(fsp.getCloseCallBack());
            lsp.getCustomParams().putAll(fsp.getCustomParams());
            fsp = lsp;
        }
        boolean list = fsp instanceof ListShowParameter;
        // the platform's lookup list form (bos_listf7) lists the rows of the bill form it is given
        FormMeta meta = FormMeta.get(list && "bos_listf7".equals(fsp.getFormId())
            ? ((ListShowParameter) fsp).getBillFormId() : fsp.getFormId());
        if (meta == null) {
            print("[error] form " + fsp.getFormId() + " is not in this build");
            return;
        }
        if (parent != null) {
            fsp.setRootPageId(parent.getFormShowParameter().getRootPageId());
            fsp.setParentPageId(parent.getPageId());
        }
        String container = fsp.getOpenStyle().getTargetKey();
        if (fsp.getOpenStyle().getShowType() == ShowType.InContainer && parent != null) {
            new ArrayList<>(openViews.values()).stream().filter(v -> v.getParent() == parent && v.getFormShowParameter()
                .getOpenStyle().getShowType() == ShowType.InContainer && Objects.equals(container,
                v.getFormShowParameter().getOpenStyle().getTargetKey())).forEach(v -> {
                    openViews.remove(v.getPageId());
                    stack.remove(v);
                });
        }
        FormView view = list ? new ListView(this, meta, (ListShowParameter) fsp, parent)
            : new FormView(this, meta, fsp, parent);
        print("[open] " + meta.getId() + (list ? " list" : "") + " " + fsp.getOpenStyle().getShowType());
        openViews.put(fsp.getPageId(), view);
        if (parent != null && fsp.getOpenStyle().getShowType() == ShowType.InContainer) {
            // shown in a container of the parent: it becomes the current view, and "in <container>" reaches it too
            FormView replaced = parent.embed(fsp.getOpenStyle().getTargetKey(), view);
            if (replaced != null && replaced != view) {
                openViews.remove(replaced.getPageId());
                stack.remove(replaced);
            }
        }
        stack.push(view);
        if (!view.open()) {
            closed(view);
            return;
        }
        List<String> lines = new ArrayList<>();
        view.describe(lines);
        lines.forEach(this::print);
    }

    /** Makes an open view the current one, as activating its tab does. */
    public void activate(String pageId) {
        FormView view = openViews.get(pageId);
        stack.remove(view);
        stack.push(view);
        print("[tab] " + view.getEntityId());
    }

    public void closed(FormView view) {
        openViews.remove(view.getPageId());
        closedViews.put(view.getPageId(), view);
        stack.remove(view);
        print("[close] " + view.getEntityId());
    }

    public void confirm(FormView view, String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmMessage = msg;
        confirmOptions = options;
        confirmListener = listener;
        print("[confirm] " + msg + " (" + options + ")");
    }

    public void clientAction(String action, Object param) {
        print("[action] " + action + " " + param);
        if (param instanceof Map && "auth/logout.do".equals(((Map<?, ?>) param).get("url"))) {
            SessionManager.logout(userId);
            endedSession();
        }
    }

    /** Whether the session has ended (logged out, or ended by the session manager): later steps are refused. */
    private boolean endedSession() {
        if (!loggedOut && SessionManager.isLoggedOut(userId)) {
            loggedOut = true;
            print("[session] logged out");
        }
        return loggedOut;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    /** Applies one step, such as "open mc_main_console", "menu mc_machine_entity" or "set ip 127.0.0.1". */
    public void step(String line) {
        print("> " + line);
        closedViews.clear();
        if (endedSession()) {
            print("[session] logged out: step ignored");
            return;
        }
        String[] words = line.trim().split("\\s+", 3);
        List<String> args = Arrays.asList(words).subList(1, words.length);
        try {
            run(words[0], args, line.trim().split("\\s+"));
            while (!afterStep.isEmpty()) {
                afterStep.poll().run();
            }
            pollProgress();
            endedSession();
        } catch (RuntimeException e) {
            afterStep.clear();
            print("[exception] " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * As the client does while a progress dialog runs: polls the started bars of the open views that run to their end
     * (metadata "poll") about three times a
     * second until all have stopped (two minutes at most), printing each change of a bar's text.
     */
    private void pollProgress() {
        long deadline = System.currentTimeMillis() + 120_000;
        Map<ProgressBar, String> shown = new HashMap<>();
        List<ProgressBar> bars;
        while (!(bars = startedBars()).isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                print("[progress] still running");
                return;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            for (ProgressBar bar : bars) {
                bar.poll();
                if (bar.getText() != null && !bar.getText().equals(shown.put(bar, bar.getText()))) {
                    print("[progress] " + bar.getKey() + " " + bar.getText());
                }
            }
            while (!afterStep.isEmpty()) {
                afterStep.poll().run();
            }
        }
    }

    private List<ProgressBar> startedBars() {
        List<ProgressBar> bars = new ArrayList<>();
        new ArrayList<>(openViews.values()).forEach(v -> bars.addAll(v.getStartedProgressBars()));
        return bars;
    }

    /** Runs an action once the current step is done, as the client's next request does. */
    public void afterStep(Runnable action) {
        afterStep.add(action);
    }

    /** Applies a step to the current view or, for a step it can't take, to the form it is shown in (see container). */
    private void run(String command, List<String> args, String[] words) {
        run(args.isEmpty() ? current() : container(current(), command, args.get(0)), command, args, words);
    }

    private void run(FormView view, String command, List<String> args, String[] words) {
        switch (command) {
            case "in":
                // "in <container> <step>": the step, on the form shown in a container of the current view
                String[] inner = String.join(" ", Arrays.asList(words).subList(2, words.length)).split("\\s+", 3);
                run(view.getEmbedded(args.get(0)), inner[0], Arrays.asList(inner).subList(1, inner.length),
                    Arrays.copyOfRange(words, 2, words.length));
                break;
            case "open":
            case "list":
                FormShowParameter fsp = "list".equals(command) ? new ListShowParameter()
                    : FormShowParameter.createFormShowParameter(Map.of("formId", args.get(0)));
                if (fsp instanceof ListShowParameter) {
                    ((ListShowParameter) fsp).setBillFormId(args.get(0));
                } else {
                    fsp.setFormId(args.get(0));
                }
                // "open <form> name=value...": custom parameters, as the page opening the form would give (of the
                // type the form's metadata declares for them)
                FormMeta target = FormMeta.get(args.get(0));
                for (String param : Arrays.asList(words).subList(2, words.length)) {
                    String[] pair = param.split("=", 2);
                    String text = pair.length > 1 ? pair[1] : "";
                    fsp.setCustomParam(pair[0], target == null ? text : target.getParamValue(pair[0], text));
                }
                showForm(null, fsp);
                break;
            case "set":
                view.postBack(args.get(0), args.size() > 1 ? args.get(1) : "");
                break;
            case "click":
                click(view, args.get(0));
                break;
            case "menu":
                menu(args.get(0));
                break;
            case "op":
                view.invokeOperation(args.get(0));
                break;
            case "select":
                if (view instanceof ListView) {
                    ((ListView) view).select(Arrays.asList(words).subList(1, words.length));
                } else {
                    // a list embedded in a form, named first
                    ((BillList) view.getControl(args.get(0))).select(Arrays.asList(words).subList(2, words.length));
                }
                break;
            case "tick":
                tick(view, args.get(0));
                break;
            case "expand":
                ((BillList) view.getControl(args.get(0))).expand(Integer.parseInt(words[2]));
                break;
            case "event":
                // a custom event the client raises: its name and its arguments (the rest of the line)
                CustomEventArgs custom = new CustomEventArgs(args.get(0), args.size() > 1 ? args.get(1) : "");
                view.getPlugins().forEach(p -> p.customEvent(custom));
                break;
            case "entry":
                selectEntryRows(view, Arrays.asList(words).subList(1, words.length));
                break;
            case "tree":
                selectTreeNodes(view, Arrays.asList(words).subList(1, words.length));
                break;
            case "search":
                search(view, args.get(0), args.size() > 1 ? args.get(1) : "");
                break;
            case "filter":
                boolean range = words.length > 3;
                ((ListView) view).filter(words[1], range ? words[2] : null, range ? words[3] : null);
                break;
            case "edit":
                if (view instanceof ListView) {
                    ((ListView) view).edit(args.get(0));
                } else {
                    doubleClickRow(view, args.get(0), Integer.parseInt(words[2]) - 1);
                }
                break;
            case "confirm":
                answer(args.get(0));
                break;
            case "upload":
                upload(view, args.get(0), args.get(1));
                break;
            case "close":
                view.close();
                break;
            case "show":
                List<String> lines = new ArrayList<>();
                view.describe(lines);
                lines.forEach(this::print);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + command);
        }
    }

    /**
     * The view a step works on: the current one or, when it lacks the control, field or operation the step names, the
     * first form shown in one of its containers that has it, else the nearest form it is shown in that has it.
     */
    private static FormView container(FormView view, String command, String key) {
        if (!List.of("click", "set", "op", "tick", "entry", "select", "edit", "expand").contains(command)
            || knows(view, key)) {
            return view;
        }
        FormView inside = embeddedKnowing(view, key);
        if (inside != null) {
            return inside;
        }
        FormView target = view;
        while (target != null && target.getParent() != null
            && target.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer && !knows(target, key)) {
            target = target.getParent();
        }
        return target == null || !knows(target, key) ? view : target;
    }

    private static FormView embeddedKnowing(FormView view, String key) {
        for (FormView child : view.getEmbeddedViews()) {
            FormView found = knows(child, key) ? child : embeddedKnowing(child, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean knows(FormView view, String key) {
        FormMeta meta = view.getMeta();
        String name = key.split("\\.", 2)[0];
        boolean field = meta.getType() != null && (meta.getType().hasField(name)
            || meta.getType().getEntries().containsKey(name)
            || meta.getType().getEntries().values().stream().anyMatch(e -> e.hasField(name)));
        return field || meta.getControlType(name) != null || meta.getToolbarOf(name) != null
            || meta.getOperationType(name) != null;
    }

    private void click(FormView view, String key) {
        if (!view.isVisible(key) || !view.isEnabled(key)) {
            print("[error] " + key + " cannot be clicked here");
            return;
        }
        if (view instanceof ListView && ((ListView) view).isLookUp() && "btnok".equals(key)) {
            ((ListView) view).returnSelection();
            return;
        }
        if (view.getMeta().isDialog() && "btnok".equals(key)) {
            view.returnFields();
            return;
        }
        if (view instanceof ListView && view.getMeta().getListFields().contains(key)) {
            ((ListView) view).hyperLinkClick(key);
            return;
        }
        String[] listColumn = key.split("\\.", 2);
        if (listColumn.length == 2 && view.getControl(listColumn[0]) instanceof BillList) {
            // "<list>.<column>": a column of the focused row of a list embedded in the form
            ((BillList) view.getControl(listColumn[0])).hyperLinkClick(listColumn[1]);
            return;
        }
        if (listColumn.length == 2 && view.getControl(listColumn[0]) instanceof EntryGrid) {
            // "<entry>.<field>": a hyperlink field of the entry's current row
            ((EntryGrid) view.getControl(listColumn[0])).hyperLinkClick(listColumn[1],
                view.getModel().getEntryCurrentRowIndex(listColumn[0]));
            return;
        }
        if ("tabpage".equals(view.getMeta().getControlType(key))) {
            Tab tab = view.getControl(view.getMeta().getControlOfType("tab"));
            tab.select(key);
            return;
        }
        String toolbar = view.getMeta().getToolbarOf(key);
        if (toolbar != null) {
            Toolbar bar = view.getControl(toolbar);
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, key, view.getMeta().getItemOperation(key));
            new ArrayList<>(bar.getItemClickListeners()).forEach(l -> l.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent event = new ItemClickEvent(bar, key);
            new ArrayList<>(bar.getItemClickListeners()).forEach(l -> l.itemClick(event));
        } else {
            Control control = view.getControl(key);
            if (control == null) {
                print("[error] " + view.getEntityId() + " has no " + key);
                return;
            }
            new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(new EventObject(control)));
            clickCell(view, key);
        }
        String op = view.getMeta().getItemOperation(key);
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    /** Clicks a node of the tree menu of the current view or, as on a tabbed page, of the page beneath it. */
    private void menu(String nodeId) {
        FormView view = stack.stream().filter(v -> v.getMeta().getControlOfType("treemenu") != null).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no menu is open"));
        TreeMenu menu = view.getControl(view.getMeta().getControlOfType("treemenu"));
        TreeNodeEvent event = new TreeNodeEvent(menu, nodeId);
        new ArrayList<>(menu.getTreeMenuClickListeners()).forEach(l -> l.treeMenuClick(event));
    }

    /**
     * "entry &lt;entry&gt; &lt;row&gt;...": selects entry rows, 1-based; the first becomes the entry's current row and
     * is clicked.
     */
    private void selectEntryRows(FormView view, List<String> args) {
        EntryGrid grid = view.getControl(args.get(0));
        grid.selectRows(args.subList(1, args.size()).stream().mapToInt(r -> Integer.parseInt(r) - 1).toArray());
        if (grid.getSelectRows().length > 0) {
            view.getModel().setEntryCurrentRowIndex(args.get(0), grid.getSelectRows()[0]);
            grid.rowClick(grid.getSelectRows()[0]);
        }
    }

    /** A click on a field of an entry is a click on its cell in the entry's current row, which the grid's listeners hear. */
    private void clickCell(FormView view, String key) {
        if (view.getModel() == null || view.getModel().getDataEntityType() == null) {
            return;
        }
        view.getModel().getDataEntityType().getEntries().forEach((entry, type) -> {
            if (type.hasField(key) || type.getEntries().containsKey(key.toLowerCase())) {
                EntryGrid grid = view.getControl(entry);
                CellClickEvent event = new CellClickEvent(grid, key, view.getModel().getEntryCurrentRowIndex(entry));
                new ArrayList<>(grid.getCellClickListeners()).forEach(l -> l.cellClick(event));
            }
        });
    }

    /** "edit &lt;entry&gt; &lt;row&gt;" on a form: double-clicks an entry row (1-based), which the grid's listeners hear. */
    private void doubleClickRow(FormView view, String entry, int row) {
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(new int[] {row});
        view.getModel().setEntryCurrentRowIndex(entry, row);
        RowClickEvent event = new RowClickEvent(grid, row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowDoubleClick(event));
    }

    /** "search &lt;search&gt; [text]": types the text into a search box and presses Enter. */
    private void search(FormView view, String key, String text) {
        Search search = view.getControl(key);
        SearchEnterEvent event = new SearchEnterEvent(search, text);
        new ArrayList<>(search.getEnterListeners()).forEach(l -> l.search(event));
    }

    /** "tree &lt;treeview&gt; &lt;node id&gt;...": selects nodes of a tree view; the last one is clicked. */
    private void selectTreeNodes(FormView view, List<String> args) {
        TreeView tree = view.getControl(args.get(0));
        List<Map<String, Object>> selected = tree.getTreeState().getSelectedNodes();
        selected.clear();
        for (String nodeId : args.subList(1, args.size())) {
            TreeNode node = findNode(tree.getNodes(), nodeId);
            if (node == null) {
                throw new IllegalArgumentException("no tree node " + nodeId);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", node.getId());
            map.put("text", node.getText());
            map.put("parentid", node.getParentid());
            selected.add(map);
        }
        if (!selected.isEmpty()) {
            Map<String, Object> clicked = selected.get(selected.size() - 1);
            tree.treeNodeClick((String) clicked.get("parentid"), (String) clicked.get("id"));
        }
    }

    private static TreeNode findNode(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes) {
            TreeNode found = id.equals(node.getId()) ? node : findNode(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void answer(String answer) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        boolean yes = "yes".equalsIgnoreCase(answer) || "ok".equalsIgnoreCase(answer);
        MessageBoxResult result = yes ? MessageBoxResult.Yes
            : confirmOptions == MessageBoxOptions.YesNo || confirmOptions == MessageBoxOptions.YesNoCancel
                ? MessageBoxResult.No : MessageBoxResult.Cancel;
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        print("[answer] " + confirmMessage + " -> " + result);
        confirmListener = null;
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            view.getPlugins().forEach(p -> p.confirmCallBack(event));
        }
    }

    /** "tick &lt;progress bar&gt;": the client polls a running progress bar once; it prints the percent shown. */
    private void tick(FormView view, String key) {
        ProgressBar bar = view.getControl(key);
        // the client polls a while later: work running in the background comes to rest first, or a second passes
        ThreadPools.awaitQuiet(1000);
        if (!bar.isStarted()) {
            print("[progress] " + key + " is not running");
            return;
        }
        bar.poll();
        print("[progress] " + key + " " + bar.getPercent() + "%" + (bar.isStarted() ? "" : " (stopped)"));
    }

    private void upload(FormView view, String key, String file) {
        Path path = Paths.get(file);
        String url;
        try (InputStream in = Files.newInputStream(path)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.getFileName().toString(), in, 3600);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        // an upload item of a toolbar is heard by the toolbar's upload listeners
        String toolbar = view.getMeta().getToolbarOf(key);
        Control control = view.getControl(toolbar != null ? toolbar : key);
        // an attachment panel, as the upload dialog a plug-in opened does, hands its listeners the attachment: its
        // name, url and size
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", path.getFileName().toString());
        attachment.put("url", url);
        attachment.put("size", path.toFile().length());
        if (control instanceof AttachmentPanel) {
            UploadEvent event = new UploadEvent(control, new Object[] {attachment});
            new ArrayList<>(((AttachmentPanel) control).getUploadListeners()).forEach(l -> l.afterUpload(event));
            return;
        }
        UploadEvent event = new UploadEvent(control, new Object[] {view.closeUploadDialog(key) ? attachment : url});
        List<UploadListener> listeners = toolbar != null ? ((Toolbar) control).getUploadListeners()
            : ((Button) control).getUploadListeners();
        new ArrayList<>(listeners).forEach(l -> l.upload(event));
    }

    public static void describeNode(TreeMenuNode node, String indent, List<String> lines) {
        lines.add(indent + node.getId() + " " + node.getText());
        node.getChildren().forEach(c -> describeNode(c, indent + "  ", lines));
    }
}
