// Stand-in for the host platform's form view: creates the plug-ins its metadata names, fires their events in the
// platform's order, runs operations and reports what the view shows through the runner's host.
package kd.bos.mvc.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.Hyperlink;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.runner.DataModel;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Host;
import kd.bos.runner.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upload.UploadOption;

public class FormView implements IFormView {
    /** The custom parameter by which a list asks for a copy of one of its rows. */
    public static final String COPY_FROM = "copyfrom";
    protected final Host host;
    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Map<String, FormView> embedded = new HashMap<>();
    /** the keys whose upload dialog is open */
    private final Set<String> uploadDialogs = new HashSet<>();
    private final IPageCache pageCache;
    private String caption;
    private Object returnData;
    private boolean closed;

    public FormView(Host host, FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.pageCache = new PageCache(parameter.getPageId());
        this.caption = parameter.getCaption() != null ? parameter.getCaption() : meta.getCaption();
    }

    /** The plug-ins of the form's metadata, and those the opener added to its show parameters. */
    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(meta.getPlugins());
        classes.addAll(parameter.getCustPlugins());
        return classes;
    }

    /** Opens the view: plug-in events in the platform's order. False when a plug-in cancelled the opening. */
    public boolean open() {
        for (String className : pluginClasses()) {
            IFormPlugin plugin = (IFormPlugin) Host.newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            host.print("[cancel] " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            return false;
        }
        fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        loadData(e);
        fire(p -> p.beforeBindData(e));
        bindData();
        fire(p -> p.afterBindData(e));
        embeddedLists().forEach(BillList::load);
        return true;
    }

    /** The lists embedded in the form (controls "billlist:&lt;entity&gt;"; not the list of a list view). */
    private List<BillList> embeddedLists() {
        List<BillList> lists = new ArrayList<>();
        meta.getControlsOfType("billlist:").stream().filter(key -> controlType(key).startsWith("billlist:"))
            .forEach(key -> lists.add(getControl(key)));
        return lists;
    }

    /** Binds the data to the controls, between beforeBindData and afterBindData. */
    protected void bindData() {
    }

    protected void loadData(EventObject e) {
        Object pk = parameter.getPkId();
        // a copy is made once, from the row it names; a later reload reads the saved data
        Object copyFrom = parameter.getCustomParams().remove(COPY_FROM);
        Object id = copyFrom != null ? copyFrom : pk;
        LoadDataEventArgs load = new LoadDataEventArgs(this);
        if (pk != null && copyFrom == null) {
            fire(p -> p.loadData(load));
        }
        if (load.getDataEntity() != null) {
            model = newModel(load.getDataEntity());
            fire(p -> p.afterLoadData(e));
        } else if (meta.getType() != null && id != null) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, meta.getId());
            if (data == null) {
                throw new IllegalArgumentException("no " + meta.getId() + " with id " + id);
            }
            model = newModel(data);
            if (copyFrom == null) {
                fire(p -> p.afterLoadData(e));
            } else {
                data.set("id", 0L);
                data.getDataEntityType().getEntries().keySet()
                    .forEach(entry -> data.getDynamicObjectCollection(entry).forEach(row -> row.set("id", 0L)));
                fire(p -> p.afterCopyData(e));
            }
        } else {
            DynamicObject data = new DynamicObject(meta.getType());
            // a default "now" is the time the data is made
            meta.getDefaults().forEach((field, value) -> data.set(field, "now".equals(value) ? new Date() : value));
            Object dialogData = parameter.getCustomParam("data");
            if (meta.isDialog() && dialogData instanceof String) {
                JSON.parseObject((String) dialogData).forEach((field, value) -> {
                    if (meta.getType().hasField(field)) {
                        data.set(field, value);
                    }
                });
            }
            model = newModel(data);
            fire(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
    }

    protected DataModel newModel(DynamicObject data) {
        return new DataModel(meta, data, args -> fire(p -> p.propertyChanged(args)));
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** The progress bars of the view that are running. */
    /** The started progress bars of a form whose bars run to their end (metadata "poll": true), which the runner polls. */
    public List<ProgressBar> getStartedProgressBars() {
        List<ProgressBar> bars = new ArrayList<>();
        controls.values().stream().filter(c -> meta.isPolled() && c instanceof ProgressBar && ((ProgressBar) c).isStarted())
            .forEach(c -> bars.add((ProgressBar) c));
        return bars;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Activates the tab of an open view; a tab page of this form is only shown. */
    public void activate(String pageId) {
        if (host.getOpenView(pageId) != null) {
            host.activate(pageId);
        }
    }

    /** Prints a line of what the view shows. */
    public void print(String line) {
        host.print(line);
    }

    /** A form shown in a container of this view (ShowType InContainer) replaces the one shown there before. */
    public FormView embed(String containerKey, FormView child) {
        return embedded.put(containerKey, child);
    }

    /** The open forms shown in this view's containers. */
    public List<FormView> getEmbeddedViews() {
        return embedded.values().stream().filter(v -> !v.isClosed()).collect(java.util.stream.Collectors.toList());
    }

    /** The form shown in a container of this view or, where it has none, of the form it is shown in. */
    public FormView getEmbedded(String containerKey) {
        FormView child = embedded.get(containerKey);
        if (child == null || child.isClosed()) {
            if (parent != null) {
                return parent.getEmbedded(containerKey);
            }
            throw new IllegalArgumentException("no form is shown in " + containerKey);
        }
        return child;
    }

    /** Runs an action once the current step is done, as the client's next request does. */
    public void afterStep(Runnable action) {
        host.afterStep(action);
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public String getCaption() {
        return caption;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(controlType(key));
            if (control != null) {
                control.init(key, this);
            } else {
                // a control the metadata doesn't know: the plug-ins may give it
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                fire(p -> p.onGetControl(args));
                control = args.getControl();
            }
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The type of a control from the metadata; fields are plain controls and entries grids; else none. */
    protected String controlType(String key) {
        String type = meta.getControlType(key);
        if (type == null && meta.getType() != null) {
            if (meta.getType().getEntries().containsKey(key)) {
                return "entrygrid";
            }
            boolean entryField = meta.getType().getEntries().values().stream().anyMatch(e -> e.hasField(key));
            return meta.getType().hasField(key) || entryField ? "field" : null;
        }
        return type;
    }

    private static Control newControl(String type) {
        if (type != null && type.startsWith("billlist:")) {
            BillList list = new BillList();
            list.setEntity(type.substring("billlist:".length()));
            return list;
        }
        switch (type == null ? "" : type) {
            case "":
                return null;
            case "html":
                return new Html();
            case "label":
                return new Label();
            case "treeview":
                return new TreeView();
            case "entrygrid":
                return new EntryGrid();
            case "treeentrygrid":
                return new TreeEntryGrid();
            case "button":
                return new Button();
            case "textedit":
                return new TextEdit();
            case "field":
                return new FieldEdit();
            case "decimaledit":
                return new DecimalEdit();
            case "image":
                return new Image();
            case "treemenu":
                return new TreeMenu();
            case "tab":
                return new Tab();
            case "container":
                return new Container();
            case "cardentry":
                return new CardEntry();
            case "toolbar":
                return new Toolbar();
            case "billlist":
                return new BillList();
            case "tabpage":
                return new TabPage();
            case "progressbar":
                return new ProgressBar();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "search":
                return new Search();
            case "combo":
                return new ComboEdit();
            case "largetext":
                return new LargeTextEdit();
            case "basedata":
                return new BasedataEdit();
            case "richtexteditor":
                return new RichTextEditor();
            case "vector":
                return new Vector();
            case "hyperlink":
                return new Hyperlink();
            case "custom":
                return new CustomControl();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "operationcolumn":
                return new kd.bos.form.control.OperationColumn();
            default:
                return new Control();
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public void showForm(FormShowParameter child) {
        host.showForm(this, child);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        host.confirm(this, msg, options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        // The confirm type is ignored here and the detail is added to the message on a new line;
        // on the platform the type sets the kind of confirm dialog.
        host.confirm(this, detail == null || detail.isEmpty() ? msg : msg + "\n" + detail, options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        // Detail, confirm type and button names are all dropped in this stub; the platform shows
        // the detail and labels the dialog's buttons from btnNameMaps.
        host.confirm(this, msg, options, listener);
    }

    @Override
    public void showTipNotification(String msg) {
        // Tips, errors and success notes are printed as lines by the host here; the platform shows
        // them as notifications on the client.
        host.print("[tip] " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        host.print("[error] " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        host.print("[success] " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int milliseconds) {
        // The display time is ignored in this stub; the platform shows the note for that many
        // milliseconds.
        showSuccessNotification(msg);
    }

    @Override
    public void showErrMessage(String title, String msg) {
        // Title and message are printed together here; the platform shows them in an error dialog.
        host.print("[message] " + title + (msg == null || msg.isEmpty() ? "" : "\n" + msg));
    }

    @Override
    public void showMessage(String msg) {
        host.print("[message] " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is ignored here; on the platform it sets the kind of message box.
        host.print("[message] " + msg + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (Boolean.TRUE.equals(visible)) {
            hidden.removeAll(Arrays.asList(keys));
        } else {
            hidden.addAll(Arrays.asList(keys));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        if (Boolean.TRUE.equals(enable)) {
            disabled.removeAll(Arrays.asList(keys));
        } else {
            disabled.addAll(Arrays.asList(keys));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) host::clientAction;
        }
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        // Only the client proxy and the page cache are served in this stub, and any other service
        // class throws; the platform's view serves more services.
        throw new UnsupportedOperationException(serviceClass.getName());
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        // Every command is printed, and setCaption alone changes this view's state; the platform
        // sends any command to the client to run.
        if ("setCaption".equals(command) && args.length > 0) {
            caption = String.valueOf(args[0]);
        }
        host.print("[client] " + command + " " + Arrays.toString(args));
    }

    /** Refreshes the whole view: as on the platform, its data is bound again (beforeBindData, afterBindData). */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Refreshes one control: an entry grid binds its rows again. */
    @Override
    public void updateView(String key) {
        // Only entry grids are refreshed here, and other controls are left as they are; the
        // platform sends the control's current state to the client.
        Control control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData(model.getEntryEntity(key));
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String msg, int milliseconds) {
        // Here too the display time is dropped.
        showTipNotification(msg);
    }

    /**
     * Showing and hiding the loading mask do nothing in this stub; the platform shows a mask over
     * the page until hideLoading.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        // The progress is only printed; the platform shows a loading mask with the percentage.
        host.print("[loading] " + text + " " + percent + "%");
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        // Only printed here; the platform sends the new settings to the client, which changes the
        // control.
        host.print("[client] updateControlMetadata " + key + " " + config);
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // This stub gives the same open view as getView; the platform's variant gets the view
        // without loading its plug-ins.
        return host.getOpenView(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return host.getOpenView(pageId);
    }

    /**
     * Sends nothing in this stub; on the platform it sends the actions queued on another view to
     * the client along with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void openUrl(String url) {
        // The url is printed here, not opened in the browser as on the platform.
        host.print("[url] " + url);
    }

    /** The browser downloads the file at the url: the runner names the local file it is kept in. */
    @Override
    public void download(String url) {
        host.print("[download] " + url + " -> " + CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url));
    }

    /** The data goes with the close to the parent's close callback, and to the parent view itself. */
    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        if (parent != null) {
            parent.returnData = data;
        }
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Opens the upload dialog: the runner's upload step on the key hands the file to it. */
    @Override
    public void showUpload(UploadOption option, String key) {
        uploadDialogs.add(key);
        // The dialog is only printed; the platform opens an upload dialog on the client.
        host.print("[upload] " + option.getTitle() + " (" + option.getSuffix() + ") " + key);
    }

    /** Whether the upload dialog of the key is open; an upload closes it. */
    public boolean closeUploadDialog(String key) {
        return uploadDialogs.remove(key);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only the errors of the result are printed here; the platform also shows the success
        // message of a result that succeeded.
        result.getAllErrorOrValidateInfo().forEach(i -> host.print("[error] " + i.getMessage()));
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** A value the user entered in a field: plug-ins hear of it first and may refuse it. */
    public void postBack(String key, Object value) {
        Control control = getControl(key);
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(control == null ? this : control, value);
        fire(p -> p.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(key, value);
        }
    }

    /** Loads the view's data again (its key, or the row to copy) and binds it anew. */
    private void reload() {
        EventObject e = new EventObject(this);
        loadData(e);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            closed = false;
            return;
        }
        host.closed(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            // As on the platform, the parent hears of the close after the request, with the data returned by then;
            // a callback names its plug-in by class, so the parent's plug-in of that class hears it.
            host.afterStep(() -> {
                IFormPlugin target = parameter.getCloseCallBack().getPlugin();
                ClosedCallBackEvent event =
                    new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
                if (target != null) {
                    parent.getPlugins().stream().filter(p -> p.getClass() == target.getClass()).findFirst()
                        .orElse(target).closedCallBack(event);
                } else {
                    parent.fire(p -> p.closedCallBack(event));
                }
            });
        } else if (parent != null) {
            host.afterStep(parent::childClosed);
        }
    }

    /** The OK of a plain dialog: its field values go back to the form that opened it, as a map. */
    public void returnFields() {
        Map<String, Object> values = new LinkedHashMap<>();
        meta.getType().getFields().keySet().stream().filter(f -> !"id".equals(f)).forEach(f -> {
            Object value = model.getValue(f);
            values.put(f, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        });
        returnDataToParent(values);
        close();
    }

    /** A form opened from this one closed without a close callback. */
    protected void childClosed() {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.getOperationType(operateKey);
        OperationResult result = new OperationResult();
        if (type == null) {
            result.addError("unknown operation " + operateKey);
            host.print("[error] " + meta.getId() + " has no operation " + operateKey);
            return result;
        }
        FormOperate op = newOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                host.print("[tip] " + before.getCancelMessage());
            }
            result.setSuccess(false);
            return result;
        }
        execute(op, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected FormOperate newOperate(String operateKey, String type) {
        switch (type) {
            case "donothing":
                return new Donothing(operateKey, this);
            case "deleteentry":
                return new DeleteEntry(operateKey, this);
            case "newentry":
                return new NewEntry(operateKey, this);
            case "save":
                return new Save(operateKey, this);
            default:
                return new FormOperate(operateKey, type, this);
        }
    }

    /** Runs the operation of a form: save writes the view's data entity through the operation service, close closes it. */
    protected void execute(FormOperate op, OperationResult result) {
        String entry = meta.getOperationEntry(op.getOperateKey());
        if ("newentry".equals(op.getType())) {
            model.createNewEntryRow(entry);
        } else if ("new".equals(op.getType())) {
            model = newModel(new DynamicObject(meta.getType()));
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } else if ("close".equals(op.getType())) {
            close();
        } else if ("refresh".equals(op.getType())) {
            reload();
        } else if ("copy".equals(op.getType())) {
            parameter.setCustomParam(COPY_FROM, model.getDataEntity().getPkValue());
            reload();
        } else if ("deleteentry".equals(op.getType())) {
            EntryGrid grid = getControl(entry);
            model.deleteEntryRows(entry, grid.getSelectRows());
            grid.selectRows(new int[0]);
        } else if ("exportentry".equals(op.getType())) {
            exportEntry(entry);
        } else if ("save".equals(op.getType())) {
            missingInput().forEach(key -> result.addError("必填项未填写：" + meta.getLabel(key)));
            if (!result.isSuccess()) {
                result.getAllErrorOrValidateInfo().forEach(i -> host.print("[error] " + i.getMessage()));
                return;
            }
            Operations.execute(meta, op.getOperateKey(), "save", new DynamicObject[] {model.getDataEntity()}, result);
            if (result.isSuccess()) {
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(model.getDataEntity().getPkValue());
                model.setDataChanged(false);
                host.print("[success] " + (result.getMessage() == null ? "保存成功" : result.getMessage()));
            } else {
                result.getAllErrorOrValidateInfo().forEach(i -> host.print("[error] " + i.getMessage()));
            }
        }
    }

    /**
     * Exports an entry's rows to an Excel file the browser downloads: one column per field (references by their
     * name), a header row of the fields' names.
     */
    private void exportEntry(String entry) {
        List<String> fields = new ArrayList<>(meta.getType().getEntries().get(entry).getFields().keySet());
        fields.removeAll(List.of("id", "seq"));
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(entry);
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object v = rows.get(r).get(fields.get(c));
                    line.createCell(c).setCellValue(v instanceof DynamicObject ? ((DynamicObject) v).getString("name")
                        : v == null ? "" : v.toString());
                }
            }
            book.write(out);
            download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(meta.getId() + ".xlsx",
                new ByteArrayInputStream(out.toByteArray()), 3600));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The visible required fields left empty (a number 0 counts as empty). */
    private List<String> missingInput() {
        List<String> keys = new ArrayList<>();
        // Only fields whose controls this view has already fetched are checked; the platform's
        // save checks each required field of the entity.
        controls.values().stream().filter(c -> c instanceof FieldEdit && ((FieldEdit) c).isMustInput() && isVisible(c.getKey()))
            .forEach(c -> {
                Object v = model.getValue(c.getKey());
                if (v == null || "".equals(v.toString()) || v instanceof Number && ((Number) v).doubleValue() == 0) {
                    keys.add(c.getKey());
                }
            });
        return keys;
    }

    /** What the view shows, one line each: caption, fields, hidden and disabled controls, menus and images. */
    public void describe(List<String> lines) {
        boolean data = model != null && model.getDataEntity().getDataEntityType() != null;
        lines.add("[form] " + meta.getId() + (caption == null ? "" : " \"" + caption + "\"")
            + (data ? " " + parameter.getStatus() : ""));
        if (data) {
            meta.getType().getFields().forEach((f, t) -> {
                Object v = model.getDataEntity().get(f);
                lines.add("  " + f + " = " + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            });
        }
        if (!hidden.isEmpty()) {
            lines.add("  hidden: " + String.join(", ", hidden));
        }
        if (data) {
            meta.getType().getEntries().keySet().forEach(e -> {
                DynamicObjectCollection rows = model.getEntryEntity(e);
                for (int i = 0; i < rows.size(); i++) {
                    // the row's seq is its position, shown in brackets; references by their id
                    Map<String, Object> cells = new TreeMap<>(rows.get(i).getValues());
                    cells.remove("seq");
                    cells.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    // a multi-select field of the row: the ids it refers to
                    cells.replaceAll((k, v) -> v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v)
                        .stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList()) : v);
                    lines.add("  " + e + "[" + (i + 1) + "] " + cells + cellColours(e, i));
                }
            });
        }
        if (!disabled.isEmpty()) {
            lines.add("  disabled: " + String.join(", ", disabled));
        }
        controls.values().forEach(c -> {
            if (c instanceof Image && ((Image) c).getUrl() != null) {
                lines.add("  " + c.getKey() + ": " + ((Image) c).getUrl());
            } else if (c instanceof Html && ((Html) c).getContent() != null) {
                lines.add("  " + c.getKey() + ": " + ((Html) c).getContent());
            } else if (c instanceof Label && ((Label) c).getText() != null) {
                lines.add("  " + c.getKey() + ": " + ((Label) c).getText());
            } else if (c instanceof FieldEdit && ((FieldEdit) c).getCaption() != null) {
                lines.add("  " + c.getKey() + " caption: " + ((FieldEdit) c).getCaption());
            } else if (c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                ((ComboEdit) c).getComboItems().forEach(i -> items.add(i.getValue() + " " + i.getCaption()));
                lines.add("  " + c.getKey() + " items: " + String.join(", ", items));
            } else if (c instanceof TreeView) {
                TreeNode focus = ((TreeView) c).getFocusNode();
                lines.add("  " + c.getKey() + ":" + (focus == null ? "" : " (focus " + focus.getId() + ")"));
                ((TreeView) c).getNodes().forEach(n -> describeTreeNode(n, "    ", lines));
            } else if (c instanceof TreeMenu) {
                lines.add("  " + c.getKey() + ":");
                ((TreeMenu) c).getNodes().forEach(n -> Host.describeNode(n, "    ", lines));
            } else if (c instanceof TabPage && ((TabPage) c).getText() != null) {
                lines.add("  " + c.getKey() + ": " + ((TabPage) c).getText());
            } else if (c instanceof Vector && ((Vector) c).getFontClass() != null) {
                lines.add("  " + c.getKey() + ": " + ((Vector) c).getFontClass());
            } else if (c instanceof Hyperlink && ((Hyperlink) c).getUrl() != null) {
                lines.add("  " + c.getKey() + ": " + ((Hyperlink) c).getUrl());
            } else if (c instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) c;
                lines.add("  " + c.getKey() + ": " + bar.getPercent() + "%" + (bar.isStarted() ? " (running)" : ""));
            }
        });
        embeddedLists().forEach(list -> list.describe(lines));
    }

    /** The fore colours an entry grid's row has in its cells, as " (field #colour, ...)", or nothing. */
    private String cellColours(String entry, int row) {
        Control grid = controls.get(entry);
        List<String> colours = new ArrayList<>();
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).getCellStyles().stream().filter(c -> c.getRow() == row && c.getForeColor() != null)
                .forEach(c -> colours.add(c.getFieldKey() + " " + c.getForeColor()));
        }
        return colours.isEmpty() ? "" : " (" + String.join(", ", colours) + ")";
    }

    private static void describeTreeNode(TreeNode node, String indent, List<String> lines) {
        lines.add(indent + node.getId() + " " + node.getText());
        node.getChildren().forEach(c -> describeTreeNode(c, indent + "  ", lines));
    }
}
