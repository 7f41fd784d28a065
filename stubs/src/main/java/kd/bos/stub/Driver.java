package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.report.ReportList;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in of the host platform (kd.bos): the small host for scripts (jshell): opens forms and lists with
 * their registered plug-ins, sets values, clicks, selects rows, answers confirms, runs operations, imports, tasks
 * and messages, and prints what a view shows and what the store holds.
 */
public final class Driver {
    /** Operations of the host a toolbar item runs when its key names one (or the entity registers plug-ins or a type for it). */
    private static final List<String> OPS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "refresh", "close", "new", "deleteentry");
    /** The host's import tasks run on pooled threads: a later import may run on the thread of an earlier one. */
    private static final ExecutorService IMPORT_POOL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "import");
        thread.setDaemon(true);
        return thread;
    });

    private Driver() {
    }

    /** Opens form {@code formId} on a new record. */
    public static FormView openForm(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return new FormView(p, null).open();
    }

    /** Opens bill form {@code formId} on the stored record {@code pk}. */
    public static FormView openForm(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return new FormView(p, null).open();
    }

    /** Opens list {@code listId} (of the bill its registry entry {@code billform.<listId>} names, else of the entity of
     * the same name); its rows are loaded. */
    public static FormView openList(String listId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(listId);
        return new FormView(p, null).open();
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public static void selectRows(FormView listView, Object... ids) {
        listView.selectRows(ids);
    }

    /**
     * Clicks {@code key}: a control of a form with click listeners gets beforeClick/click; otherwise (and on a list,
     * whose keys are items of its toolbar) it is an item of the first toolbar with item listeners (beforeItemClick/
     * itemClick, then its operation if it has one).
     */
    public static void click(FormView view, String key) {
        Control c = view.getControls().get(key);
        if (c != null && !(view.getFormShowParameter() instanceof ListShowParameter) && !c.listeners(ClickListener.class).isEmpty()) {
            c.click();
            view.fire(p -> { });
            return;
        }
        String bar = view.getControls().values().stream().filter(t -> !t.listeners(ItemClickListener.class).isEmpty())
                .map(Control::getKey).findFirst().orElse("toolbarap");
        click(view, bar, key);
    }

    /**
     * Clicks item {@code itemKey} of toolbar {@code toolbarKey}; an item naming an operation (one of the host's, or
     * one the entity registers plug-ins or a type for) then runs it; "btnok" of a list opened to pick rows returns
     * the selected rows to its parent and closes it.
     */
    public static void click(FormView view, String toolbarKey, String itemKey) {
        String name = view.getEntityId() + "." + itemKey;
        boolean registered = !Registry.get("op", name).isEmpty() || !Registry.get("optype", name).isEmpty();
        String op = OPS.contains(itemKey) || registered ? itemKey : null;
        boolean clicked = view.getControl(toolbarKey).itemClick(itemKey, op);
        if (clicked && op != null) {
            view.invokeOperation(op);
        } else if (clicked && "btnok".equals(itemKey) && view.getFormShowParameter() instanceof ListShowParameter
                && view.getParentView() != null && !view.isClosed()) { // a list opened to pick rows returns them
            view.returnDataToParent(view.getSelectedRows());
            view.close();
        }
        view.fire(p -> { });
    }

    /** Answers the open confirm box of {@code view}. */
    public static void confirm(FormView view, MessageBoxResult result) {
        view.answer(result);
    }

    public static OperationResult runOperation(String op, String entity, Object... idsOrObjects) {
        OperationResult r = OperationServiceHelper.executeOperate(op, entity, idsOrObjects, OperateOption.create());
        System.out.println("operation " + op + " on " + entity + ": " + (r.isSuccess() ? "done " + r.getSuccessPkIds()
                : "failed " + r.getMessage() + " " + r.getAllErrorOrValidateInfo()));
        return r;
    }

    /** Runs task {@code nameOrClass} (a registry name under "task", or a class) with {@code params}, then its click. */
    public static String runTask(String nameOrClass, Map<String, Object> params) {
        List<String> cls = Registry.get("task", nameOrClass);
        JobInfo job = new JobInfo();
        job.setName(nameOrClass);
        job.setTaskClassname(cls.isEmpty() ? nameOrClass : cls.get(0));
        job.setParams(params);
        return new JobDispatcherImpl().dispatch(job);
    }

    /**
     * Presses "query" on report form {@code view}: the query of its form plug-in ({@code getQueryParam()}), when every
     * plug-in's {@code verifyQuery} accepts it, goes to the data plug-in registered under {@code report.<formId>}
     * ({@code query(ReportQueryParam, Object)}); the rows of its DataSet are shown in the report list "reportlistap".
     */
    public static DynamicObjectCollection queryReport(FormView view) {
        ReportQueryParam param = new ReportQueryParam();
        for (IFormPlugin p : view.getPlugins()) {
            Object q = call(p, "getQueryParam", new Class<?>[0]);
            param = q == null ? param : (ReportQueryParam) q;
        }
        for (IFormPlugin p : view.getPlugins()) {
            if (Boolean.FALSE.equals(call(p, "verifyQuery", new Class<?>[] {ReportQueryParam.class}, param))) {
                return null;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object data : Registry.create("report", view.getFormShowParameter().getFormId())) {
            DataSet set = (DataSet) call(data, "query", new Class<?>[] {ReportQueryParam.class, Object.class}, param, null);
            if (set != null) {
                rows.addAll(ORMUtil.toDynamicObjectCollection(set, "report"));
            }
        }
        view.<ReportList>getControl("reportlistap").setRows(rows);
        view.fire(p -> { });
        return rows;
    }

    /** Calls the public method {@code name} of {@code target}; null when it has none. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(name, types).invoke(target, args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Imports {@code rows} (one bill a row, keyed as the import file names the fields) as the host's import of new
     * bills: each plug-in registered under {@code import.<name>} ({@code name} is the entity, or
     * {@code <entity>.<template>} for one of its import templates) gets an ImportContext of the entity with import
     * type "new" and imports the rows, on a pooled thread as the host's import task; returns the import's log.
     */
    public static ImportLogger runImport(String name, List<JSONObject> rows) {
        String entity = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        ImportLogger logger = new ImportLogger();
        RequestContext context = RequestContext.get();
        for (BatchImportPlugin plugin : Registry.<BatchImportPlugin>create("import", name)) {
            ImportContext ctx = new ImportContext(entity);
            ctx.getOption().put("importtype", "new");
            plugin.setContext(ctx);
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                bills.add(new ImportBillData(new JSONObject(new LinkedHashMap<>(rows.get(i))), i + 1));
            }
            RuntimeException[] failure = new RuntimeException[1];
            Future<?> task = IMPORT_POOL.submit(() -> {
                RequestContext.copyAndSet(context);
                try {
                    plugin.importData(bills, logger);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            });
            try {
                task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
            if (failure[0] != null) {
                throw failure[0];
            }
        }
        System.out.println("import " + name + ": " + rows.size() + " rows, " + logger.getFailed() + " failed " + logger.getLogs());
        return logger;
    }

    public static String publish(String queue, Object message) {
        return Mq.publish(queue, message);
    }

    /** Prints what the view shows: its record, controls, list rows and selection, page cache, messages, children. */
    public static void print(FormView view) {
        System.out.println("== " + view.getFormShowParameter().getFormId() + " (" + view.getPageId() + ", "
                + view.getStatus() + (view.isClosed() ? ", closed" : "") + ")");
        System.out.println("data: " + view.getModel().getDataEntity());
        view.getControls().values().forEach(c -> System.out.println("control: " + c));
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            view.getBillList().getRows().forEach(r -> System.out.println("row: " + r));
            System.out.println("selected: " + view.getSelectedRows());
        }
        System.out.println("cache: " + view.getPageCache().getAll());
        view.getMessages().forEach(m -> System.out.println("message: " + m));
        view.getChildren().values().forEach(Driver::print);
    }

    /** Prints every stored record of {@code entity}. */
    public static void printStore(String entity) {
        List<DynamicObject> rows = MemStore.records(entity);
        System.out.println("== store " + entity + " (" + rows.size() + ")");
        rows.forEach(r -> System.out.println(r));
    }
}
